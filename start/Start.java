/*
 * Replays a step file against the real MainActivity and keeps state across steps. That state is
 * the open screen (null before the first open and after a finishing screen is closed), named tags
 * whose messages and lock state persist between taps, the last printed snapshot, and the count of
 * toasts already printed. Each non-blank, non-# line is echoed and run by step. Then report prints
 * only the values that changed and any new toasts, and a tap also prints its tag. A tag step must
 * come before any tap of that name.
 */
import android.app.Activity;
import android.graphics.Color;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.lorlatix.totnfcmanager.MainActivity;
import jp.lorlatix.totnfcmanager.R;
import jp.lorlatix.totnfcmanager.nfcReadWrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.NfcService;
import stubs.StandInTag;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the real MainActivity in Robolectric on the stand-in phone of stubs/, step by
 * step from the file named by -Dsteps, and prints after each step what the screen shows that
 * changed, each new toast, and after a tap the tag's records. README lists the steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcService.class)
public class Start {
	private ActivityController<MainActivity> screen;
	private final Map<String, StandInTag> tags = new HashMap<String, StandInTag>();
	private Map<String, String> shown = new LinkedHashMap<String, String>();
	private int toasts = 0;

	@Test
	public void run() throws Exception {
		NfcService.setPhone(true, true);
		// Words are split on whitespace, so a text= or mime= value cannot hold a space.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] w = line.split("\\s+");
			step(w);
			report();
			if (w[0].equals("tap")) {
				printTag(w[1], tags.get(w[1]));
			}
		}
	}

	private void step(String[] w) {
		// tap is not guarded here because NfcService.tap itself refuses a null screen.
		if (screen == null && Arrays.asList("cancel", "return", "pause", "resume").contains(w[0])) {
			System.out.println("  no screen is open");
			return;
		}
		switch (w[0]) {
		case "phone": // nfc, off or none
			// nfc gives NFC on and none gives no NFC; any other word gives NFC that exists but is
			// off.
			NfcService.setPhone(!w[1].equals("none"), w[1].equals("nfc"));
			break;
		case "locale":
			Locale.setDefault(new Locale(w[1]));
			break;
		case "open": // as the launcher does: created, started, resumed
			screen = Robolectric.buildActivity(MainActivity.class).setup();
			// Emptying the snapshot makes report print every value of the new screen.
			shown.clear();
			break;
		case "cancel":
			screen.get().findViewById(R.id.PCcardCreateCancel).performClick();
			break;
		case "return": // the button after Cancel
			View cancel = screen.get().findViewById(R.id.PCcardCreateCancel);
			ViewGroup row = (ViewGroup) cancel.getParent();
			row.getChildAt(row.indexOfChild(cancel) + 1).performClick();
			break;
		case "pause": // leave the screen
			// The foreground dispatch line of the next report shows whether the activity let go of
			// dispatch.
			screen.pause().stop();
			break;
		case "resume": // come back to it
			screen.restart().start().resume();
			break;
		case "tag":
			tags.put(w[1], tag(w));
			break;
		case "tap":
			StandInTag tag = tags.get(w[1]);
			// An undelivered tap leaves the tag as it was.
			if (!NfcService.tap(screen, tag)) {
				System.out.println("  not delivered: NFC is off or missing, or no screen holds foreground dispatch");
			}
			break;
		default:
			throw new IllegalArgumentException("unknown step " + w[0]);
		}
	}

	/** tag NAME uid=HEX [size=N] [tech=A,B] [readonly] [nolock] [fail=io|format] [text=T] [mime=TYPE:DATA] [msg] ... */
	private static StandInTag tag(String[] w) {
		// Defaults are a 137-byte NFC-A Ultralight tag with the Ndef tech and no messages.
		String uid = "04a1b2c3d4e5f6", tech = "NfcA,MifareUltralight,Ndef";
		int size = 137, fail = 0;
		boolean readonly = false, nolock = false;
		List<List<NdefRecord>> msgs = new ArrayList<List<NdefRecord>>();
		// The first message is open from the start, msg opens another, and text and mime add to
		// the last open one; text=a msg text=b gives the tag two messages, which the app refuses.
		msgs.add(new ArrayList<NdefRecord>());
		for (int i = 2; i < w.length; i++) {
			String[] kv = w[i].split("=", 2);
			// Bare words such as readonly have no value and get an empty string.
			String v = kv.length > 1 ? kv[1] : "";
			List<NdefRecord> last = msgs.get(msgs.size() - 1);
			switch (kv[0]) {
			case "uid": uid = v; break;
			case "size": size = Integer.parseInt(v); break;
			case "tech": tech = v; break;
			case "readonly": readonly = true; break;
			case "nolock": nolock = true; break;
			// io gives -1 (IOException), and any other value gives -8 (FormatException).
			case "fail": fail = v.equals("io") ? -1 : -8; break;
			case "text": last.add(NdefRecord.createTextRecord("en", v)); break;
			case "mime":
				// Type and payload are split at the first colon, so mime=text/x-note:keep gives
				// type text/x-note and payload keep.
				String[] m = v.split(":", 2);
				last.add(NdefRecord.createMime(m[0], m[1].getBytes(StandardCharsets.UTF_8)));
				break;
			case "msg": msgs.add(new ArrayList<NdefRecord>()); break;
			default: throw new IllegalArgumentException("unknown tag word " + w[i]);
			}
		}
		StandInTag tag = new StandInTag(uid, size, tech.split(","));
		for (List<NdefRecord> records : msgs) {
			// Empty lists are dropped, so a msg with no records after it adds no empty message.
			if (!records.isEmpty()) {
				tag.messages.add(new NdefMessage(records.toArray(new NdefRecord[0])));
			}
		}
		tag.writable = !readonly;
		tag.lockable = !nolock;
		tag.writeResult = fail;
		return tag;
	}

	private static void printTag(String name, StandInTag tag) throws FormatException {
		System.out.println("  tag " + name + (tag.writable ? " (writable)" : " (read-only)") + ":");
		for (NdefMessage m : tag.messages) {
			List<String> records = new ArrayList<String>();
			for (NdefRecord r : m.getRecords()) {
				records.add(describe(r));
			}
			System.out.println("    message: " + String.join(" | ", records));
		}
	}

	private static String describe(NdefRecord r) throws FormatException {
		// Text records go through the app's own parseTextRtd, so the output shows what the app
		// reads; other records print their TNF, toMimeType and payload as UTF-8.
		if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)) {
			return "text \"" + new nfcReadWrite().parseTextRtd(r) + "\"";
		}
		return "tnf " + r.getTnf() + " " + r.toMimeType() + " \"" + new String(r.getPayload(), StandardCharsets.UTF_8) + "\"";
	}

	private void report() {
		// LinkedHashMap keeps insertion order, so the lines always print in the same order.
		Map<String, String> now = new LinkedHashMap<String, String>();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		now.put("phone", adapter == null ? "no NFC" : adapter.isEnabled() ? "NFC on" : "NFC off");
		now.put("locale", Locale.getDefault().getLanguage());
		if (screen != null) {
			Activity a = screen.get();
			TextView welcome = a.findViewById(R.id.PCcardCreateWelcome);
			int colour = welcome.getCurrentTextColor();
			now.put("title", String.valueOf(a.getTitle()));
			now.put("welcome", welcome.getText().toString());
			// Other colours print as eight hex digits, e.g. 0xff00ff00 as #ff00ff00.
			now.put("welcome colour", colour == Color.RED ? "red" : colour == Color.BLACK ? "black"
					: String.format("#%08x", colour));
			now.put("uid", ((TextView) a.findViewById(R.id.PCcardCopyconfirmUidValue)).getText().toString());
			now.put("tech", ((TextView) a.findViewById(R.id.PCcardCopyconfirmTechValue)).getText().toString());
			now.put("foreground dispatch", NfcService.holdsDispatch(a) ? "on" : "off");
			now.put("finishing", String.valueOf(a.isFinishing()));
		}
		for (Map.Entry<String, String> e : now.entrySet()) {
			// Only new or changed values print; keys that disappear when the screen closes print
			// nothing.
			if (!e.getValue().equals(shown.get(e.getKey()))) {
				System.out.println("  " + e.getKey() + ": " + e.getValue());
			}
		}
		shown = now;
		List<Toast> list = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// toasts indexes Robolectric's list of shown toasts, so each toast prints once; its text
		// is read from the shadow's text field.
		for (; toasts < list.size(); toasts++) {
			System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(list.get(toasts)), "text"));
		}
		// Runs after the snapshot, so the finishing: true line prints before the screen goes;
		// screen then becomes null, and cancel, return, pause and resume report that no screen is
		// open.
		if (screen != null && screen.get().isFinishing()) {
			// The phone closes a finishing activity.
			screen.pause().stop().destroy();
			screen = null;
			System.out.println("  screen closed");
		}
	}
}
