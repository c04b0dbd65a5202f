/*
 * Opens MainActivity under Robolectric with the NFC hardware set through NfcService.setPhone and
 * checks the start screen. It covers the localized title with black welcome text and the toast for
 * a phone without NFC or with NFC off. It also covers the two buttons: Cancel releases foreground
 * dispatch, and the button after it clears the stored tap in PCGlobalVariables; both finish the
 * activity.
 */
package jp.lorlatix.totnfcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.NfcService;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	static MainActivity open(boolean hasNfc, boolean on) {
		// Set before setup() so that the create, start and resume steps already see this phone.
		NfcService.setPhone(hasNfc, on);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void opensWithTitleAndWelcomeByLocale() {
		String[][] cases = {{"en", "ToT NFC Maker", "Please hold the standard new NFC chip"},
				{"ja", "ToTアプリ用NFCチップ作成ツール", "新NFCチップをかざして下さい"},
				{"fr", "ToT NFC Maker", "Please hold the standard new NFC chip"}};
		// The fr case expects the same English texts as en.
		for (String[] c : cases) {
			Locale.setDefault(new Locale(c[0]));
			MainActivity a = open(true, true);
			TextView welcome = a.findViewById(R.id.PCcardCreateWelcome);
			assertEquals(c[1], a.getTitle().toString());
			assertEquals(c[2], welcome.getText().toString());
			assertEquals(Color.BLACK, welcome.getCurrentTextColor());
		}
	}

	@Test
	public void toastsWhenNfcIsMissingOrOff() {
		open(false, false);
		assertEquals("No NFC Device", ShadowToast.getTextOfLatestToast());
		open(true, false);
		assertEquals("NFC Function is OFF", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelReleasesDispatchAndCloses() {
		MainActivity a = open(true, true);
		a.findViewById(R.id.PCcardCreateCancel).performClick();
		// Robolectric's NfcAdapter shadow records the activity passed to
		// disableForegroundDispatch.
		assertSame(a, shadowOf(NfcAdapter.getDefaultAdapter(a)).getDisabledActivity());
		assertTrue(a.isFinishing());
	}

	@Test
	public void returnClearsTheStoredTapAndCloses() {
		MainActivity a = open(true, true);
		PCGlobalVariables.PCcardUid = "04a1";
		PCGlobalVariables.PCcardTech = "(NDEF)";
		View cancel = a.findViewById(R.id.PCcardCreateCancel);
		ViewGroup parent = (ViewGroup) cancel.getParent();
		// The Return button is reached as the sibling right after Cancel.
		parent.getChildAt(parent.indexOfChild(cancel) + 1).performClick();
		assertNull(PCGlobalVariables.PCcardUid);
		assertNull(PCGlobalVariables.PCcardTech);
		assertTrue(a.isFinishing());
	}
}
