/*
 * Adds NFC foreground dispatch to a ListActivity and wraps its lifecycle steps in before and after
 * hooks for subclasses. onCreate prepares an adapter and a PendingIntent aimed at this same
 * activity. onResume enables dispatch and onPause disables it, each ahead of the hooks and the
 * super call. onNewIntent routes NFC discovery intents with their NDEF messages to
 * onForegroundNFCIntentDiscovered and other intents to onOtherIntentDiscovered.
 */
package ralmetix.AndroidHelper.nfc;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

@SuppressLint("NewApi")
public abstract class BaseNFCListActivity extends ListActivity {
	
	private NfcAdapter nfcAdapter;
	private PendingIntent nfcPendingIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		if (Build.VERSION.SDK_INT >= 10 ) {
			try
			{
				nfcAdapter = NfcAdapter.getDefaultAdapter(this);
				// SINGLE_TOP sends scans to the existing instance through onNewIntent. On API 31
				// and above the flags must state mutability, and FLAG_MUTABLE lets the system add
				// the tag extras.
				nfcPendingIntent = PendingIntent.getActivity(this, 0, (new Intent(this, getClass())).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
			} catch (java.lang.Exception e) {
				// A null adapter, from this catch or from hardware without NFC, causes onResume
				// and onPause to skip dispatch.
				nfcAdapter = null;
			}
		}
		beforeCreate(savedInstanceState);
		super.onCreate(savedInstanceState);	
		afterCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// Null filters and tech lists request every discovered tag. Dispatch is enabled before
		// beforeResume and super.onResume.
		if (Build.VERSION.SDK_INT >= 10 && nfcAdapter != null)
			nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
		beforeResume();
		super.onResume();
		afterResume();
	}
	
	@Override
	protected void onPause() {
		if (Build.VERSION.SDK_INT >= 10 && nfcAdapter != null) 
			nfcAdapter.disableForegroundDispatch(this);
		beforePause();
		super.onPause();
		afterPause();
	}
	
	public void onNewIntent(Intent intent) {
		// equalsIgnoreCase returns false for a null action, so such an intent reaches
		// onOtherIntentDiscovered.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equalsIgnoreCase(intent.getAction()) ||
			NfcAdapter.ACTION_NDEF_DISCOVERED.equalsIgnoreCase(intent.getAction()) ||
			NfcAdapter.ACTION_TECH_DISCOVERED.equalsIgnoreCase(intent.getAction())) {
			
			// messages stays null when the tag carried no NDEF data. arraycopy type-checks each
			// element, so the Parcelable[] can fill an NdefMessage[].
			Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			NdefMessage[] messages = null;
			if (rawMessages != null) {
				messages = new NdefMessage[rawMessages.length];
				System.arraycopy(rawMessages, 0, messages, 0, rawMessages.length);
			}
			onForegroundNFCIntentDiscovered(intent, messages);
		} else {
			onOtherIntentDiscovered(intent);
		}
	}
	
	protected abstract void beforeCreate(Bundle savedInstanceState);
	protected abstract void afterCreate(Bundle savedInstanceState);
	protected abstract void beforeResume();
	protected abstract void afterResume();
	protected abstract void beforePause();
	protected abstract void afterPause();
	protected abstract void onForegroundNFCIntentDiscovered(Intent intent, NdefMessage[] messages);
	protected abstract void onOtherIntentDiscovered(Intent intent);
}
