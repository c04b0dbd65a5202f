/*
 * Runs a two-tap flow that writes a ToT text record to an NFC tag and then locks the tag. While
 * the activity is in the foreground, each discovered tag arrives in onNewIntent. On the first tap,
 * when no uid is stored, the tag must support NDEF, be writable and hold at most one message; its
 * uid and tech are then shown and saved in PCGlobalVariables, and isOverwriteRecord notes any ToT
 * record already on it. A second tap with the same uid builds the new message, writes it through
 * nfcReadWrite and clears the saved state. A different uid sends the flow back to the first step.
 */
package jp.lorlatix.totnfcmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity {

	private NfcAdapter mNfcAdapter = null;
	/**
	 * Set on the first tap when the tag already holds a ToT record. On the second tap it decides
	 * whether the new record array keeps the old length or gets one extra slot.
	 */
	private boolean isOverwriteRecord = false;
	private messagePerLanguage message = new messagePerLanguage();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// NFCデバイスを検証
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// A null adapter means the device has no NFC hardware; every later adapter call is guarded
		// against null for that reason.
		if (mNfcAdapter == null) {
			Toast.makeText(this, "No NFC Device", Toast.LENGTH_LONG).show();
		} else if (!mNfcAdapter.isEnabled()) {
			Toast.makeText(this, "NFC Function is OFF", Toast.LENGTH_LONG).show();
			// メモ：ここでNFCの設定画面を呼び出すとスマートに見えそう。
		}
		// 初期化
		clearPCcardconfirmTable();
		
		// nfc
		String[] mess = message.getMessage(messagePerLanguage.NFCPrevMessNo);
		TextView WelcomeView = findViewById(R.id.PCcardCreateWelcome);
		WelcomeView.setText(mess[0]);
		WelcomeView.setTextColor(Color.BLACK);
		// main title
		mess = message.getMessage(messagePerLanguage.MainTitleNo);
		setTitle(mess[0]);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// SINGLE_TOP makes tag intents reach onNewIntent of this running instance instead of
		// starting a new activity.
		Intent intent = new Intent(this, getClass())
		.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, 0);

		if (mNfcAdapter != null) {
			// Null filters and tech lists act as a wildcard, so every tag is delivered here while
			// the activity is resumed.
			mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (mNfcAdapter != null) {
			// Foreground dispatch must be turned off before the activity leaves the foreground, so
			// it is paired with onResume.
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	public void fromLayoutPCcardCreateCancelButton(View view) {
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(this);
		}
		finish();
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		TextView textView = findViewById(R.id.PCcardconfirmDot);
		// The click sound and the vibration run for every intent, before any check on the tag.
		textView.playSoundEffect(SoundEffectConstants.CLICK);

		// vabration
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(100L);

		nfcReadWrite nfcutil = new nfcReadWrite();
		if(nfcutil.isNdefAction(intent)) {
			String uidStr = nfcutil.getUidStr(intent);
			String techID = nfcutil.getTechID(intent);
			NdefMessage[] msgs = null;
			
			//////////////////////////////////
			// 1.Ndef formatチェック
			if (!nfcutil.isNdefFormat(intent)) {
				// The check stops tags whose tech list has no Ndef entry, so the later Ndef.get
				// calls in nfcReadWrite find that technology.
				Toast.makeText(this, "Not Ndef Formatted", Toast.LENGTH_LONG).show();
				return;
			}

		// A stored uid means a first tap has already passed its checks, so this tap is the
		// confirmation that writes the tag.
		if(PCGlobalVariables.PCcardUid != null) {
			/////////////////////////////////////////////////////////////////
			// 2.read
			// uid比較
			if (!uidStr.equals(PCGlobalVariables.PCcardUid)) {
				// A different tag drops the stored uid and restores the prompt, so the next tap is
				// treated as a first tap.
				Toast.makeText(this, "uid is different", Toast.LENGTH_LONG).show();
				PCGlobalVariables.PCcardUid = null;
				
				// nfc
				String[] mess = message.getMessage(messagePerLanguage.NFCPrevMessNo);
				TextView WelcomeView = findViewById(R.id.PCcardCreateWelcome);
				WelcomeView.setText(mess[0]);
				WelcomeView.setTextColor(Color.BLACK);
				return;
			}
			
			//////////////////////////////////////////////////////////////////
			// 3.write
			// 書き込みデータ作成
			// Example: millis 1700000000000 and uid "04a1b2" give "ToT:1700000000000-04a1b2".
			String recordText = "ToT:" + System.currentTimeMillis() + "-" + uidStr;
			NdefRecord ndefrecord = NdefRecord.createTextRecord("ja", recordText);
			NdefRecord[] newRecords;
			msgs = nfcutil.getNdefMessage(intent);
			// A tag with no NDEF messages gets a message made of the new record alone.
			if (msgs == null) {
				newRecords = new NdefRecord[] {ndefrecord};
			}
			else {
				NdefMessage msg0 = msgs[0];
				NdefRecord[] ndefrecords = msg0.getRecords();
				int len = ndefrecords.length;
				// Example: with 3 existing records, one of them a ToT record, the flag is true and
				// the array has 3 slots. With no ToT record it has 4 slots, and the new record
				// goes last.
				if (isOverwriteRecord) { // すでに記録されている場合、replace
					newRecords = new NdefRecord[len];
				}
				else {
					newRecords = new NdefRecord[len + 1];
				}
				
				// Each existing ToT text record is replaced by the new record, and all other
				// records keep their position.
				for(int i=0; i < len; i++) {
					if (nfcutil.isPCcardRecord(ndefrecords[i])) {
						newRecords[i] = ndefrecord;  // replace
					}
					else {
						newRecords[i] = ndefrecords[i];  // not replace
					}
				}
				if (!isOverwriteRecord) {
					newRecords[len] = ndefrecord;
					isOverwriteRecord = false;
				}
				
			}
			NdefMessage msg = new NdefMessage(newRecords);
			
			// write 処理
			String[] mess = message.getMessage(messagePerLanguage.NDEFErrMessNo);
			try {
				// False means the encoded message is larger than the tag's capacity, and nothing
				// is written. On success the tag is also made read-only where it supports that.
				if (!nfcutil.writeNdefMessage(intent, msg)) {
					Toast.makeText(this, mess[0]+"(size over)", Toast.LENGTH_LONG).show();
					return;
				}
			} catch (IOException e) {
				Toast.makeText(this, mess[0]+"(IOException)", Toast.LENGTH_LONG).show();
				return;
			} catch (FormatException e) {
				Toast.makeText(this, mess[0]+"(FormatException)", Toast.LENGTH_LONG).show();
				return;
			}
			// nfc
			mess = message.getMessage(messagePerLanguage.NFCPrevMessNo);
			TextView WelcomeView = findViewById(R.id.PCcardCreateWelcome);
			WelcomeView.setText(mess[0]);
			WelcomeView.setTextColor(Color.BLACK);
			// 正常終了
			mess = message.getMessage(messagePerLanguage.NFCResultMessNo);
			Toast.makeText(this, mess[0], Toast.LENGTH_LONG).show();
			// Saved uid and tech are cleared after a write, so the next tap starts a fresh first
			// step.
			clearPCcardconfirmTable();
			clearPCcardCopyconfirmDisplay();
			
		} else {
			/////////////////////////////////////////////////////////////////
			// 2.Ndef write check
			if (!nfcutil.isWritable(intent)) {
				// First-tap path: a locked tag is rejected before anything is stored.
				String[] mess = message.getMessage(messagePerLanguage.NFCNotWritableMessNo);
				Toast.makeText(this, mess[0], Toast.LENGTH_LONG).show();
				return;
			}

			/////////////////////////////////////////////////////////////////
			// 3.Ndef recordtype check
			
			// 上書きフラグはこのタグの内容で決め直す
			isOverwriteRecord = false;
			msgs = nfcutil.getNdefMessage(intent);
			if (msgs != null) {
				// Only a tag with exactly one message is accepted, because the write step rebuilds
				// msgs[0] alone.
				if(msgs.length != 1) {
					Toast.makeText(this, "Multi NdefMessages.\nUse Another NFC tag", Toast.LENGTH_LONG).show();
					return;
				}
				NdefMessage msg0 = msgs[0];
				NdefRecord[] records = msg0.getRecords();
				int len = records.length;
				for(int i=0; i < len; i++) {
					// isPCcardRecord also fills uidCode, so the toast shows the code found in that
					// record.
					if (nfcutil.isPCcardRecord(records[i])) {
						String[] mess = message.getMessage(messagePerLanguage.NDEFAlreadyMessNo);
						Toast.makeText(this, nfcutil.uidCode + mess[0], Toast.LENGTH_LONG).show();
						
						// 上書きフラグオン
						isOverwriteRecord = true;
					}
				}
			}


			/////////////////////////////////////////////////////////////////
			// 4.set table
			// uid
			textView = findViewById(R.id.PCcardCopyconfirmUidValue);
			textView.setText(uidStr);
			// Storing the uid is what turns the next tap into the write step.
			PCGlobalVariables.PCcardUid = uidStr;
			
			// tech
			textView = findViewById(R.id.PCcardCopyconfirmTechValue);
			textView.setText(techID);
			PCGlobalVariables.PCcardTech = techID;
			setPCcardCopyconfirmTable();
			
			// nfc
			String[] mess = message.getMessage(messagePerLanguage.NFCPostMessNo);
			TextView WelcomeView = findViewById(R.id.PCcardCreateWelcome);
			WelcomeView.setText(mess[0]);
			// Red marks the warning that the tag will become read-only.
			WelcomeView.setTextColor(Color.RED);
		
		}
		} else {
			return;
		}
		
	}

	public void fromLayoutPCcardCopyReturnButton(View view) {
		clearPCcardconfirmTable();
		finish();
	}

	/**
	 * Static, so it clears the shared tap state without needing an activity instance.
	 */
	static public void clearPCcardconfirmTable() {
		PCGlobalVariables.PCcardUid= null;
		PCGlobalVariables.PCcardOldUid= null;
		PCGlobalVariables.PCcardTech= null;
	}

	private void setPCcardCopyconfirmTable() {
		// uid 表示
		TextView textView = findViewById(R.id.PCcardCopyconfirmUidValue);
		textView.setText(PCGlobalVariables.PCcardUid);
		// tech 表示
		textView = findViewById(R.id.PCcardCopyconfirmTechValue);
		textView.setText(PCGlobalVariables.PCcardTech);
	}
	
	/**
	 * Clears only the on-screen values; the globals are reset separately by
	 * clearPCcardconfirmTable.
	 */
	private void clearPCcardCopyconfirmDisplay() {
		// uid 表示
		TextView textView = findViewById(R.id.PCcardCopyconfirmUidValue);
		textView.setText("");
		// tech 表示
		textView = findViewById(R.id.PCcardCopyconfirmTechValue);
		textView.setText("");
	}
}
