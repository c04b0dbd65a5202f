/*
 * Static state shared across taps: record key prefixes, plus the tag uid and tech saved by the
 * first tap.
 */
package jp.lorlatix.totnfcmanager;

// グローバル変数

public final class PCGlobalVariables {
	final static String PCcardJsonKey = "PCcard";  // obsolete
	final static String ToTcardKey = "ToT";
	static String PCcardUid = null;
	static String PCcardOldUid = null;
	static String PCcardTech = null;
	static String PCcardPCcode = null;
}
