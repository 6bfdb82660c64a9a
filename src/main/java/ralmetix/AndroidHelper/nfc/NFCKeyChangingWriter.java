/*
 * Writes one or more records to a tag on a background thread and reports the outcome to a listener
 * on the UI thread. doInBackground turns each BaseNdefRecord into an NdefRecord, writeToTag picks
 * a write path from the tag's technology list, and onPostExecute hands the WriteResult to the
 * listener. MIFARE Classic tags go through NFCHelper.writeNdefChangeKeyB with keyB and
 * lockWriteWithSpecifiedKeyB. Ndef and NdefFormatable tags use NFCHelper write methods that take
 * no key.
 */
package ralmetix.AndroidHelper.nfc;

import android.annotation.SuppressLint;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class NFCKeyChangingWriter extends AsyncTask<Tag, Integer, NFCWriter.WriteResult> {

	protected BaseNdefRecord ndefRecords[]; 
	private NFCWriter.OnTagWriteFinishedListener listener;
	private byte[] keyB;
	/**
	 * Defaults to true for the constructors without the flag, and is passed unchanged to
	 * NFCHelper.writeNdefChangeKeyB.
	 */
	protected boolean lockWriteWithSpecifiedKeyB = true;
	
	public NFCKeyChangingWriter(BaseNdefRecord ndefRecords[], byte[] keyB, NFCWriter.OnTagWriteFinishedListener listener) {
		super();
		this.ndefRecords = ndefRecords;
		this.listener = listener;
		this.keyB = keyB;
	}
	
	public NFCKeyChangingWriter(BaseNdefRecord ndefRecords[], byte[] keyB, boolean lockWriteWithSpecifiedKey, NFCWriter.OnTagWriteFinishedListener listener) {
		super();
		this.ndefRecords = ndefRecords;
		this.listener = listener;
		this.keyB = keyB;
		this.lockWriteWithSpecifiedKeyB = lockWriteWithSpecifiedKey;
	}
	
	public NFCKeyChangingWriter(BaseNdefRecord ndefRecord, byte[] keyB, NFCWriter.OnTagWriteFinishedListener listener) {
		this(new BaseNdefRecord[]{ndefRecord}, keyB, listener);
	}
	
	public NFCKeyChangingWriter(BaseNdefRecord ndefRecord, byte[] keyB, boolean lockWriteWithSpecifiedKey, NFCWriter.OnTagWriteFinishedListener listener) {
		this(new BaseNdefRecord[]{ndefRecord}, keyB, lockWriteWithSpecifiedKey, listener);
	}
	
	@Override
	protected NFCWriter.WriteResult doInBackground(Tag... params) {
		// Only the first tag passed to execute is used.
		Tag tag = params[0];
		NdefRecord[] records = new NdefRecord[ndefRecords.length];
		for (int i = 0; i < ndefRecords.length; i++) {
			// Each record gets an empty ID. getPayload runs here on the background thread, so
			// BCardRecord's encryption stays off the UI thread.
			NdefRecord rec = new NdefRecord(ndefRecords[i].getTNF(), ndefRecords[i].getRecordType(), new byte[0], ndefRecords[i].getPayload());
			records[i] = rec;
		}
		NdefMessage msg = new NdefMessage(records);
		// A null tag yields a TagRemoved failure without any write attempt.
		return tag != null ? 
				writeToTag(msg, tag) : 
				new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.TagRemoved, tag);
	}
	
	@Override
	protected void onPostExecute(NFCWriter.WriteResult result) {
		// onPostExecute runs on the UI thread, so listeners may touch views. With a null listener
		// the result goes unreported.
		if (result.isSuccess()) {
			if (listener != null)
				listener.onTagWrittenSuccessfuly(result.getTag());
		}
		else if (listener != null)
			listener.onTagWriteFailed(result.getFailureReason(), result.getTag());
		super.onPostExecute(result);
	}
	
	private NFCWriter.WriteResult writeToTag(NdefMessage message, Tag tag) {
		NFCWriter.WriteResult result = new NFCWriter.WriteResult();
		List<String> techList = Arrays.asList(tag.getTechList());
		// MIFARE Classic is checked first, so a tag that also lists Ndef still takes the
		// key-changing path.
		if (techList.contains(MifareClassic.class.getCanonicalName())) {
			try {
				if (NFCHelper.writeNdefChangeKeyB(tag, message, this.keyB, this.lockWriteWithSpecifiedKeyB)) {
					result.setSuccess(true);
				} else {
					result.setSuccess(false);
					result.setFailureReason(NFCWriter.WriteResult.FailureReason.CouldNotWrite);
				}
			} catch (TagLostException ex) {
				// Losing the tag mid-write maps to TagRemoved, while a false return from the
				// helper maps to CouldNotWrite.
				result.setSuccess(false);
				result.setFailureReason(NFCWriter.WriteResult.FailureReason.TagRemoved);
			}
		} else if (techList.contains(Ndef.class.getCanonicalName())) {
				// These two branches return NFCHelper's result as is, without passing through the
				// setTag call below.
				return NFCHelper.writeToNdefTag(message, tag);
		} else if (techList.contains(NdefFormatable.class.getCanonicalName())) {
				return NFCHelper.writeToNdefFormattableTag(message, tag);
		} else {
			result = new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.UnknownTagType, tag);
		}
		result.setTag(tag);
		return result;
	}	
}
