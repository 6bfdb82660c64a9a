/*
 * Sends queued work items to the back end: each item holds JSON whose item type picks the model
 * class to decode and the cache manager call that submits it. processItem is the per-item callback
 * from the QueueManager base class. On success it flags the item processed, or deletes it for
 * questionnaire answers, and pulls the shared monitor's check interval back to 5 seconds. On a
 * failed non-explicit attempt it steps the interval up a ladder from 15 s to 1 h and finally stops
 * the queue. The Experient and FIRA lookups copy returned contact details into local leads and
 * enqueue a new card scan item, so one item can create another. The ladder and attempt counter
 * belong to this instance, while the check interval itself lives on CommonHelper.queueMonitor.
 */
package ralmetix.MyFair.db;

import android.content.Context;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.IQueueDatabaseHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.AndroidHelper.queue.QueueManager;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.ExceptionHandling;
import ralmetix.MyFair.model.BCardComments;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.BadgeInfo;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.ExperientDetailsInfo;
import ralmetix.MyFair.model.ExperientLeadInfo;
import ralmetix.MyFair.model.FiraDetailsInfo;
import ralmetix.MyFair.model.LeadContentInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.QuestionnaireAnswers;
import ralmetix.MyFair.model.ScanInfo;
import ralmetix.MyFair.webservice.GsonUtils;
import ralmetix.MyFair.webservice.MyFairCacheManager;
import ralmetix.MyFair.webservice.OperationErrorCode;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MyFairQueueManager extends QueueManager {

	// Type: 1
	public static final int QUESTIONNAIRE_ANSWERS_TYPE = 1;
	// Type: 2
	public static final int LOCATION_COMMENTS_AND_STATUS_TYPE = 2;
	// Type: 3
	public static final int CHECK_IN_ACTION_TYPE = 3;
	// Type: 4
	public static final int CHECK_OUT_ACTION_TYPE = 4;
	// Type: 5
	public static final int ROUTE_LOCATION_COMS_AND_STATUS_TYPE = 5;
	// Type: 6
	public static final int ASSIGN_LOCATION_TAG_TYPE = 6;
	// Type: 7
	public static final int CARD_SCAN_INFO_TYPE = 7;
	// Type: 8
	public static final int BCARD_COMMENTS_TYPE = 8;
	// Type: 9
	public static final int PHOTO_ANSWER_TYPE = 9;
	// Type: 10
	public static final int DEVICE_NAME_TYPE = 10;
	// Type: 11
	public static final int BUSINESS_CARD_PHOTO_TYPE = 11;
	// Type: 12
	public static final int BLIVE_SCAN_INFO_TYPE = 12;
	// Type: 13
	public static final int LEAD_CONTENT_TYPE = 13;
	// Type: 14
	public static final int BADGE_ID_INPUT_TYPE = 14;
	// Type: 15
	public static final int EXPERIENT_REQUEST_TYPE = 15;
	// Type: 16
	public static final int FIRA_REQUEST_TYPE = 16;

	/**
	 * Field initializers, including the INTERVALS vector, run right after the super call and
	 * before this body, so the ladder can be filled here even though the fields are declared
	 * further down.
	 */
	public MyFairQueueManager(IQueueDatabaseHelper<?> dbHelper, Object lock,
							  Context context) {

		super(dbHelper, lock, false);
		// Needed for the lead database lookups and for the preference writes in setNewInterval and
		// resetIntervals.
		this.context = context;

		// Back-off ladder in seconds, shortest first; setNewInterval relies on this ascending
		// order and on the monitor's interval matching a step exactly.
		long[] intervalsArray = { 15, 30, 60, 300, 600, 900, 1800, 2400, 3600 };

		// Each long is autoboxed into a Long, which is what Vector.contains and indexOf later
		// compare against.
		for (long interv : intervalsArray)
			INTERVALS.add(interv);
	}

	private Vector INTERVALS = new Vector();
	/**
	 * Counts extra failed rounds spent at the longest interval; resetIntervals sets it back to 0.
	 */
	private int numberOfAttempts = 0;
	private Context context;

	/**
	 * Returns true only when the item was handled; any exception from decoding, sending or the
	 * local database is printed and ends as a failure.
	 */
	@Override
	public boolean processItem(QueueItem item, boolean isExplicit) {

		try {

			// Types with no case below, such as 2 to 6, match nothing and end as a failure.
			switch (item.getItemType()) {

			//
			// ******************* QUESTIONNAIRE ANSWERS TYPE *******************
			//
			case QUESTIONNAIRE_ANSWERS_TYPE: {

				boolean result = false;

				QuestionnaireAnswers qAnswers = GsonUtils.createGson()
						.fromJson(item.getContent(),
								QuestionnaireAnswers.class);

				try
				{
					result = CommonHelper.getCacheManager()
							.submitLeadAnswers(item.getCompanyName(),
									qAnswers.getActivationCode(),
									qAnswers.getEventID(),
									qAnswers.getBCardChip(), qAnswers,
									qAnswers.getScanID());
				}
				catch(MyFairCacheManager.SubmissionFailedException sbex)
				{
					// Only ITEM_ALREADY_EXISTS counts as success, because the server already holds
					// these answers; any other error code leaves result false so the item is tried
					// again.
					switch (sbex.getErrorCode())
					{
						case OperationErrorCode.ITEM_ALREADY_EXISTS:
							result = true;
							break;

						default:
							break;
					}
				}

				if (result) {

					// Unlike the other types, a delivered questionnaire item is removed from the
					// queue rather than kept and flagged processed.
					dbHelper.deleteQueueItem(item);

					// Hint the VM to reclaim memory (not guaranteed on Android)
					System.gc();

					// After any success the monitor drops back to the 5 second interval and the
					// attempt counter is cleared, undoing earlier back-off.
					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* CARD SCAN INFO TYPE *******************
			//
			case CARD_SCAN_INFO_TYPE: {

				ScanInfo info = GsonUtils.createGson().fromJson(
						item.getContent(), ScanInfo.class);

				// Scan dates before 1970 are replaced with 1971-01-01 00:00:01 before sending; see
				// validateDate.
				info.getBCard().setScanDate(
						validateDate(info.getBCard().getScanDate()));

				if (CommonHelper.getCacheManager().submitBCard(
						info.getReaderSerial(), item.getCompanyName(),
						info.getEvent().getEventID(),
						info.getEvent().getActivationCode().getActivationCode(),
						info.getBCard(), 1, info.getTagDetails(),
						info.getBCard().getScanID(),
						info.getDeviceName(),
						info.getBCard().getBLiveTagID(),
						info.getLeadType())) {
					// Successful items of this and the later types stay in the database, flagged
					// processed through updateQueueItem.
					item.setProcessed(true);

					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* BCARD COMMENTS TYPE *******************
			//
			case BCARD_COMMENTS_TYPE: {

				BCardInfo bcInfo = GsonUtils.createGson().fromJson(
						item.getContent(), BCardInfo.class);

				// The stored comment text is wrapped in a BCardComments object for the request.
				if (CommonHelper.getCacheManager().submitBCardComments(
						item.getCompanyName(), bcInfo.getActivationCode(),
						bcInfo.getEventID(), bcInfo.getScanID(),
						new BCardComments(bcInfo.getComments()))) {
					item.setProcessed(true);

					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* PHOTO ANSWER TYPE *******************
			//
			case PHOTO_ANSWER_TYPE: {

				PhotoAnswer photoItem = GsonUtils.createGson().fromJson(
						item.getContent(), PhotoAnswer.class);

				boolean photoSent;

				try {
					photoSent = CommonHelper.getCacheManager()
							.submitPhotoAnswer(item.getCompanyName(),
									photoItem.getActivationCode(),
									photoItem.getAnswerSetID(),
									photoItem.getQuestionID(),
									photoItem.getCreateDate(),
									photoItem.getFileName());
				} catch (FileNotFoundException fnfEx) {

					fnfEx.printStackTrace();
					// A missing photo file can never be sent, so it is treated as delivered, which
					// keeps the item from being retried again and again.
					photoSent = true;
				}

				if (photoSent) {
					item.setProcessed(true);

					dbHelper.updateQueueItem(item);

					// Hint the VM to reclaim memory (not guaranteed on Android)
					System.gc();

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* DEVICE NAME TYPE *******************
			//
			case DEVICE_NAME_TYPE: {

				EventInfo event = GsonUtils.createGson().fromJson(
						item.getContent(), EventInfo.class);

				// Company ID, activation code and device name all come from the serialized event's
				// activation code, not from the item's company name.
				if (CommonHelper.getCacheManager().setDeviceName(
						event.getActivationCode().getCompanyID(),
						event.getEventID(),
						event.getActivationCode().getActivationCode(),
						event.getActivationCode().getDeviceName())) {
					item.setProcessed(true);

					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* BUSINESS CARD PHOTO TYPE *******************
			//
			case BUSINESS_CARD_PHOTO_TYPE: {

				BCardInfo bcard = GsonUtils.createGson().fromJson(
						item.getContent(), BCardInfo.class);

				if (CommonHelper.getCacheManager().submitBusinessCardPhoto(
						item.getCompanyName(), bcard.getEventID(),
						bcard.getBCardChip(), bcard.getScanDate(),
						bcard.getPhotoFilename(), bcard.getActivationCode())) {
					item.setProcessed(true);

					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* BLIVE SCAN INFO TYPE *******************
			//
			case BLIVE_SCAN_INFO_TYPE: {

				ScanInfo bLiveInfo = GsonUtils.createGson().fromJson(
						item.getContent(), ScanInfo.class);

				bLiveInfo.getBCard().setScanDate(
						validateDate(bLiveInfo.getBCard().getScanDate()));

				// Obtain the event-id from the bLive tag
				String eventID = bLiveInfo.getBCard().getbLiveTagEventID();

				// If no information on bLive event, default to current event
				if (eventID == null || (eventID != null && eventID.trim().equalsIgnoreCase("")))

					eventID = bLiveInfo.getEvent().getEventID();

				// Unlike the card scan case, the company ID comes from the bLive tag and so may
				// the event ID; a tag event ID of only spaces falls back to the current event's
				// ID.
				if (CommonHelper.getCacheManager().submitBCard(
						bLiveInfo.getReaderSerial(),
						bLiveInfo.getBCard().getbLiveTagCompanyID(), eventID,
						bLiveInfo.getEvent().getActivationCode()
								.getActivationCode(), bLiveInfo.getBCard(), 1,
						bLiveInfo.getTagDetails(),
						bLiveInfo.getBCard().getScanID(),
						bLiveInfo.getDeviceName(),
						bLiveInfo.getBCard().getBLiveTagID(),
						bLiveInfo.getLeadType())) {
					item.setProcessed(true);

					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* LEAD CONTENT TYPE *******************
			//
			case LEAD_CONTENT_TYPE: {

				LeadContentInfo contentInfo = GsonUtils.createGson()
						.fromJson(item.getContent(), LeadContentInfo.class);

				if (CommonHelper.getCacheManager().sendLeadContent(
						item.getCompanyName(), contentInfo.getEventID(),
						contentInfo.getBadgeID(), contentInfo.getScanID(),
						contentInfo.getContentIDs(),
						contentInfo.getActivationCode())){
					item.setProcessed(true);

					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* BADGE ID INPUT TYPE *******************
			//
			case BADGE_ID_INPUT_TYPE: {

				// Set when the server answered, even with an error; a null result with no
				// exception leaves it false so the request is retried.
				boolean infoReturned = false;
				BCardInfo resultInfo = null;

				BadgeInfo badgeInfo = GsonUtils.createGson()
						.fromJson(item.getContent(), BadgeInfo.class);

				try {
					resultInfo = CommonHelper.getCacheManager()
							.submitLeadRequest(
									item.getCompanyName(),
									badgeInfo.getEventID(),
									badgeInfo.getActivationCode(),
									badgeInfo,
									badgeInfo.getDeviceName());

					if (resultInfo != null)
						infoReturned = true;

				} catch (MyFairCacheManager.SubmissionFailedException e) {

					// A SubmissionFailedException is taken as a final answer: the item is closed
					// without updating any lead.
					infoReturned = true;
				}

				if (infoReturned) {

					try {

						if (resultInfo != null){

							resultInfo.setProcessed(true);

							// The returned card is stored locally as processed, then its contact
							// fields are copied onto each lead whose ID equals the card's scan ID.
							CommonHelper
									.getDBManager(context)
									.getBCardInfoDao()
									.createOrUpdate(resultInfo);

							List<LeadInfo> list = CommonHelper
									.getDBManager(context)
									.getLeadInfoDao()
									.queryBuilder()
									.where()
									.eq("ID", resultInfo.getScanID())
									.query();

							if (list != null) {

								for (LeadInfo lead : list) {

									lead.setCompany(resultInfo.getCompany());
									lead.setEmail(resultInfo.getEmail());
									lead.setFirstName(resultInfo.getFirstname());
									lead.setLastName(resultInfo.getLastname());
									lead.setTitle(resultInfo.getTitle());
									lead.setSalutation(resultInfo.getSalutation());
									// Only this branch also copies the photo filename;
									// updateOnlineLead leaves it unchanged.
									lead.setPhotoFilename(resultInfo.getPhotoFilename());

									CommonHelper
											.getDBManager(context)
											.getLeadInfoDao()
											.update(lead);
								}
							}

						}

					} catch (Exception ex) {
						ex.printStackTrace();
						// Rethrown so the outer catch reports failure and the item stays
						// unprocessed for another try.
						throw ex;
					}

					item.setProcessed(true);
					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* EXPERIENT REQUEST TYPE *******************
			//
			case EXPERIENT_REQUEST_TYPE: {

				boolean hasResponded = false;
				ExperientLeadInfo retrievedInfo = null;

				ExperientDetailsInfo detailsInfo = GsonUtils
						.createGson()
						.fromJson(item.getContent(), ExperientDetailsInfo.class);

				try {
					retrievedInfo = CommonHelper
							.getCacheManager()
							.getExperientLead(detailsInfo.getAPIKey(),
									detailsInfo.getActivationCode(),
									detailsInfo.getBadgeID(),
									detailsInfo.getQRContent());

				} catch (ExceptionHandling.RequestException e1) {

					e1.printStackTrace();
					hasResponded = true;
				}

				// As in the badge case, a RequestException counts as a response and closes the
				// item; only a null result with no exception is retried.
				if (retrievedInfo != null || hasResponded) {

					// The Experient lead is turned into a card carrying the queued event ID and
					// badge chip, and updateOnlineLead finds local leads by that chip.
					if (retrievedInfo != null)
						updateOnlineLead(retrievedInfo.toBcardInfo(detailsInfo.getEventID(),
								detailsInfo.getBCardChip()),
								detailsInfo.getScanDate());

					item.setProcessed(true);
					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}

			//
			// ******************* FIRA REQUEST TYPE *******************
			//
			case FIRA_REQUEST_TYPE: {

				boolean hasReturned = false;
				BCardInfo responseLead = null;

				FiraDetailsInfo firaInfo = GsonUtils.createGson()
						.fromJson(item.getContent(), FiraDetailsInfo.class);

				try {

					responseLead = CommonHelper.getCacheManager()
							.getFIRALead(item.getCompanyName(),
									firaInfo.getEventID(),
									firaInfo.getActivationCode(),
									firaInfo.getBadgeCode(),
									firaInfo.getEmail());

				} catch (ExceptionHandling.RequestException e1) {

					e1.printStackTrace();
					hasReturned = true;
				}

				// Same completion rule as the Experient case; FIRA already returns a card, which
				// is merged using the queued scan date.
				if (responseLead != null || hasReturned) {

					if (responseLead != null)
						updateOnlineLead(responseLead, firaInfo.getScanDate());

					item.setProcessed(true);
					dbHelper.updateQueueItem(item);

					resetIntervals();

					return true;
				}

				break;
			}
			}

		} catch (Exception ex) {
			// This catch also takes decode errors and the exceptions passed up from the badge
			// branch and from updateOnlineLead, turning all of them into failures.
			ex.printStackTrace();
		}

		// Explicit runs report failure without touching the interval, so a manual retry never
		// lengthens the back-off.
		if (!isExplicit)
			setNewInterval();

		return false;
	}

	/**
	 * Empty override: all success bookkeeping happens inside processItem.
	 */
	@Override
	public void handleProcessResult(QueueItem item, boolean isSuccessful,
									boolean isExplicit) {

	}

	/**
	 * Fills local leads with the returned details, stores the card and queues it for upload as a
	 * card scan. Nothing happens when no lead matches by badge chip. With a non-empty list but no scan ID
	 * from any source, the first lead's ID is used.
	 */
	private void updateOnlineLead(BCardInfo responseLead, Date scanDate){

		try{

			// Leads are matched by badge chip, so several local scans of the same badge are all
			// updated.
			List<LeadInfo> list = CommonHelper.getDBManager(context)
					.getLeadInfoDao().queryBuilder().where()
					.eq("BCardChip", responseLead.getBCardChip()).query();

			if (list != null && !list.isEmpty()) {

				for (LeadInfo lead : list) {

					lead.setCompany(responseLead.getCompany());
					lead.setEmail(responseLead.getEmail());
					lead.setFirstName(responseLead.getFirstname());
					lead.setLastName(responseLead.getLastname());
					lead.setTitle(responseLead.getTitle());
					lead.setSalutation(responseLead.getSalutation());

					CommonHelper.getDBManager(context)
							.getLeadInfoDao().update(lead);

					// An exact date match picks the scan this request belongs to; with several
					// matches, the last lead in the list wins.
					if (scanDate != null && lead.getScanDate() != null
							&& lead.getScanDate().compareTo(scanDate) == 0)
						responseLead.setScanID(lead.getID());
				}

				// The queued scan date overwrites whatever date came back, even when it is null.
				responseLead.setScanDate(scanDate);

				if (responseLead.getScanID() == null)
					responseLead.setScanID(list.get(0).getID());

				responseLead.setProcessed(true);

				CommonHelper.getDBManager(context).getBCardInfoDao()
						.createOrUpdate(responseLead);

				ScanInfo scanInfo = new ScanInfo();

				scanInfo.setBCard(responseLead);
				// The event and device name come from the currently selected event, not from the
				// originating queue item, and the new item is filed under the global CompanyID.
				scanInfo.setEvent(CommonHelper.getSelectedEvent());
				scanInfo.setDeviceName(CommonHelper.getSelectedEvent()
						.getActivationCode().getDeviceName());

				// The card is later sent through the card scan branch of processItem.
				QueueItem newItem = new QueueItem(CommonHelper.CompanyID,
						GsonUtils.createGson().toJson(scanInfo),
						50, new Date(), null, CARD_SCAN_INFO_TYPE, false);

				CommonHelper.queueManager.addToQueue(newItem);

				CommonHelper.backupLeadScan(context, responseLead);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			// Wrapped so processItem's outer catch turns any database failure into a retry of the
			// whole request.
			throw new RuntimeException(ex);
		}

	}

	private void setNewInterval() {

		try {

			// The monitor stores milliseconds; dividing by 1000 gives seconds, e.g. 30000 becomes
			// 30, which is index 1 of the ladder.
			long currentInterval = (long) CommonHelper.queueMonitor
					.getCheckInterval() / 1000;

			// Anything under 15 s, such as the 5000 ms set by resetIntervals, jumps to the first
			// step without saving a preference; a value between steps, e.g. 20 s, matches neither
			// branch and stays as it is.
			if (currentInterval < (long) INTERVALS.firstElement()) {

				CommonHelper.queueMonitor.setCheckInterval((long) INTERVALS
						.firstElement() * 1000);

			} else if (INTERVALS.contains(currentInterval)) {

				int currentIndex = INTERVALS.indexOf(currentInterval);

				// Back off to the next longer interval; once at the longest,
				// stop the queue after a few more attempts
				if (currentIndex < INTERVALS.size() - 1) {

					// Example: at 30 s the index is 1, so the monitor moves to 60 s, set as 60000
					// ms.
					CommonHelper.queueMonitor.setCheckInterval((long) INTERVALS
							.elementAt(currentIndex + 1) * 1000);

					// Saves the new interval in milliseconds. resetIntervals writes 0 to the same
					// key, also as a long.
					PreferenceHelper.editPreference(context,
							"lastCheckInterval",
							(long) INTERVALS.elementAt(currentIndex + 1) * 1000);

				} else if (numberOfAttempts < 3) {

					// At 3600 s the counter goes from 0 to 3 over three failures; the fourth
					// failure stops both the monitor and the queue.
					numberOfAttempts++;

				} else {

					CommonHelper.queueMonitor.stop();
					stopQueue();
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void resetIntervals() {

		try {

			// Acts only when backed off above 5 s; at 5 s or below, neither the interval, the
			// preference nor the counter changes.
			if (CommonHelper.queueMonitor.getCheckInterval() > 5000) {

				CommonHelper.queueMonitor.setCheckInterval(5000);
				PreferenceHelper.editPreference(context,
						"lastCheckInterval", 0L);
				numberOfAttempts = 0;

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private Date validateDate(Date in) {

		Date result = in;

		try {

			// The deprecated Date constructor counts years from 1900 and months from 0, so this is
			// local midnight on Jan 1, 1970; a null date throws inside the try and is returned as
			// null.
			if (in.before(new Date(70, 0, 1)))
				result = new Date(71, 0, 1, 0, 0, 1); // Jan 1, 1971

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
}
