/*
 * Drives MainActivity with tag intents to check the two-tap flow. A first tap of a writable NDEF
 * tag shows its uid and tech, turns the welcome text red with a read-only warning, and arms the
 * write by storing the uid in PCGlobalVariables.PCcardUid. A second tap with that uid writes a
 * ToT:<millis>-<uid> text record, locks the tag when it can, and clears the screen and the stored
 * uid. Refusals show a toast, and StandInTag keeps messages and lock state between taps so the
 * tests can inspect what was written.
 */
package jp.lorlatix.totnfcmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.NfcService;
import stubs.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class TapTest {
	/**
	 * A non-text record that must survive each write unchanged and in its place.
	 */
	static final NdefRecord NOTE = NdefRecord.createMime("text/x-note", "keep".getBytes(StandardCharsets.UTF_8));
	private ActivityController<MainActivity> screen;

	@Before
	public void open() {
		NfcService.setPhone(true, true);
		screen = Robolectric.buildActivity(MainActivity.class).setup();
	}

	static StandInTag tag(String uid, NdefRecord... records) {
		StandInTag tag = new StandInTag(uid, 137, "NfcA", "MifareUltralight", "Ndef");
		// Records go into one message only when given, so tag(uid) is a blank tag.
		if (records.length > 0) {
			tag.messages.add(new NdefMessage(records));
		}
		return tag;
	}

	private void tap(StandInTag tag) {
		// Hands the intent straight to the activity, without the dispatch check that
		// NfcService.tap makes.
		screen.newIntent(tag.tap());
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	@Test
	public void firstTapShowsTheTagAndArmsTheWrite() {
		tap(tag("04a1b2c3"));
		assertEquals("04a1b2c3", text(R.id.PCcardCopyconfirmUidValue));
		assertEquals("(NfcA,MifareUltralight,NDEF)", text(R.id.PCcardCopyconfirmTechValue));
		TextView welcome = screen.get().findViewById(R.id.PCcardCreateWelcome);
		assertEquals(Color.RED, welcome.getCurrentTextColor());
		assertTrue(welcome.getText().toString().startsWith("This tag will be read-only"));
		assertEquals("04a1b2c3", PCGlobalVariables.PCcardUid);
	}

	@Test
	public void firstTapRefusals() {
		// There is no Ndef tech in the list, so the tag is refused as unformatted.
		tap(new StandInTag("0a0b", 137, "NfcA", "MifareClassic"));
		assertEquals("Not Ndef Formatted", ShadowToast.getTextOfLatestToast());
		StandInTag locked = tag("0c0d");
		locked.writable = false;
		tap(locked);
		assertEquals("This tag can not be written", ShadowToast.getTextOfLatestToast());
		StandInTag twice = tag("0e0f", NdefRecord.createTextRecord("en", "one"));
		twice.messages.add(new NdefMessage(NdefRecord.createTextRecord("en", "two")));
		tap(twice);
		assertEquals("Multi NdefMessages.\nUse Another NFC tag", ShadowToast.getTextOfLatestToast());
		// None of the three refusals armed the write.
		assertNull(PCGlobalVariables.PCcardUid);
		// An existing ToT record is accepted with a warning naming its code (17-1011 once the
		// prefix is stripped), and the write is still armed.
		tap(tag("1011", NdefRecord.createTextRecord("en", "ToT:17-1011")));
		assertEquals("17-1011is written but it will be overwritten", ShadowToast.getTextOfLatestToast());
		assertEquals("1011", PCGlobalVariables.PCcardUid);
	}

	@Test
	public void secondTapReplacesTheToTRecordInPlaceAndLocks() throws Exception {
		// PCcard:9 is an accepted record, so the new record takes its index 0.
		StandInTag tag = tag("04a1b2c3", NdefRecord.createTextRecord("en", "PCcard:9"), NOTE);
		tap(tag);
		// Taken between the taps, so the millisecond part of the written text must be at least
		// this value; for ToT:123-04a1b2c3, substring(4, indexOf('-')) gives 123.
		long before = System.currentTimeMillis();
		tap(tag);
		NdefRecord[] records = tag.messages.get(0).getRecords();
		assertEquals(2, records.length);
		String written = new nfcReadWrite().parseTextRtd(records[0]);
		assertTrue(written, written.matches("ToT:\\d+-04a1b2c3"));
		assertTrue(Long.parseLong(written.substring(4, written.indexOf('-'))) >= before);
		assertEquals(NOTE, records[1]);
		assertFalse(tag.writable);
		assertEquals("ToT's NFC chip was created", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.PCcardCopyconfirmUidValue));
		assertEquals("", text(R.id.PCcardCopyconfirmTechValue));
		assertNull(PCGlobalVariables.PCcardUid);
	}

	@Test
	public void secondTapAppendsWhereNoRecordIsAcceptedAndLeavesAnUnlockableTagWritable() throws Exception {
		// JSON without a ToT array is not accepted, so the new record is appended as the third.
		NdefRecord json = NdefRecord.createTextRecord("en", "{\"id\":\"X9\"}");
		StandInTag tag = tag("0a0b", json, NOTE);
		// canMakeReadOnly answers false, so the tag is left writable after the write.
		tag.lockable = false;
		tap(tag);
		tap(tag);
		NdefRecord[] records = tag.messages.get(0).getRecords();
		assertArrayEquals(new NdefRecord[] {json, NOTE}, Arrays.copyOf(records, 2));
		assertTrue(new nfcReadWrite().parseTextRtd(records[2]).startsWith("ToT:"));
		assertTrue(tag.writable);
		// an empty tag gets the ToT record alone
		StandInTag blank = tag("0c0d");
		tap(blank);
		tap(blank);
		assertEquals(1, blank.messages.get(0).getRecords().length);
	}

	@Test
	public void secondTapRefusals() {
		tap(tag("0a0b"));
		// A different uid on the second tap refuses the write and disarms it.
		tap(tag("0c0d"));
		assertEquals("uid is different", ShadowToast.getTextOfLatestToast());
		assertNull(PCGlobalVariables.PCcardUid);
		// With only 10 bytes of capacity, the write is refused with a size toast and nothing is
		// stored.
		StandInTag small = new StandInTag("0e0f", 10, "Ndef");
		tap(small);
		tap(small);
		assertEquals("Ndef Write Error(size over)", ShadowToast.getTextOfLatestToast());
		assertTrue(small.messages.isEmpty());
		// same uid as the armed small tag, so each tap is a write
		StandInTag lost = tag("0e0f");
		// The tag service returns -1 and -8, which Ndef turns into an IOException and a
		// FormatException; each shows its own toast and stores nothing.
		lost.writeResult = -1;
		tap(lost);
		assertEquals("Ndef Write Error(IOException)", ShadowToast.getTextOfLatestToast());
		lost.writeResult = -8;
		tap(lost);
		assertEquals("Ndef Write Error(FormatException)", ShadowToast.getTextOfLatestToast());
		assertTrue(lost.messages.isEmpty());
	}
}
