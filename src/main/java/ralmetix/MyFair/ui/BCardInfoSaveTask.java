/*
 * Background task that saves one scanned card as a lead and queues it for upload unless the scan
 * falls outside the event window. doInBackground first fills in missing identifiers on the
 * BCardInfo, then builds a LeadInfo that shares a new UUID with the card's scan ID, and stores it
 * through the lead DAO. It then calls backupLeadScan and finally serializes a ScanInfo into a
 * QueueItem. isQueueActive starts the shared queue monitor and queue manager threads on first use.
 * Several steps read CommonHelper.getSelectedEvent(), so a selected event is expected.
 */
package ralmetix.MyFair.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.model.ScanInfo;
import ralmetix.MyFair.webservice.GsonUtils;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class BCardInfoSaveTask extends AsyncTask<BCardInfo, Void, Boolean> {

    /**
     * Used for the database, preference and backup calls, all made on the background thread.
     */
    private Context context;
    private LeadInfo newLeadInfo;

    public BCardInfoSaveTask(Context context) {
        this.context = context;
    }

    /**
     * Returns true once the lead is stored and queueing is done or skipped, and false when
     * params[0] is null or any step throws. A throw after the DAO create, such as a missing
     * selected event, still leaves the lead stored while returning false.
     */
    @Override
    protected Boolean doInBackground(BCardInfo... params) {
        boolean status = false;
        try {
            if (params[0] != null) {
                BCardInfo bCardInfo = params[0];
                // A null or blank chip falls back to the tag code, then to a random UUID, so every
                // stored lead gets a chip value.
                if (bCardInfo.getBCardChip() == null ||
                        StringUtils.isBlank(bCardInfo.getBCardChip()) || StringUtils.isBlank(bCardInfo
                        .getBCardChip().trim())) {
                    if (bCardInfo.getTagCode() != null && !StringUtils.isBlank(bCardInfo.getTagCode()) && !StringUtils
                            .isBlank(bCardInfo.getTagCode().trim())) {
                        bCardInfo.setBCardChip(bCardInfo.getTagCode());
                    } else {
                        bCardInfo.setBCardChip(UUID.randomUUID().toString());
                    }
                }
                // A blank event ID takes the selected event's ID, or "0" when no event is
                // selected.
                if (bCardInfo.getEventID() == null ||
                        StringUtils.isBlank(bCardInfo.getEventID()) ||
                        StringUtils.isBlank(bCardInfo.getEventID().trim())) {
                    if (CommonHelper.getSelectedEvent() != null) {
                        String eventID = CommonHelper.getSelectedEvent().getEventID();
                        bCardInfo.setEventID(eventID);
                    } else {
                        bCardInfo.setEventID("0");
                    }
                }
                if (bCardInfo.isBLiveTag()) {
                    // A card read live from a connected reader carries no company of its own.
                    if (bCardInfo.getbLiveTagCompanyID() == null) bCardInfo.setbLiveTagCompanyID(CommonHelper.CompanyID);
                    if (bCardInfo.getbLiveTagCompanyID() != null) {
                        if (bCardInfo.getbLiveTagCompanyID().trim().equalsIgnoreCase("0")) {
                            bCardInfo.setbLiveTagCompanyID(CommonHelper.CompanyID);
                        }
                    }
                    // An event ID of "0" is replaced by the selected event's ID. With no event
                    // selected this throws, and the catch below turns that into false.
                    if (bCardInfo.getbLiveTagEventID() != null) {
                        if (bCardInfo.getbLiveTagEventID().trim().equalsIgnoreCase("0")) {
                            bCardInfo.setbLiveTagEventID(CommonHelper.getSelectedEvent().getEventID());
                        }
                    }
                }
                newLeadInfo = new LeadInfo();
                newLeadInfo.setBCardChip(bCardInfo.getBCardChip());
                newLeadInfo.setCompany(bCardInfo.getCompany());
                newLeadInfo.setEmail(bCardInfo.getEmail());
                newLeadInfo.setFirstName(bCardInfo.getFirstname());
                // The same UUID becomes the lead's ID and the card's scan ID, which links the
                // stored lead to the queued scan.
                UUID uuid = UUID.randomUUID();
                newLeadInfo.setID(uuid);
                bCardInfo.setScanID(uuid);
                newLeadInfo.setLastName(bCardInfo.getLastname());
                newLeadInfo.setScanDate(bCardInfo.getScanDate());
                newLeadInfo.setTitle(bCardInfo.getTitle());
                newLeadInfo.setSalutation(bCardInfo.getSalutation());
                newLeadInfo.setEvent(CommonHelper.getSelectedEvent());
                newLeadInfo.setPhotoFilename(bCardInfo.getPhotoFilename());
                newLeadInfo.setBCardInfo(bCardInfo);
                // Tag scans get lead type 1; other leads keep whatever LeadInfo holds by default.
                if (bCardInfo.isBLiveTag()) {
                    newLeadInfo.setLeadType(1);
                }
                CommonHelper.getDBManager(context).getLeadInfoDao().create(newLeadInfo);
                final Date eventStartDate = CommonHelper.getSelectedEvent().getStartDate(),
                        eventEndDate = CommonHelper.getSelectedEvent().getEndDate();
                // backupLeadScan runs whether or not the scan is queued below.
                CommonHelper.backupLeadScan(context, bCardInfo);

                // Non-BLiveTag scans outside the event window (+/- 2 days) are only queued when online submission is allowed
                if (!(!bCardInfo.isBLiveTag() && ((eventStartDate != null && eventEndDate != null && (bCardInfo.getScanDate().before(DateUtils.addDays(eventStartDate, -2)) ||
                        bCardInfo.getScanDate().after(DateUtils.addDays(eventEndDate, 2)))) && !PreferenceHelper.getPreferenceBooleanValue(context, "allowOnlineSubmission")))) {
                    // For an event from the 10th to the 12th the window runs from the 8th to the
                    // 14th. A normal scan on the 15th is skipped when allowOnlineSubmission is
                    // false and queued when it is true. Tag scans, and events missing either date,
                    // always reach this branch.
                    ScanInfo scanInfo = new ScanInfo();
                    scanInfo.setBCard(bCardInfo);
                    scanInfo.setEvent(CommonHelper.getSelectedEvent());
                    // Needs the selected event's activation code, since a null there throws and
                    // ends the task with false.
                    scanInfo.setDeviceName(CommonHelper.getSelectedEvent().getActivationCode().getDeviceName());
                    scanInfo.setLeadType(bCardInfo.isBLiveTag() ? 1 : 0);
                    Gson gson = GsonUtils.createGson();
                    String data = gson.toJson(scanInfo);
                    // Normal card scans and BLiveTag scans are queued as different types.
                    int queueItemType = MyFairQueueManager.CARD_SCAN_INFO_TYPE;
                    if (bCardInfo.isBLiveTag())
                        queueItemType = MyFairQueueManager.BLIVE_SCAN_INFO_TYPE;
                    QueueItem item = new QueueItem(CommonHelper.CompanyID,
                            data,
                            //hard coded item type
                            51,
                            new Date(),
                            null,
                            //hard coded transaction type
                            queueItemType,
                            false);
                    // The item is dropped only when isQueueActive could not set up the queue
                    // threads.
                    if (isQueueActive())
                        CommonHelper.queueManager.addToQueue(item);
                }
                status = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Creates the queue monitor and the queue manager on first use, each on its own named thread
     * and sharing the "lock" string; the monitor is given 5000 ms. Returns false only if creating
     * or starting them throws.
     */
    private boolean isQueueActive() {
        boolean status = false;
        try {
            if (CommonHelper.queueMonitor == null) {
                CommonHelper.queueMonitor = new MyFairQueueMonitor("lock", DateUtils.MILLIS_PER_SECOND*5);
                Thread getMonitor = new Thread(CommonHelper.queueMonitor);
                getMonitor.setName("QueueMonitor");
                getMonitor.start();
            }
            if (CommonHelper.queueManager == null) {
                CommonHelper.queueManager =
                        new MyFairQueueManager(CommonHelper.getDBManager(context), "lock", context);
                Thread queueManagerThread = new Thread(CommonHelper.queueManager);
                queueManagerThread.setName("QueueManager");
                queueManagerThread.start();
            }
            status = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }


}
