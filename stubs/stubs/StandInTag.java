package stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a physical NFC tag (a device; none here). It keeps its uid, tech list, capacity,
 * NDEF messages and lock state across taps, and answers as the tag service the calls that
 * android.nfc.tech.Ndef makes: a write stores the message, make-read-only locks the tag.
 */
public class StandInTag implements InvocationHandler {
	/** Tech names at the index of their android.nfc.tech.TagTechnology code. */
	static final List<String> TECHS = Arrays.asList("", "NfcA", "NfcB", "IsoDep", "NfcF", "NfcV",
			"Ndef", "NdefFormatable", "MifareClassic", "MifareUltralight", "NfcBarcode");
	static final int NDEF = 6;

	public final byte[] uid;
	public final String[] techs;
	public final int capacity;
	public List<NdefMessage> messages = new ArrayList<NdefMessage>();
	public boolean writable = true;
	public boolean lockable = true;
	/** What a write answers: 0 stores it; -1 fails as a lost tag (IOException), -8 as malformed (FormatException). */
	public int writeResult = 0;

	public StandInTag(String uidHex, int capacity, String... techs) {
		uid = new byte[uidHex.length() / 2];
		for (int i = 0; i < uid.length; i++) {
			uid[i] = (byte) Integer.parseInt(uidHex.substring(2 * i, 2 * i + 2), 16);
		}
		this.capacity = capacity;
		this.techs = techs;
	}

	/** The intent that the NFC service hands the foreground activity when this tag is tapped. */
	public Intent tap() {
		int[] codes = new int[techs.length];
		Bundle[] extras = new Bundle[techs.length];
		for (int i = 0; i < techs.length; i++) {
			codes[i] = TECHS.indexOf(techs[i]);
			if (codes[i] < 1) {
				throw new IllegalArgumentException("unknown tech " + techs[i]);
			}
			extras[i] = new Bundle();
			if (codes[i] == NDEF) {
				extras[i].putInt(Ndef.EXTRA_NDEF_MAXLENGTH, capacity);
				extras[i].putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
				extras[i].putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
				extras[i].putParcelable(Ndef.EXTRA_NDEF_MSG, messages.isEmpty() ? null : messages.get(0));
			}
		}
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] {INfcTag.class}, this);
		Tag tag = new Tag(uid, codes, extras, 1, 1L, service);
		// Robolectric's shadow of Ndef.connect() never reaches the service, which on a phone marks
		// the tag connected; mark it here so that Ndef's writes run.
		tag.setConnectedTechnology(NDEF);
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_ID, uid);
		if (!messages.isEmpty()) {
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages.toArray(new NdefMessage[0]));
		}
		return intent;
	}

	/** The tag service's calls, with the codes of android.nfc.ErrorCodes. */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "isTagUpToDate":
		case "isNdef":
		case "isPresent":
			return true;
		case "ndefIsWritable":
			return writable;
		case "canMakeReadOnly":
			return lockable;
		case "ndefRead":
			return messages.isEmpty() ? null : messages.get(0);
		case "ndefWrite":
			NdefMessage msg = (NdefMessage) args[1];
			if (writeResult != 0) {
				return writeResult;
			}
			if (!writable || msg.toByteArray().length > capacity) {
				return -1;
			}
			messages = new ArrayList<NdefMessage>(Arrays.asList(msg));
			return 0;
		case "ndefMakeReadOnly":
			if (!lockable) {
				return -1;
			}
			writable = false;
			return 0;
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
