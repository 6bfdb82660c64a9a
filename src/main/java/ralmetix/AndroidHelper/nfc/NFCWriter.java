/*
 * Writes one or more records to an NFC tag off the UI thread and reports the outcome through a
 * callback. The constructors capture the records and the listener. doInBackground turns each
 * record into a platform NdefRecord, wraps them all in one NdefMessage and passes it to
 * writeToTag, which picks the NFCHelper write routine from the tag's technology list. The
 * resulting WriteResult goes to onPostExecute, which runs on the UI thread and calls one listener
 * method, or none if no listener was given. As with any AsyncTask, each instance can be executed
 * only once.
 */
package ralmetix.AndroidHelper.nfc;

import android.annotation.SuppressLint;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class NFCWriter extends AsyncTask<Tag, Integer, NFCWriter.WriteResult>
{

    public NFCWriter(BaseNdefRecord ndefRecord, OnTagWriteFinishedListener listener)
    {
        // Wraps the single record in a one-element array so both constructors share the same field
        // setup.
        this(new BaseNdefRecord[] { ndefRecord }, listener);
    }

    public NFCWriter(BaseNdefRecord[] ndefRecords, OnTagWriteFinishedListener listener)
    {
        this.records = ndefRecords;
        this.listener = listener;
    }

    @Override
    protected final WriteResult doInBackground(Tag... params)
    {
        // Only the first tag argument is used; any further tags passed to execute are ignored.
        Tag tag = params[0];
        NdefRecord[] ndefRecords = new NdefRecord[records.length];

        for (int i = 0; i < records.length; i++)
        {
            // Each record gets an empty ID. The payload is fetched from the record here, so any
            // payload building, such as a vCard, happens on the background thread.
            ndefRecords[i] = new NdefRecord(records[i].getTNF(), records[i].getRecordType(), new byte[0], records[i].getPayload());
        }

        NdefMessage msg = new NdefMessage(ndefRecords);

        // A null tag is reported as TagRemoved without attempting a write, and the result then
        // carries a null tag.
        return tag != null ? writeToTag(msg, tag) : new WriteResult(false, WriteResult.FailureReason.TagRemoved, tag);
    }

    /**
     * Runs on the UI thread, so listener callbacks may update views directly.
     */
    @Override
    protected void onPostExecute(WriteResult result)
    {
        if (result.isSuccess())
        {
            if (listener != null)
            {
                listener.onTagWrittenSuccessfuly(result.getTag());
            }
        }
        else
        {
            // error
            if (listener != null)
            {
                listener.onTagWriteFailed(result.getFailureReason(), result.getTag());
            }
        }

        super.onPostExecute(result);
    }

    private WriteResult writeToTag(NdefMessage message, Tag tag)
    {
        WriteResult result;
        List<String> techList = Arrays.asList(tag.getTechList());
        // NdefFormatable is checked first, so a tag that lists both technologies goes through the
        // formatting path.
        if (techList.contains(NdefFormatable.class.getCanonicalName()))
        {
            result = NFCHelper.writeToNdefFormattableTag(message, tag);

        }
        else
        {
            if (techList.contains(Ndef.class.getCanonicalName()))
            {
                result = NFCHelper.writeToNdefTag(message, tag);
            }
            else
            // neither formattable nor NDEF
            {
                // Tags exposing neither technology are rejected without any I/O.
                result = new WriteResult(false, WriteResult.FailureReason.UnknownTagType, tag);
            }

        }
        return result;
    }

    /**
     * Outcome of one write attempt: the success flag, the reason for a failure, and the tag it
     * concerns. onPostExecute reads the failure reason only when success is false.
     */
    public static class WriteResult
    {
        private boolean success;
        private FailureReason failureReason;
        private Tag tag;

        public static enum FailureReason
        {
            TagNotNdefFormattable, TagNotWritable, UnknownTagType, TagRemoved, CouldNotConnect, CouldNotWrite
        }

        public WriteResult()
        {
        }

        public WriteResult(boolean success, FailureReason failureReason, Tag tag)
        {
            super();
            this.success = success;
            this.failureReason = failureReason;
            this.tag = tag;
        }

        public boolean isSuccess()
        {
            return success;
        }

        public void setSuccess(boolean success)
        {
            this.success = success;
        }

        public FailureReason getFailureReason()
        {
            return failureReason;
        }

        public void setFailureReason(FailureReason failureReason)
        {
            this.failureReason = failureReason;
        }

        public Tag getTag()
        {
            return tag;
        }

        public void setTag(Tag tag)
        {
            this.tag = tag;
        }
    }

    public static interface OnTagWriteFinishedListener
    {
        void onTagWriteFailed(WriteResult.FailureReason failureReason, Tag tag);

        void onTagWrittenSuccessfuly(Tag tag);
    }

    /**
     * Notified once per execution. It may be null, in which case the result is dropped.
     */
    private OnTagWriteFinishedListener listener;

    private BaseNdefRecord[] records;
}
