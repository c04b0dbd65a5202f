/*
 * Pairs one language code with its message and hint maps, both keyed by message number.
 */
package jp.lorlatix.totnfcmanager;

import java.util.HashMap;

class messStruct {
	messStruct(String lan, HashMap<Integer, String> km, HashMap<Integer, String> kh){
		language = lan;
		keyMess = km;
		keyHint = kh;
	}
	String language = "";
	HashMap<Integer, String> keyMess;
	HashMap<Integer, String> keyHint;
}
