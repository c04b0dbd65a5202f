/*
 * Holds the app's user-facing strings in English and Japanese and picks one set by the device's
 * default language. The constructor fills one messStruct per language, each mapping the int
 * constants below to a message and a hint. getMessage scans that list for the current locale's
 * language code and falls back to the first entry, English.
 */
package jp.lorlatix.totnfcmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class messagePerLanguage {
	/**
	 * These numbers are map keys, so each must be distinct. A number with no entry in a language
	 * yields an empty message instead of null.
	 */
	static final int MainTitleNo = 0;
	static final int NFCPrevMessNo = 1;
	static final int NFCPostMessNo = 2;
	static final int NFCResultMessNo = 3;
	static final int NDEFErrMessNo = 4;
	static final int NDEFAlreadyMessNo = 5;
	static final int NFCNotWritableMessNo = 6;
	/**
	 * Order matters: getMessage uses index 0 as the fallback language.
	 */
	ArrayList<messStruct> mess = new ArrayList<messStruct>();
	messagePerLanguage() {
		String language;
		HashMap<Integer, String> keyMess, keyHint;
		// 言語1
		language = "en";
		keyMess = new HashMap<Integer, String>();
		keyMess.put(MainTitleNo, "ToT NFC Maker");
		keyMess.put(NFCPrevMessNo, "Please hold the standard new NFC chip");
		keyMess.put(NFCPostMessNo, "This tag will be read-only. It can not be restored. Please hold the NFC chip of the same uid if you agree");
		keyMess.put(NFCResultMessNo, "ToT's NFC chip was created");
		keyMess.put(NDEFErrMessNo, "Ndef Write Error");
		keyMess.put(NDEFAlreadyMessNo, "is written but it will be overwritten");
		keyMess.put(NFCNotWritableMessNo, "This tag can not be written");
		keyHint = new HashMap<Integer, String>();
		// Every hint is empty, so the second element returned by getMessage is always empty for
		// these numbers.
		keyHint.put(MainTitleNo, "");
		keyHint.put(NFCPrevMessNo, "");
		keyHint.put(NFCPostMessNo, "");
		keyHint.put(NFCResultMessNo, "");
		keyHint.put(NDEFErrMessNo, "");
		keyHint.put(NDEFAlreadyMessNo, "");
		keyHint.put(NFCNotWritableMessNo, "");
		mess.add(new messStruct(language, keyMess, keyHint));
		// 言語2
		language = "ja";
		keyMess = new HashMap<Integer, String>();
		keyMess.put(MainTitleNo, "ToTアプリ用NFCチップ作成ツール");
		keyMess.put(NFCPrevMessNo, "新NFCチップをかざして下さい");
		keyMess.put(NFCPostMessNo, "このタグは読込み専用になります。元には戻せません。よろしければ同じuidのNFCチップをかざして下さい");
		keyMess.put(NFCResultMessNo, "ToTのNFCチップが作成されました");
		keyMess.put(NDEFErrMessNo, "Ndef書込エラー");
		keyMess.put(NDEFAlreadyMessNo, "が書込まれていますが、上書きされます");
		keyMess.put(NFCNotWritableMessNo, "このタグは書き込みが出来ません");
		keyHint = new HashMap<Integer, String>();
		keyHint.put(MainTitleNo, "");
		keyHint.put(NFCPrevMessNo, "");
		keyHint.put(NFCPostMessNo, "");
		keyHint.put(NFCResultMessNo, "");
		keyHint.put(NDEFErrMessNo, "");
		keyHint.put(NDEFAlreadyMessNo, "");
		keyHint.put(NFCNotWritableMessNo, "");
		mess.add(new messStruct(language, keyMess, keyHint));
	}
	public String[] getMessage(int messNo) {
		// ロケールを取得
		Locale locale = Locale.getDefault();
		// getLanguage returns only the language code, so a ja_JP locale gives "ja" and matches the
		// Japanese set. A fr_FR locale matches nothing and gets English.
		String language= locale.getLanguage();
		// 配列の数分繰り返す
		for(messStruct m:mess) {
			// 一致する言語コードがあれば、取り出して返却
			if(m.language.equals(language)) {
				String message = m.keyMess.get(messNo);
				if (message == null)
					message = "";
				String hint = m.keyHint.get(messNo);
				if (hint == null)
					hint = "";
				// Returns a two-element array of message then hint; callers read index 0.
				return new String[] {message, hint};
			}
		}
		// 一致する言語コードがなければ、最初の言語(list0)を返却
		messStruct m = mess.get(0);
		String message = m.keyMess.get(messNo);
		if (message == null)
			message = "";
		String hint = m.keyHint.get(messNo);
		if (hint == null)
			hint = "";
		return new String[] {message, hint};
	}
}
