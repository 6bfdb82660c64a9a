/*
 * Runs the lead-capture home screen: it turns tag reads, barcode reads, manual entries and card
 * photos into BCardInfo lead records, and then either opens ScreenContactInformation or saves them
 * directly, depending on the "scanActionMode" preference. A background thread started in
 * onViewCreated counts queue items every two seconds and posts them to statusHandler, which
 * updates the counters, row visibility and warning colours on the main thread. State is shared
 * through CommonHelper statics (CompanyID, queueMonitor, queueManager, device status logger) and
 * through the volatile stop flag that ends the polling loop in onDestroy. onCreateView must run
 * before onViewCreated, onResume and the handler, because it binds every view and reads
 * selectedEvent from the arguments.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.Where;

import ralmetix.AndroidHelper.FrontCameraPreview;
import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.NFCHelper;
import ralmetix.AndroidHelper.nfc.VCardRecord;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.AndroidHelper.webservices.TrafficRecord;
import ralmetix.MyFair.BarcodeMapping;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.DeviceInfoLogger;
import ralmetix.MyFair.IFragmentListener;
import ralmetix.MyFair.IParentActivityListener;
import ralmetix.MyFair.LeadRequestSubmitter;
import ralmetix.MyFair.R;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.ExperientDetailsInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.model.TagInfo;
import ralmetix.MyFair.quickaction.ActionItem;
import ralmetix.MyFair.quickaction.QuickAction;
import ralmetix.MyFair.webservice.GsonUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ScreenScanBCard extends Fragment implements IFragmentListener, View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them.
     * REQUEST_SHOW_BCARD_INFO has an empty case, and REQUEST_SHOW_SCANS_LIST has no case, so
     * neither result changes anything here.
     */
    public static final int REQUEST_SHOW_BCARD_INFO = 33;
    public static final int REQUEST_SHOW_SCANS_LIST = 34;
    public static final int REQUEST_OPEN_MANUAL_ENTRY = 35;
    public static final int REQUEST_TAKE_PHOTO = 36;

    /**
     * Ids of the quick action menu items. onItemClick switches on them, and onClick reuses the QR
     * and photo ids so that the shortcut layouts take the same branches.
     */
    private static final int MANUAL_ENTRY_ACTION_ID = 66;
    private static final int QR_SCAN_ACTION_ID = 67;
    private static final int PHOTO_CARD_ACTION_ID = 68;
    private static final int CONTENT_ACTION_ID = 69;
    private static final int BADGEID_INPUT_ACTION_ID = 70;

    /**
     * Bundle keys for the counts the polling thread sends to statusHandler. Writer and reader both
     * use these constants, so a key stays matched as long as both sides keep referring to the
     * constant and not to a literal.
     */
    private static final String EXTRA_PENDING_BADGES   = "EXTRA_PENDING_BADGES ";
    private static final String EXTRA_SENT_BADGES = "EXTRA_SENT_BADGES";
    private static final String EXTRA_PROCESSED_BLIVE_BUSINESS_CARDS = "EXTRA_PROCESSED_BLIVE_BUSINESS_CARDS";
    private static final String EXTRA_UNPROCESSED_BLIVE_BUSINESS_CARDS = "EXTRA_UNPROCESSED_BLIVE_BUSINESS_CARDS";
    private static final String EXTRA_UNPROCESSED_BUSINESS_CARDS = "EXTRA_UNPROCESSED_BUSINESS_CARDS";
    private static final String EXTRA_PENDING_QUESTIONNAIRES = "EXTRA_PENDING_QUESTIONNAIRES";
    public static final String EXTRA_PENDING_BADGEID_LEADS = "EXTRA_PENDING_BADGEID_LEADS";
    public static final String EXTRA_SENT_BADGEID_LEADS = "EXTRA_SENT_BADGEID_LEADS";

    /**
     * Message codes handled by statusHandler. The battery code carries its level as an int under
     * EXTRA_BATTERY_LEVEL, and statusHandler is handed to the phone info collector in onCreate.
     */
    public static final int HANDLER_MESSAGE_PENDING_SUBMISSIONS = 101;
    public static final int HANDLER_MESSAGE_BATTERY_STATUS = 102;

    public static final String EXTRA_BATTERY_LEVEL = "EXTRA_BATTERY_LEVEL";
    /**
     * EXTRA_SELECTED_EVENT is the argument key from which onCreateView reads the EventInfo
     * parcelable.
     */
    public static final String EXTRA_SELECTED_EVENT = "EXTRA_SELECTED_EVENT";
    public static final String EXTRA_SINGLE_ACTIVATED = "EXTRA_SINGLE_ACTIVATED";

    private ImageView imgWarning;
    private Button btnPreviousScans;
    private TextView txtCount;
    private TextView txtDeviceName;
    private TextView txtEventName;
    private TextView txtAppVersion;
    private TextView txtCompanyName;
    private TextView txtBatteryLevel;
    /**
     * Set from the fragment arguments in onCreateView. onResume and handleMessage read its event
     * id, so without the argument their counts fail into their catch blocks.
     */
    private EventInfo selectedEvent;
    private View root;
    private ActionItem manualItem;
    private ActionItem QRItem;
    private ActionItem photoItem;
    /**
     * Replaced on every setItemsMenu call. itemClickListener holds the listener from the latest
     * build, and the shortcut layouts invoke that listener directly.
     */
    private QuickAction mQuickAction;
    private QuickAction.OnActionItemClickListener itemClickListener;
    private ActionItem contentItem;
    private ActionItem badgeIdItem;
    private TextView txtTotalLeads;
    private TextView txtLeadsToUpload;
    private TextView txtBLiveTotalLeads;
    private TextView txtBLiveLeadsToUpload;
    private TextView txtUnprocessedPhotoLeads;
    private TextView txtPendingSurveys;
    private TextView txtPendingBadgeLeads;
    private LinearLayout subscriptionLayout;
    private LinearLayout eventInfoLayout;
    private TableRow bTagLeadsToUploadStatusRow;
    private TableRow businessCardsStatusRow;
    private TableRow badgeLeadsRow;
    private TableRow surveyStatusRow;
    private ImageView imgUpload;
    private ImageView imgInputOptions;
    private TextView labelPendingLeads;
    private TextView labelPendingBTagLeads;
    private TextView labelPendingBusinessCardsUpdate;
    private TextView labelPendingSurveys;
    private TextView labelPendingBadgeIDLeads;

    /**
     * Set in onAttach and used only by the QR action to hand camera scanning to the host activity.
     */
    private IParentActivityListener activityListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // statusHandler is a field initializer, so it already exists when it is handed to the
        // phone info collector here. The device status logger starts only when the
        // "sendDeviceInfo" preference is on.
        super.onCreate(savedInstanceState);

        try {
            CommonHelper.getPhoneInfoCollector().setStatusHandler(statusHandler);

            if (PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "sendDeviceInfo")) {
                startDeviceStatusLogger();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Volatile because onDestroy writes it on the main thread while the polling thread reads it.
     * The loop checks it once per pass, so after onDestroy the thread can finish at most the pass
     * it is in.
     */
    private volatile boolean stop = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated without attaching to container; the fragment manager adds the returned root
        // itself.
        root = inflater.inflate(R.layout.bcard_scan_screen, container, false);

        txtCount = (TextView)root.findViewById(R.id.txtCount);
        btnPreviousScans = (Button) root.findViewById(R.id.btnScans);
        // onClick matches this button by reference, so the field must hold the same instance that
        // has the listener.
        btnPreviousScans.setOnClickListener(this);

        txtDeviceName = (TextView) root.findViewById(R.id.txtDeviceName);
        txtEventName = (TextView) root.findViewById(R.id.txtEventName);
        txtCompanyName = (TextView) root.findViewById(R.id.txtCompanyName);
        txtPendingSurveys = (TextView) root.findViewById(R.id.txtPendingSurveys);

        imgInputOptions = (ImageView)root.findViewById(R.id.imgInputOptions);
        // Also matched by reference in onClick; the two layouts below are matched by their ids
        // instead.
        imgInputOptions.setOnClickListener(this);
        root.findViewById(R.id.QRScanLayout).setOnClickListener(this);
        root.findViewById(R.id.PhotoScanLayout).setOnClickListener(this);

        eventInfoLayout = (LinearLayout) root.findViewById(R.id.eventInfoLayout);
        subscriptionLayout = (LinearLayout) root.findViewById(R.id.subscriptionLayout);

        txtTotalLeads = (TextView) root.findViewById(R.id.txtTotalLeads);
        txtLeadsToUpload = (TextView) root.findViewById(R.id.txtLeadsToUpload);
        txtBLiveTotalLeads = (TextView) root.findViewById(R.id.txtTotalBLiveLeads);
        txtBLiveLeadsToUpload = (TextView) root.findViewById(R.id.txtBLiveLeadsToUpload);
        txtAppVersion = (TextView) root.findViewById(R.id.txtAppVersion);
        txtBatteryLevel = (TextView) root.findViewById(R.id.txtBatterryLevel);
        bTagLeadsToUploadStatusRow = (TableRow) root.findViewById(R.id.BTagLeadsToUploadStatusRow);
        businessCardsStatusRow = (TableRow) root.findViewById(R.id.businessCardStatus);
        surveyStatusRow = (TableRow) root.findViewById(R.id.surveyStatusRow);
        txtUnprocessedPhotoLeads = (TextView) root.findViewById(R.id.txtUnprocessedPhotoLeads);
        imgUpload = (ImageView) root.findViewById(R.id.imgUpload);
        badgeLeadsRow = (TableRow) root.findViewById(R.id.badgeLeadsRow);
        txtPendingBadgeLeads = (TextView) root.findViewById(R.id.txtPendingBadgeLeads);
        imgWarning = (ImageView) root.findViewById(R.id.imgWarning);

        // Requires arguments to have been set, because getArguments() is dereferenced here outside
        // any try.
        selectedEvent = getArguments().getParcelable(EXTRA_SELECTED_EVENT);
        labelPendingSurveys = (TextView) root.findViewById(R.id.labelPendingSurveys);
        labelPendingLeads = (TextView) root.findViewById(R.id.labelLeadsToUpload);
        labelPendingBTagLeads = (TextView) root.findViewById(R.id.labelBTagLeadsToUpload);
        labelPendingBadgeIDLeads = (TextView) root.findViewById(R.id.labelPendingBadgeIDLeads);
        labelPendingBusinessCardsUpdate = (TextView) root.findViewById(R.id.labelBusinessCardsUpload);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Version and battery text sit in their own try, so a failure here does not skip the
            // event setup below.
            txtAppVersion.setText("VERSION: " + CommonHelper.versionName);
            txtBatteryLevel.setText("Battery: " + String.valueOf(CommonHelper.getPhoneInfoCollector().getBatteryReceiver().getBatteryLevel()) + "%");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            ((ScreenMainActivity) getActivity()).setFragmentListener(this);

            if (selectedEvent != null) {
                // Publishes the company id and name as CommonHelper statics. The photo queue item
                // in onActivityResult and the server lookup in BarcodeReader read CompanyID.
                CommonHelper.CompanyID = selectedEvent.getActivationCode().getCompanyID().toString();
                CommonHelper.CompanyName = selectedEvent.getActivationCode().getCompanyName();
                // An event id of "0" shows subscriptionLayout in place of the event name block;
                // any other id shows the event name.
                if (!selectedEvent.getEventID().equalsIgnoreCase("0")) {
                    eventInfoLayout.setVisibility(View.VISIBLE);
                    subscriptionLayout.setVisibility(View.GONE);
                    txtEventName.setText(selectedEvent.getEventName());
                }
                else {
                    eventInfoLayout.setVisibility(View.GONE);
                    subscriptionLayout.setVisibility(View.VISIBLE);
                }

                if (selectedEvent.getActivationCode().getDeviceName() != null)
                    txtDeviceName.setText(selectedEvent.getActivationCode().getDeviceName());

                if (selectedEvent.getActivationCode().getCompanyName() != null)
                    txtCompanyName.setText(selectedEvent.getActivationCode().getCompanyName());

                // Marks this event as selected and persists the flag through the EventInfo DAO, so
                // the stored row reflects the choice.
                selectedEvent.setIsSelected(true);

                CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().update(selectedEvent);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Builds the quick action menu and sets shortcut visibility before the user can open
        // either.
        setItemsMenu();

        // Polling loop: each pass runs eight database counts, packs them into one message and
        // sleeps 2000 ms. Exceptions are caught inside the loop, so a failed pass does not end the
        // thread; only the stop flag does.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stop) {
                    try {
                        // For each type, the false call fills the pending key and the true call
                        // fills the sent key.
                        long pend = CommonHelper.getDBManager(getActivity().getApplicationContext()).getQueueItemsLimited(MyFairQueueManager.CARD_SCAN_INFO_TYPE, false);
                        long sent = CommonHelper.getDBManager(getActivity().getApplicationContext()).getQueueItemsLimited(MyFairQueueManager.CARD_SCAN_INFO_TYPE, true);
                        long pendLive = CommonHelper.getDBManager(getActivity().getApplicationContext()).getQueueItemsLimited(MyFairQueueManager.BLIVE_SCAN_INFO_TYPE, false);
                        long sentLive = CommonHelper.getDBManager(getActivity().getApplicationContext()).getQueueItemsLimited(MyFairQueueManager.BLIVE_SCAN_INFO_TYPE, true);
                        long pendingSurveys = CommonHelper.getDBManager(getActivity().getApplicationContext()).getQueueItemsLimited(MyFairQueueManager.QUESTIONNAIRE_ANSWERS_TYPE, false);
                        long pendingBadgeIDs = CommonHelper.getDBManager(getActivity().getApplicationContext()).getQueueItemsLimited(MyFairQueueManager.BADGE_ID_INPUT_TYPE, false);
                        long sentBadgeIDs = CommonHelper.getDBManager(getActivity().getApplicationContext()).getQueueItemsLimited(MyFairQueueManager.BADGE_ID_INPUT_TYPE, true);
                        // Counts business card photos not yet processed, which is a separate table
                        // query from the queue counts above.
                        long businessCards = CommonHelper.getDBManager(getActivity().getApplicationContext()).getUnprocessedBusinessCards();

                        // obtainMessage targets statusHandler, which was created on the thread
                        // that built the fragment, so handleMessage and all view updates run there
                        // and not on this worker thread.
                        android.os.Message msg = statusHandler.obtainMessage(ScreenScanBCard.HANDLER_MESSAGE_PENDING_SUBMISSIONS);
                        Bundle bundle = new Bundle();
                        bundle.putLong(ScreenScanBCard.EXTRA_PENDING_BADGES, pend);
                        bundle.putLong(ScreenScanBCard.EXTRA_SENT_BADGES, sent);
                        bundle.putLong(ScreenScanBCard.EXTRA_PROCESSED_BLIVE_BUSINESS_CARDS, sentLive);
                        bundle.putLong(ScreenScanBCard.EXTRA_UNPROCESSED_BLIVE_BUSINESS_CARDS, pendLive);
                        bundle.putLong(ScreenScanBCard.EXTRA_UNPROCESSED_BUSINESS_CARDS, businessCards);
                        bundle.putLong(EXTRA_PENDING_QUESTIONNAIRES, pendingSurveys);
                        bundle.putLong(EXTRA_PENDING_BADGEID_LEADS, pendingBadgeIDs);
                        bundle.putLong(EXTRA_SENT_BADGEID_LEADS, sentBadgeIDs);

                        msg.setData(bundle);
                        msg.sendToTarget();

                        Thread.sleep(2000);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        // The thread reference is not kept; setting stop in onDestroy is the only way it ends.
        t.start();

        ((ScreenMainActivity)getActivity()).onLoaded();
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Casts getActivity() rather than the activity parameter. A host of another type makes
            // the cast fail, which is caught and leaves activityListener null; the QR action's
            // call then fails inside its own catch.
            activityListener = (ScreenMainActivity) getActivity();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        // Rebuilding the menu on resume picks up preference changes made in other screens while
        // this one was paused.
        setItemsMenu();

        try {
            try {
                // setCountOf(true) turns the query into a COUNT, so countOf returns the number of
                // all leads for the selected event, processed or not. A count of zero shows an
                // empty label instead of "0".
                Where<LeadInfo, UUID> where =
                        CommonHelper.getDBManager(getActivity().getApplicationContext()).
                                getLeadInfoDao().queryBuilder().setCountOf(true).where().eq("EventID", selectedEvent.getEventID());

                long count = CommonHelper.getDBManager(getActivity().getApplicationContext()).getLeadInfoDao().countOf(where.prepare());
                if (count > 0)
                    txtCount.setText(String.valueOf(count));
                else
                    txtCount.setText("");
            } catch (Exception ex) {
                ex.printStackTrace();
                txtCount.setText("");
            }
        }
        finally {
        }

        try {
            // The "enableLeadsBrowse" preference alone decides whether the previous-scans button
            // is shown.
            if (!PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "enableLeadsBrowse"))
                btnPreviousScans.setVisibility(View.GONE);
            else
                btnPreviousScans.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onResume();
    }


    /**
     * Handles both message codes on the main thread. Every branch sits in one try, so a failure
     * such as getActivity() returning null after detach is printed and the update is skipped.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            try {
                switch (msg.what) {
                    case HANDLER_MESSAGE_PENDING_SUBMISSIONS:

                        // getLong returns 0 for a key that is absent, so a missing count reads as
                        // nothing pending.
                        long pending = msg.getData().getLong(EXTRA_PENDING_BADGES);
                        long pendingLive = msg.getData().getLong(EXTRA_UNPROCESSED_BLIVE_BUSINESS_CARDS);
                        long sentLive = msg.getData().getLong(EXTRA_PROCESSED_BLIVE_BUSINESS_CARDS);
                        long pendingQuestionaire = msg.getData().getLong(EXTRA_PENDING_QUESTIONNAIRES);
                        long unprocessedBusinessCards = msg.getData().getLong(EXTRA_UNPROCESSED_BUSINESS_CARDS);
                        long pendingBadgeIDs = msg.getData().getLong(EXTRA_PENDING_BADGEID_LEADS);

                        // Unlike onResume, this counts only processed leads of the selected event.
                        Where<LeadInfo, UUID> where =
                                CommonHelper.getDBManager(getActivity().getApplicationContext()).
                                        getLeadInfoDao().queryBuilder().setCountOf(true).where().eq("EventID", selectedEvent.getEventID()).and().eq("Processed", true);

                        long count = CommonHelper.getDBManager(getActivity().getApplicationContext()).getLeadInfoDao().countOf(where.prepare());
                        // Total = processed leads − (pending card, BLive and badge id queue items)
                        // + unprocessed business cards, floored at 0. Example: 10 processed, 3
                        // pending, 1 pendingLive, 2 pendingBadgeIDs and 4 cards give 10 − 6 + 4 =
                        // 8; 2 processed with 5 pending give −3, which is shown as 0.
                        count = count - (pending + pendingLive + pendingBadgeIDs) + unprocessedBusinessCards;
                        if (count < 0) count = 0;

                        // isQueueActive also creates and starts the queue threads if they are
                        // missing, so every tick guarantees that they exist. While -1 stays in
                        // place, hasTimedOut stays false.
                        long checkInterval = -1;
                        if (isQueueActive()) {
                            checkInterval = CommonHelper.queueMonitor.getCheckInterval();
                        }

                        int yellowColor = getActivity().getResources().getColor(R.color.yellow);
                        int whiteColor = getActivity().getResources().getColor(R.color.white);
                        int greyColor = getActivity().getResources().getColor(R.color.pref_background);

                        // Timed out means the monitor's check interval is above 5000 ms, the same
                        // interval isQueueActive gives the monitor when it creates it.
                        boolean hasTimedOut = checkInterval > 5000;

                        txtTotalLeads.setText(String.valueOf(count));
                        // "Leads to upload" sums card and BLive pending items, so BLive items
                        // appear both here and in their own row below.
                        txtLeadsToUpload.setText(String.valueOf(pending + pendingLive));
                        txtBLiveLeadsToUpload.setText(String.valueOf(pendingLive));
                        txtBLiveTotalLeads.setText(String.valueOf(sentLive));
                        txtUnprocessedPhotoLeads.setText(String.valueOf(unprocessedBusinessCards));
                        txtPendingSurveys.setText(String.valueOf(pendingQuestionaire));
                        txtPendingBadgeLeads.setText(String.valueOf(pendingBadgeIDs));

                        // The upload icon is disabled only when all four pending counts are zero;
                        // unprocessed business cards never enable it. With work pending, the red
                        // icon and the warning appear only on timeout.
                        if (pending <= 0 && pendingLive <= 0 && pendingQuestionaire <= 0 && pendingBadgeIDs <= 0) {
                            imgUpload.setImageResource(R.drawable.upload);
                            imgUpload.setEnabled(false);
                            imgWarning.setVisibility(View.GONE);
                        }
                        else {
                            imgUpload.setEnabled(true);
                            if (hasTimedOut) {
                                imgUpload.setImageResource(R.drawable.upload_red);
                                imgWarning.setVisibility(View.VISIBLE);
                            }
                            else {
                                imgUpload.setImageResource(R.drawable.upload);
                                imgWarning.setVisibility(View.GONE);
                            }
                        }

                        // The pending-leads label turns yellow only when there are pending leads
                        // and the queue has timed out; otherwise it is grey, while the optional
                        // rows below fall back to white.
                        if (pending + pendingLive > 0 && hasTimedOut)
                            labelPendingLeads.setTextColor(yellowColor);
                        else
                            labelPendingLeads.setTextColor(greyColor);

                        // Each optional row below is shown only while its count is above zero, and
                        // its label turns yellow on timeout.
                        if (pendingLive > 0) {
                            if (hasTimedOut)
                                labelPendingBTagLeads.setTextColor(yellowColor);
                            else
                                labelPendingBTagLeads.setTextColor(whiteColor);

                            bTagLeadsToUploadStatusRow.setVisibility(View.VISIBLE);
                        }
                        else
                            bTagLeadsToUploadStatusRow.setVisibility(View.GONE);

                        // The business card row changes visibility only and never changes colour,
                        // since its count is not part of the timeout warning.
                        if (unprocessedBusinessCards > 0)
                            businessCardsStatusRow.setVisibility(View.VISIBLE);
                        else
                            businessCardsStatusRow.setVisibility(View.GONE);

                        if (pendingQuestionaire > 0) {
                            if (hasTimedOut)
                                labelPendingSurveys.setTextColor(yellowColor);
                            else
                                labelPendingSurveys.setTextColor(whiteColor);

                            surveyStatusRow.setVisibility(View.VISIBLE);
                        }
                        else
                            surveyStatusRow.setVisibility(View.GONE);

                        if (pendingBadgeIDs > 0) {
                            if (hasTimedOut)
                                labelPendingBadgeIDLeads.setTextColor(yellowColor);
                            else
                                labelPendingBadgeIDLeads.setTextColor(whiteColor);

                            badgeLeadsRow.setVisibility(View.VISIBLE);
                        }
                        else
                            badgeLeadsRow.setVisibility(View.GONE);

                        break;

                    case HANDLER_MESSAGE_BATTERY_STATUS:
                        // The battery level arrives as an int percentage and is shown as, for
                        // example, "Battery: 57%".
                        txtBatteryLevel.setText("Battery: " + String.valueOf(msg.getData().getInt(EXTRA_BATTERY_LEVEL)) + "%");
                        break;
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onTagRead(String UID, NFCHelper.BCardHelper.ReadResult result, TagInfo tagInfo, int readerType, Person person, boolean isBLive) {
        try {
            // Proceeds only for a completed read or a supplied person; anything else is ignored
            // without a message.
            if ((result != null && result.isReadDone()) || person != null) {
                BCardInfo cardInfo = new BCardInfo();

                // Reader types 1 and 2 parse result, so they need a non-null result. Types 3 and 0
                // (an empty tag) use person alone. Any other type leaves cardInfo empty. Only types
                // 0, 2 and 3 stamp the selected event id; type 1 keeps whatever id the parsed data
                // carries, and the event check below compares that id.
                switch (readerType) {
                    case 1:
                        cardInfo.Parse(result.getReadResult());
                        break;

                    case 2:
                        cardInfo.fromPerson(VCardRecord.parse(result.getReadResult().getBytes()));
                        cardInfo.setEventID(CommonHelper.getSelectedEvent().getEventID());
                        break;

                    case 0:
                    case 3:
                        cardInfo.fromPerson(person);
                        cardInfo.setEventID(CommonHelper.getSelectedEvent().getEventID());
                        break;
                }

                // && binds tighter than ||, so the "allowEmptyTagScan" preference alone is enough
                // to accept a card with a blank chip id.
                if (cardInfo.getBCardChip() != null && !StringUtils.isBlank(cardInfo.getBCardChip()) && !StringUtils.isBlank(cardInfo.getBCardChip().trim()) ||
                        PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "allowEmptyTagScan")) {

                    // For BLive tags the tag id is the connected Bluetooth device's address with
                    // the colons removed and upper-cased, e.g. "aa:bb:cc:dd:ee:ff" becomes
                    // "AABBCCDDEEFF". If there is no connected device, the exception is caught and
                    // the scan continues without a tag id.
                    if (isBLive) {
                        try {
                            String BluetoothAddress = CommonHelper.getConnectedDevice().getAddress();
                            BluetoothAddress = BluetoothAddress.replace(":", "");
                            cardInfo.setBLiveTagID(BluetoothAddress.toUpperCase());
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Unless "allowAllBadges" is set, the card's event id must equal the selected
                    // event's id, ignoring case. A null card id fails the comparison and produces
                    // the incompatibility message.
                    if (PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "allowAllBadges") ||
                            CommonHelper.getSelectedEvent().getEventID().equalsIgnoreCase(cardInfo.getEventID())) {
                        // Scans are allowed outside the event dates only when "openCalendarScans"
                        // is set or the event has a subscription.
                        if (PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "openCalendarScans") || CommonHelper.getSelectedEvent().getSubscription() != null || CommonHelper.getSelectedEvent().isWithinValidDates()) {
                            // an empty chip id falls back to the tag UID, or to a random id when there is no tag code
                            if (cardInfo.getBCardChip() == null || StringUtils.isBlank(cardInfo.getBCardChip()) || StringUtils.isBlank(cardInfo.getBCardChip().trim())) {
                                // The test reads the tag code as parsed into cardInfo, not the UID
                                // argument. Example: a blank chip and a parsed tag code "X" give
                                // chip = UID; a blank chip and a blank tag code give a random
                                // UUID.
                                if (cardInfo.getTagCode() == null || StringUtils.isBlank(cardInfo.getTagCode()) || StringUtils.isBlank(cardInfo.getTagCode().trim()))
                                    cardInfo.setBCardChip(UUID.randomUUID().toString());
                                else
                                    cardInfo.setBCardChip(UID);
                            }

                            // A blank event id takes the selected event's id, or "0" when there is
                            // no selected event.
                            if (cardInfo.getEventID() == null || StringUtils.isBlank(cardInfo.getEventID()) || StringUtils.isBlank(cardInfo.getEventID().trim())) {
                                if (CommonHelper.getSelectedEvent() != null) {
                                    String eventID = CommonHelper.getSelectedEvent().getEventID();
                                    cardInfo.setEventID(eventID);
                                } else {
                                    cardInfo.setEventID("0");
                                }
                            }

                            // UID overwrites the tag code only after the fallback above has read
                            // the parsed value.
                            cardInfo.setTagCode(UID);
                            cardInfo.setScanDate(new Date());
                            // Person-only reads have no result, so their raw card data stays null.
                            cardInfo.setCardData(result != null ? result.getReadResult() : null);
                            cardInfo.setProcessed(true);
                            cardInfo.setBLiveTag(isBLive);

                            // A regular tag opens the contact screen; a BLive tag opens it only
                            // when "bLiveTagScanIsRegular" is on. scanActionMode 3 suppresses it
                            // in both cases, e.g. a BLive tag with that preference on but mode 3
                            // is still saved directly.
                            boolean showScanUI = !isBLive;
                            boolean bLiveShowScanUI = PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "bLiveTagScanIsRegular");
                            if (isBLive) showScanUI = bLiveShowScanUI;

                            if (showScanUI)
                                showScanUI = PreferenceHelper.getPreferenceIntegerValue(getActivity().getApplicationContext(), "scanActionMode") != 3;

                            if (showScanUI) {
                                Intent intent = new Intent(getActivity(), ScreenContactInformation.class);
                                intent.putExtra("EXTRA_SCANNED_BCARD_INFO", cardInfo);
                                intent.putExtra("EXTRA_SCANNED_TAG_INFO", tagInfo);
                                startActivityForResult(intent, REQUEST_SHOW_BCARD_INFO);
                            }
                            else {
                                // The save runs in the background, and the toast appears at once,
                                // before the save completes.
                                new BCardInfoSaveTask(getActivity().getApplicationContext()).execute(cardInfo);
                                Toast.makeText(getActivity().getApplicationContext(), "Badge read successfully", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                            Toast.makeText(getActivity().getApplicationContext(), "Scans before or after the event are not allowed.", Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(getActivity().getApplicationContext(), "Incompatibility between read badge and current event.", Toast.LENGTH_LONG).show();

                }
                else
                    Toast.makeText(getActivity().getApplicationContext(), "Empty tag read", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A scanned QR or barcode becomes a card: split by the event's mapping file when one was
     * fetched, else queued for the Experient look-up (item type 15) when the event has an Experient
     * activation code, else looked up on the server as a MyFair QR badge. The card then goes the
     * way of a manual entry.
     */
    @Override
    public void onBarcodeRead(String contents) {
        if (contents != null && !StringUtils.isBlank(contents))
            new BarcodeReader().execute(contents.trim());
    }

    /**
     * Service type argument for the server badge lookup in BarcodeReader.
     */
    private static final int MYFAIR_QR_SERVICE_TYPE = 1;

    /**
     * experientDetails is written in doInBackground and read in onPostExecute, which AsyncTask
     * runs after the background step; each instance is executed once per barcode.
     */
    private class BarcodeReader extends AsyncTask<String, Void, BCardInfo> {
        private ExperientDetailsInfo experientDetails;

        @Override
        protected BCardInfo doInBackground(String... params) {
            try {
                EventInfo event = CommonHelper.getSelectedEvent();
                BarcodeMapping mapping = new BarcodeMapping();
                // A loaded mapping file takes precedence over both lookups; its parse result may
                // be null, which leads to the unrecognised-code toast.
                if (mapping.getMappingFromFile())
                    return mapping.parseRawBCard(params[0]);

                // The Experient branch builds a card with only a random chip id, the event id and
                // a scan date. The details object carries the raw QR content, shares that chip id
                // and scan date, and is submitted separately in onPostExecute.
                if (!StringUtils.isBlank(event.getExperientActivationCode())) {
                    BCardInfo cardInfo = new BCardInfo();
                    cardInfo.setBCardChip(UUID.randomUUID().toString());
                    cardInfo.setEventID(event.getEventID());
                    cardInfo.setScanDate(new Date());
                    experientDetails = new ExperientDetailsInfo();
                    experientDetails.setActivationCode(event.getExperientActivationCode());
                    experientDetails.setBadgeID(event.getExperientBadgeID());
                    experientDetails.setQRContent(params[0]);
                    experientDetails.setBCardChip(cardInfo.getBCardChip());
                    experientDetails.setEventID(event.getEventID());
                    experientDetails.setScanDate(cardInfo.getScanDate());
                    return cardInfo;
                }

                // Any exception from the lookup falls through to return null, which onPostExecute
                // reports as an unrecognised badge.
                return CommonHelper.getCacheManager().getMyFairQrBadge(CommonHelper.CompanyID, event.getActivationCode().getActivationCode(),
                        MYFAIR_QR_SERVICE_TYPE, event.getEventID(), params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(BCardInfo cardInfo) {
            try {
                if (cardInfo == null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Unrecognised badge code", Toast.LENGTH_LONG).show();
                    return;
                }
                // The Experient details are submitted only after isQueueActive has ensured the
                // queue threads, and only for the Experient branch, since experientDetails is set
                // nowhere else.
                if (experientDetails != null && isQueueActive())
                    new LeadRequestSubmitter().execute(experientDetails);

                // A scan date supplied by the mapping or by the server is kept; only a missing one
                // is set to now.
                if (cardInfo.getScanDate() == null)
                    cardInfo.setScanDate(new Date());
                cardInfo.setProcessed(true);
                cardInfo.setBLiveTag(false);

                // Barcode cards are never BLive, so only scanActionMode decides between the
                // contact screen and a direct save.
                if (PreferenceHelper.getPreferenceIntegerValue(getActivity().getApplicationContext(), "scanActionMode") != 3) {
                    Intent intent = new Intent(getActivity(), ScreenContactInformation.class);
                    intent.putExtra("EXTRA_SCANNED_BCARD_INFO", cardInfo);
                    startActivityForResult(intent, REQUEST_SHOW_BCARD_INFO);
                } else {
                    new BCardInfoSaveTask(getActivity().getApplicationContext()).execute(cardInfo);
                    Toast.makeText(getActivity().getApplicationContext(), "Badge read successfully", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh QuickAction each call, adding items in this order when their preference is
     * on: Manual, QR, Business Card, Badge ID, Content. "ScanBCardShortcut" (default 1) shows the
     * QR layout for 1 and the photo layout for 2, each only when its feature is enabled; any other
     * value hides both.
     */
    private void setItemsMenu() {
        try {
            mQuickAction = new QuickAction(getActivity().getApplicationContext());

            if (PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "enableManualInput")) {
                manualItem = new ActionItem(MANUAL_ENTRY_ACTION_ID, "Manual", getResources().getDrawable(R.drawable.ic_menu_add_cont));
                mQuickAction.addActionItem(manualItem);
            }

            if (PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "enableCamScan")) {
                QRItem = new ActionItem(QR_SCAN_ACTION_ID, "QR", getResources().getDrawable(R.drawable.ic_menu_scan_qr));
                mQuickAction.addActionItem(QRItem);

                if (PreferenceHelper.getPreferenceIntegerValue(getActivity().getApplicationContext(), "ScanBCardShortcut", 1) == 1)
                    ((LinearLayout) root.findViewById(R.id.QRScanLayout)).setVisibility(View.VISIBLE);
                else
                    ((LinearLayout) root.findViewById(R.id.QRScanLayout)).setVisibility(View.GONE);
            } else {
                ((LinearLayout) root.findViewById(R.id.QRScanLayout)).setVisibility(View.GONE);
            }

            if (PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "enablePhotoCard")) {
                photoItem = new ActionItem(PHOTO_CARD_ACTION_ID, "Business Card", getResources().getDrawable(R.drawable.ic_menu_photo_card));
                mQuickAction.addActionItem(photoItem);

                if (PreferenceHelper.getPreferenceIntegerValue(getActivity().getApplicationContext(), "ScanBCardShortcut", 1) == 2)
                    ((LinearLayout) root.findViewById(R.id.PhotoScanLayout)).setVisibility(View.VISIBLE);
                else
                    ((LinearLayout) root.findViewById(R.id.PhotoScanLayout)).setVisibility(View.GONE);
            } else {
                ((LinearLayout) root.findViewById(R.id.PhotoScanLayout)).setVisibility(View.GONE);
            }

            if (PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "enableIdInput")) {
                badgeIdItem = new ActionItem(BADGEID_INPUT_ACTION_ID, "Badge ID", getResources().getDrawable(R.drawable.ic_menu_id_input));
                mQuickAction.addActionItem(badgeIdItem);
            }

            if (PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "enableContent")) {
                contentItem = new ActionItem(CONTENT_ACTION_ID, "Content", getResources().getDrawable(R.drawable.ic_menu_content));
                mQuickAction.addActionItem(contentItem);
            }

            // The listener is also kept in itemClickListener, so the shortcut layouts in onClick
            // call the same switch.
            mQuickAction.setOnActionItemClickListener(itemClickListener = new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                    switch (actionId) {
                        case QR_SCAN_ACTION_ID:
                            try {
                                // Camera scanning is started by the host activity through
                                // activityListener, not by this fragment.
                                activityListener.onCameraScannerSelected();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                        case MANUAL_ENTRY_ACTION_ID:
                            try {
                                // The returned card is handled under REQUEST_OPEN_MANUAL_ENTRY in
                                // onActivityResult.
                                Intent intent = new Intent(getActivity(), ScreenEditBCard.class);
                                intent.putExtra("EXTRA_MANUAL_ENTRY", true);
                                startActivityForResult(intent, REQUEST_OPEN_MANUAL_ENTRY);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                        case CONTENT_ACTION_ID:
                            try {
                                Intent intent = new Intent(getActivity(), ScreenContentListing.class);
                                startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                        case PHOTO_CARD_ACTION_ID:
                            try {
                                // Requests a 1024×768 preview saved under the "BCardReader"
                                // folder; the "fileName" extra of the result is read under
                                // REQUEST_TAKE_PHOTO.
                                Intent intent = new Intent(getActivity(), FrontCameraPreview.class);
                                intent.putExtra("gr.ralmetix.extra.CameraPreview.width", 1024);
                                intent.putExtra("gr.ralmetix.extra.CameraPreview.height", 768);
                                intent.putExtra("gr.ralmetix.extra.Application_Folder", "BCardReader");
                                intent.putExtra("gr.ralmetix.extra.CameraPrompt", "Line up card correctly in front of camera.");
                                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                        case BADGEID_INPUT_ACTION_ID:
                            try {
                                // Badge id input and content listing are started without a result,
                                // so nothing comes back to this fragment from them.
                                Intent intent = new Intent(getActivity(), ScreenBadgeIdInput.class);
                                startActivity(intent);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The button and the options icon are matched by reference, the two shortcut layouts by
        // id.
        if (v == btnPreviousScans) {
            Intent intent = new Intent(getActivity(), ScreenLeadInfoList.class);
            startActivityForResult(intent, REQUEST_SHOW_SCANS_LIST);
        }
        else if (v == imgInputOptions) {
            // The menu is rebuilt before showing so it reflects current preferences. If no feature
            // is enabled, the count is zero and a toast appears instead.
            setItemsMenu();

            if (mQuickAction != null && mQuickAction.getActionsCount() > 0)
                mQuickAction.show(v, null);
            else
                Toast.makeText(getActivity().getApplicationContext(), "No options available", Toast.LENGTH_SHORT).show();
        }
        else if (v.getId() == R.id.QRScanLayout || v.getId() == R.id.PhotoScanLayout) {
            // The shortcuts run the same branches as the QR and business card menu items.
            itemClickListener.onItemClick(mQuickAction, 0, v.getId() == R.id.QRScanLayout ? QR_SCAN_ACTION_ID : PHOTO_CARD_ACTION_ID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed below fall through the switch without action.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_OPEN_MANUAL_ENTRY:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        try {
                            // Requires RESULT_OK; a null data intent or a missing card is printed
                            // or skipped and creates no lead.
                            BCardInfo manualInfo = data.getParcelableExtra("EXTRA_BCARD_INFO");

                            if (manualInfo != null) {
                                manualInfo.setScanDate(new Date());
                                manualInfo.setProcessed(true);
                                manualInfo.setBLiveTag(false);

                                boolean showScanUI = PreferenceHelper.getPreferenceIntegerValue(getActivity().getApplicationContext(), "scanActionMode") != 3;

                                if (showScanUI) {
                                    Intent intent = new Intent(getActivity(), ScreenContactInformation.class);
                                    intent.putExtra("EXTRA_SCANNED_BCARD_INFO", manualInfo);
                                    startActivityForResult(intent, REQUEST_SHOW_BCARD_INFO);
                                } else {
                                    new BCardInfoSaveTask(getActivity().getApplicationContext()).execute(manualInfo);
                                    Toast.makeText(getActivity().getApplicationContext(), "Lead created successfully", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    finally {
                    }
                }

                break;

            case REQUEST_TAKE_PHOTO:
                // Checks for a "fileName" extra rather than the result code, so any result
                // carrying a file name is processed.
                if (data != null && data.hasExtra("fileName")) {
                    try {
                        try {
                            String cameraPictureFileName = data.getStringExtra("fileName");

                            // A photo lead has a random chip id, the selected event's id and
                            // activation code, and the photo file name, but no contact fields.
                            BCardInfo bCardInfo = new BCardInfo();
                            bCardInfo.setBCardChip(UUID.randomUUID().toString());
                            bCardInfo.setEventID(CommonHelper.getSelectedEvent().getEventID());
                            bCardInfo.setPhotoFilename(cameraPictureFileName);
                            bCardInfo.setScanDate(new Date());
                            bCardInfo.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());

                            Intent intent = new Intent(getActivity(), ScreenContactInformation.class);
                            intent.putExtra("EXTRA_SCANNED_BCARD_INFO", bCardInfo);
                            intent.putExtra("EXTRA_PHOTO_ONLY", true);

                            // The contact screen opens before the date check, so it still opens
                            // when the date check below refuses submission; that break leaves the
                            // switch and skips queueing.
                            startActivityForResult(intent, REQUEST_SHOW_BCARD_INFO);

                            Date eventStartDate = CommonHelper.getSelectedEvent().getStartDate();
                            Date eventEndDate = CommonHelper.getSelectedEvent().getEndDate();
                            Date scanDate = new Date();

                            if (eventStartDate != null && eventEndDate != null) {
                                // unless online submission is allowed, submit only from 2 days before the event's start until 2 days after its end
                                if ((scanDate.before(DateUtils.addDays(eventStartDate, -2)) || scanDate.after(DateUtils.addDays(eventEndDate, 2))) &&
                                        !PreferenceHelper.getPreferenceBooleanValue(getActivity().getApplicationContext(), "allowOnlineSubmission")) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Submission not allowed outside this event's running dates", Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }

                            // queue the card photo metadata for submission
                            QueueItem queueItem = new QueueItem(CommonHelper.CompanyID, GsonUtils.createGson().toJson(bCardInfo),
                                    49, new Date(),
                                    null, MyFairQueueManager.BUSINESS_CARD_PHOTO_TYPE, false);

                            if (isQueueActive()) {
                                CommonHelper.queueManager.addToQueue(queueItem);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    finally {
                    }
                }
                break;

            // The contact screen's result needs no handling here.
            case REQUEST_SHOW_BCARD_INFO:
                break;
        }
    }

    /**
     * Called from outside; the catch covers calls made before onCreateView or after onDestroy has
     * cleared the view.
     */
    public void setDeviceName(String name) {
        try {
            txtDeviceName.setText(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Setting stop ends the polling loop at its next check. The handler is detached from
            // the phone info collector before the field is cleared, so battery updates stop coming
            // to this fragment.
            stop = true;
            btnPreviousScans = null;
            txtCount = null;
            txtDeviceName = null;
            txtEventName = null;
            selectedEvent = null;
            root = null;
            QRItem = null;
            manualItem = null;
            mQuickAction = null;
            CommonHelper.getPhoneInfoCollector().setStatusHandler(null);
            statusHandler = null;
            businessCardsStatusRow = null;
            surveyStatusRow = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
        super.onDestroy();
    }

    /**
     * Only one logger exists app-wide, stored in CommonHelper, so later fragments reuse it. The
     * interval is the string preference "deviceStatusInterval" parsed as a long; a null or
     * non-numeric value throws NumberFormatException, which is caught, and no logger starts.
     */
    private void startDeviceStatusLogger() {
        try {
            if (CommonHelper.getDeviceStatusLogger() == null) {
                CommonHelper.setDeviceStatusLogger(
                        new DeviceInfoLogger(getActivity().getApplicationContext(),
                                Long.parseLong(PreferenceHelper.getPreferenceStringValue(getActivity().getApplicationContext(),
                                        "deviceStatusInterval"))));

                Thread t = new Thread(CommonHelper.getDeviceStatusLogger());
                t.start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the traffic records that getTrafficRecordsUpToDate returns for params[0] with the
     * false flag and submits them in one call. Only on success is each record stamped with the
     * current sent date and saved, so a failed call leaves them to be sent again. An empty or null
     * list returns false without calling the server.
     */
    private class TrafficRecordsSubmitter extends AsyncTask<Date, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Date... params) {
            boolean result = false;
            List<TrafficRecord> trafficRecords = CommonHelper.getDBManager(getActivity().getApplicationContext()).getTrafficRecordsUpToDate(params[0], false);
            if (trafficRecords != null && trafficRecords.size() > 0) {
                try {
                    result = CommonHelper.getCacheManager().submitTrafficLog(
                            CommonHelper.getSelectedEvent().getActivationCode().getCompanyID(),
                            CommonHelper.versionName,
                            trafficRecords.toArray(new TrafficRecord[0]),
                            CommonHelper.getSelectedEvent().getActivationCode().getOrderDetailID());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (result) {
                    for (TrafficRecord trafficRecord : trafficRecords) {
                        trafficRecord.setSentDate(new Date());
                        CommonHelper.getDBManager(getActivity().getApplicationContext()).updateOrCreateTrafficRecord(trafficRecord);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Lazily creates the queue monitor (5000 ms interval) and the queue manager, both on the
     * "lock" name, and starts each on its own named thread, sharing them through CommonHelper
     * statics. It returns true unless creating them throws, so callers treat it as "queue threads
     * exist".
     */
    private boolean isQueueActive() {
        boolean isActive = false;

        try {
            if (CommonHelper.queueMonitor == null) {
                CommonHelper.queueMonitor = new MyFairQueueMonitor("lock", 5000L);
                Thread queueMonitorThread = new Thread(CommonHelper.queueMonitor);
                queueMonitorThread.setName("QueueMonitor");
                queueMonitorThread.start();
            }

            if (CommonHelper.queueManager == null) {
                CommonHelper.queueManager = new MyFairQueueManager(CommonHelper.getDBManager(getActivity().getApplicationContext()), "lock", getActivity().getApplicationContext());
                Thread queueThread = new Thread(CommonHelper.queueManager);
                queueThread.setName("QueueManager");
                queueThread.start();
            }

            isActive = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return isActive;
    }
}
