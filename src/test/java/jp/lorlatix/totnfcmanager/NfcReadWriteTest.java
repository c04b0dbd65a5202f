/*
 * Checks nfcReadWrite's helpers on records and intents built with the platform NDEF API. It covers
 * which text records count as a ToT record and what code each leaves in the uidCode field, and how
 * Text RTD payloads decode in UTF-16 and UTF-8 with line endings turned to LF. It also covers how
 * a tapped tag's uid and tech list are formatted.
 */
package jp.lorlatix.totnfcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class NfcReadWriteTest {
	private final nfcReadWrite nfc = new nfcReadWrite();

	/**
	 * Wraps text in an English Text record. One nfcReadWrite serves every call, so uidCode holds
	 * whatever the last call left in it.
	 */
	private boolean accepts(String text, String code) {
		boolean accepted = nfc.isPCcardRecord(NdefRecord.createTextRecord("en", text));
		assertEquals(code, nfc.uidCode);
		return accepted;
	}

	@Test
	public void isPCcardRecord() {
		assertTrue(accepts(" {\"ToT\":[\"A1\",\"B2\"]} ", "A1"));
		// Cleared so that the rejections below can assert it stays null rather than still holding
		// A1.
		nfc.uidCode = null;
		assertFalse(accepts("{\"id\":\"A1\"}", null));
		assertFalse(accepts("{\"ToT\":[]}", null));
		assertTrue(accepts("ToT:1700-04a1", "1700-04a1"));
		assertTrue(accepts("PCcard:77", "77"));
		// Text without a prefix is taken whole, and the prefix test is case-sensitive, so tot:1
		// keeps its prefix.
		assertTrue(accepts("hello", "hello"));
		assertTrue(accepts("tot:1", "tot:1"));
		// Only Text records qualify: a MIME or URI record carrying ToT:1 is refused.
		assertFalse(nfc.isPCcardRecord(NdefRecord.createMime("text/plain", "ToT:1".getBytes(StandardCharsets.UTF_8))));
		assertFalse(nfc.isPCcardRecord(NdefRecord.createUri("https://example.com/ToT:1")));
	}

	@Test
	public void parseTextRtd() throws Exception {
		byte[] utf16 = "a\r\nb\rc".getBytes(StandardCharsets.UTF_16BE);
		// Built by hand because createTextRecord writes UTF-8: a status byte, the two-byte
		// language code, then UTF-16BE text containing both a CRLF and a lone CR.
		byte[] payload = new byte[3 + utf16.length];
		payload[0] = (byte) 0x82;
		payload[1] = 'j';
		payload[2] = 'a';
		System.arraycopy(utf16, 0, payload, 3, utf16.length);
		NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
		assertEquals("a\nb\nc", nfc.parseTextRtd(record));
		assertEquals("ToT\n新\n", nfc.parseTextRtd(NdefRecord.createTextRecord("ja", "ToT\r\n新\r")));
	}

	@Test
	public void techAndUidFormats() {
		Intent intent = new StandInTag("04a1ff00", 137, "NfcA", "MifareUltralight", "Ndef").tap();
		assertEquals("04a1ff00", nfc.getUidStr(intent));
		assertEquals("(NfcA,MifareUltralight,NDEF)", nfc.getTechID(intent));
		assertTrue(nfc.isNdefFormat(intent));
		assertFalse(nfc.isNdefFormat(new StandInTag("01", 0, "IsoDep").tap()));
	}
}
