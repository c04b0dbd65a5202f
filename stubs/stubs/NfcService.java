package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's NFC hardware and NFC service (no device here): whether the phone has
 * NFC and whether it is switched on, which activity holds foreground dispatch, and the hand-over
 * of a tapped tag to that activity. Robolectric's shadow of NfcAdapter, with dispatch kept until
 * disableForegroundDispatch.
 */
@Implements(NfcAdapter.class)
public class NfcService extends ShadowNfcAdapter {
	private static Activity foreground;

	/** A phone with NFC switched on or off, or (hasNfc false) one without NFC. */
	public static void setPhone(boolean hasNfc, boolean on) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, hasNfc);
		setNfcHardwareExists(hasNfc);
		if (hasNfc) {
			shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(on);
		}
	}

	@Override
	@Implementation
	protected void enableForegroundDispatch(Activity activity, PendingIntent intent,
			IntentFilter[] filters, String[][] techLists) {
		super.enableForegroundDispatch(activity, intent, filters, techLists);
		foreground = activity;
	}

	@Override
	@Implementation
	protected void disableForegroundDispatch(Activity activity) {
		super.disableForegroundDispatch(activity);
		if (foreground == activity) {
			foreground = null;
		}
	}

	public static boolean holdsDispatch(Activity activity) {
		return activity != null && activity == foreground;
	}

	/**
	 * Taps the tag: the NFC service hands it to the screen only while NFC is on and the screen
	 * holds foreground dispatch. Returns whether it was delivered.
	 */
	public static boolean tap(ActivityController<? extends Activity> screen, StandInTag tag) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		if (adapter == null || !adapter.isEnabled() || screen == null || !holdsDispatch(screen.get())) {
			return false;
		}
		screen.newIntent(tag.tap());
		return true;
	}
}
