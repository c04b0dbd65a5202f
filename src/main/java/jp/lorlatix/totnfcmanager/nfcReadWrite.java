/*
 * Wraps the Android NFC calls MainActivity needs, each driven by the tag-discovery Intent: reading
 * the uid and tech list, fetching NDEF messages, checking writability, and writing and then
 * locking a message. It also recognises ToT records by decoding the NDEF Text payload and
 * accepting either a JSON object with a ToT array or plain text. As a side effect, isPCcardRecord
 * leaves the extracted code in uidCode, which the caller shows in a toast.
 */
package jp.lorlatix.totnfcmanager;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class nfcReadWrite {

	/**
	 * Overwritten by each isPCcardRecord call that returns true, so it holds the code from the
	 * last matching record checked.
	 */
	String uidCode = null;
	
	public boolean isNdefFormat(Intent intent) {
		// The match is case-sensitive on the "NDEF" spelling produced by getTechID. A tag listing
		// only NdefFormatable keeps that mixed-case name and fails the check.
		if (getTechID(intent).indexOf("NDEF") >= 0) {
			return true;
		}
		return false;
	}
	public int nfcCapacity(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Ndef ndef = Ndef.get(tag);

		return ndef.getMaxSize();  // NFC データ上限
	}

	public boolean writeNdefMessage(Intent intent, NdefMessage msg) throws IOException, FormatException {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Ndef ndef = Ndef.get(tag);

		// The size is compared before connecting, so an oversized message returns false without
		// touching the tag.
		int size = msg.toByteArray().length;
		if (ndef.getMaxSize() < size) return false;

		// The finally block closes the connection even when the write or the lock throws.
		ndef.connect();
		try {
			ndef.writeNdefMessage(msg);
			if (ndef.canMakeReadOnly()) {
				// makeReadOnly cannot be undone; tags that cannot be locked keep the written data
				// but stay writable.
				ndef.makeReadOnly();
			}
		} finally {
			ndef.close();
		}


		return true;
		
	}
	  // RecordがTextフォーマットならPCカード Recordと判定(JSON形式の場合はToT用のKeyが必要)
	  public  boolean isPCcardRecord(NdefRecord record) {
		  
		  // チェック１　NDEFのTextフォーマットか？
		  if (!isRtdText(record)) return false;
		  
		  // チェック２　JSON形式の場合、ToT用のKeyがあるか？
		  String str;
		  try {
			  // An empty or malformed payload throws inside parseTextRtd, and the catch turns that
			  // into false.
			  str = parseTextRtd(record).trim();
		  } catch (Exception e) {
			  return false;
		  }
		  JSONObject jsonObj = null;
		  boolean isJson = false;
		  try {
			  // Plain text such as "ToT:123-04a1" is not a JSON object, so it throws here and
			  // takes the plain-text branch.
			  jsonObj = new JSONObject(str);
			  isJson = true;
		  } catch (JSONException e) {
		  }
		  if (isJson) {
			  // {"ToT":[...]} の先頭要素を取り出す
			  try {
			  		JSONArray jsonArray = jsonObj.getJSONArray(PCGlobalVariables.ToTcardKey);
			  		// Example: {"ToT":["abc"]} sets uidCode to "abc". A missing key, a non-array
			  		// value or an empty array returns false.
			  		uidCode = jsonArray.getString(0);
			  } catch (JSONException e) {
				  return false;
			  }
			  return true;
		  }
		  else {
			  // PLAINの文字がToTかPCcardか？
			  uidCode = stripPCorToTKey(str);
			  // Both branches return true, so any plain Text record counts. Without a ToT: or
			  // PCcard: prefix, the whole text becomes uidCode.
			  if (uidCode == null) {
				  uidCode = str;  // 元の文字列を表示
				  return true;
			  }
			  else
				  return true;
		  }
	  }

	  String stripPCorToTKey(String payload) {    
	      int strlen = payload.length();
	      String keyCollon1 = PCGlobalVariables.ToTcardKey + ":";
	      String keyCollon2 = PCGlobalVariables.PCcardJsonKey + ":";   // compati
	      int keylen1 = keyCollon1.length();
	      int keylen2 = keyCollon2.length();
	      // The length checks keep substring in range for short payloads. Example: "ToT:170-04a1"
	      // returns "170-04a1", "PCcard:x" returns "x" and "hi" returns null.
	      if ((keylen1 <= strlen) && (keyCollon1.equals(payload.substring(0, keylen1)))) {
	    	  return payload.substring(keylen1, strlen);
	      }
	      else if ((keylen2 <= strlen) && (keyCollon2.equals(payload.substring(0, keylen2)))) {
	    	  return payload.substring(keylen2, strlen);
	      }
	      else
	    	  return null;
	  }
	  
	   // check NDEF-TEXT-RTD の有無
	  private boolean isRtdText(NdefRecord record) {
		  // TNF
		  if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN)
			  return false;
		  // TEXTフォーマットか
		  if (!Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
			  return false;
		  return true;
	  }

	  public String parseTextRtd(NdefRecord parseRec) throws FormatException {
		  try {
			  byte[] payload = parseRec.getPayload();
			  // The status byte holds the encoding flag in bit 7 and the language-code length in
			  // its low six bits.
			  String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
			  int languageCodeLength = payload[0] & 0077; // Get the Language Code length
			  // Text starts after the status byte and the language code. Example: status 0x02
			  // followed by "ja" makes the text start at offset 3.
			  String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

			  return convertToLF(text);
		  } catch (UnsupportedEncodingException e) {
			  throw new FormatException();
		  }
	  }
	  private static String convertToLF(String text) {

		  // CRLF is replaced first so that each pair becomes one LF. Example: "a\r\nb\rc" becomes
		  // "a\nb\nc".
		  return text.replaceAll("\r\n","\n")  //for CRLF ( \r\nを \n に変換)
				  .replaceAll("\r", "\n");  //for CR ( \rを \nに変換)
	  }


	public boolean isNdefAction(Intent intent) {

		String action = intent.getAction();
		// With wildcard foreground dispatch, tags arrive as TAG_DISCOVERED; the other two actions
		// are accepted as well.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) 
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			return true;
		}
		return false;
	}

	public NdefMessage[] getNdefMessage(Intent intent) {
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs != null) {
			NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++) {
				msgs[i] = (NdefMessage) rawMsgs[i];
			}
			return msgs;
		}
		// Null means the intent carried no NDEF messages, and callers treat that as a blank tag.
		return null;  // nullでエンプティか
	}

	public String getUidStr(Intent intent) {
		String uidStr = "";
		byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		// Each byte becomes two lowercase hex digits. Example: bytes 0x04 and 0xA1 give "04a1".
		for (int i = 0, len = uid.length; i < len; i++) {
			uidStr += String.format("%02x", uid[i]);
		}
		return uidStr;
	}

	public String getTechID(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String[]techList = tag.getTechList();
		int len = techList.length;
		if (len > 0) {
			// Only the last dotted segment of each class name is kept, with Ndef upper-cased.
			// Example: NfcA then Ndef gives "(NfcA,NDEF)".
			String words[] = techList[0].split("\\.", -1);
			String str = words[words.length-1];
			if(str.equals("Ndef")) {
				str = "NDEF";
			}
			for (int i=1; i < len; i++) {
				String ws[] = techList[i].split("\\.", -1);
				String oneStr = ws[ws.length-1];
				if(oneStr.equals("Ndef")) {
					oneStr = "NDEF";
				}
				str +=  "," + oneStr;
			}
			return "(" + str + ")";
		}
		return "()";
	}
	
	public Boolean isWritable(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Ndef ndef = Ndef.get(tag);
		// Called only after MainActivity's NDEF check, so Ndef.get finds the technology on this
		// tag.
		return ndef.isWritable();  // ロックされてたらfalse
	}
	public NdefMessage getEmptyNdef() {
		byte[] empty = new byte[] {};
		NdefRecord[] records = new NdefRecord[] {
				new NdefRecord(NdefRecord.TNF_EMPTY,empty,empty,empty)
		};
		return new NdefMessage(records);
	}

}
