package ralmetix.MyFair.services;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ralmetix.AndroidHelper.nfc.NFCHelper;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.comm.BLiveTagHandler;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.ui.BCardInfoSaveTask;

/**
 * Takes the scans the BLiveTag service app keeps in its provider (BCardContract.CONTENT_URI_TABLE)
 * as BLiveTag leads: every row scanned after the lastSyncDate setting is saved with its reader,
 * company, event and scan date, and lastSyncDate moves on to the newest row. While connected, each
 * change the provider reports syncs again.
 */
public class BLiveTagServiceSync extends ContentObserver {

	private final Context context;

	public BLiveTagServiceSync(Context context) {
		super(new Handler(Looper.getMainLooper()));
		this.context = context.getApplicationContext();
	}

	public void connect() {
		try {
			context.getContentResolver().registerContentObserver(Uri.parse(BCardContract.CONTENT_URI_TABLE), true, this);
			Toast.makeText(context, sync() + " BTAG scans synchronised", Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(context, "BTAG service not available", Toast.LENGTH_LONG).show();
		}
	}

	public void terminate() {
		context.getContentResolver().unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		try {
			sync();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the number of scans saved as leads.
	 */
	public int sync() throws Exception {
		long lastSync = PreferenceHelper.getPreferenceLongValue(context, "lastSyncDate");
		long newest = lastSync;
		int count = 0;
		Cursor cursor = context.getContentResolver().query(Uri.parse(BCardContract.CONTENT_URI_TABLE), null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				BLiveTagServiceData scan = BCardContract.bCardCursorToBLiveTagServiceData(cursor);
				if (scan.getScanDate() == null || scan.getScanDate().getTime() <= lastSync)
					continue;
				NFCHelper.BCardHelper.ReadResult result = BLiveTagHandler.readCardData(scan.getCardData());
				if (result == null || !result.isReadDone())
					continue;
				BCardInfo card = new BCardInfo();
				card.Parse(result.getReadResult());
				card.setCardData(result.getReadResult());
				card.setScanDate(scan.getScanDate());
				card.setProcessed(true);
				card.setBLiveTag(true);
				card.setBLiveTagID(scan.getBLiveTagID());
				card.setbLiveTagCompanyID(scan.getCompanyID());
				card.setbLiveTagEventID(scan.getEventID());
				new BCardInfoSaveTask(context).execute(card);
				newest = Math.max(newest, scan.getScanDate().getTime());
				count++;
			}
		} finally {
			cursor.close();
		}
		PreferenceHelper.editPreference(context, "lastSyncDate", newest);
		return count;
	}
}
