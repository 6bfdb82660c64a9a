/*
 * Feeds MyFairQueueManager one QueueItem per item type, with content serialized as each producer
 * does. processItem is called on the test thread, so the result and the monitor's check interval
 * can be read after each step. setUp starts the replacement server, stores activation DEMO1 and
 * event E1 as the login would, and installs a fresh monitor (5000 ms) and manager in CommonHelper;
 * tearDown removes them. The first test checks what each type leaves at the server or in the local
 * leads, including the queue items that look-ups add. The second walks the back-off steps, the
 * reset after a success and the stop after repeated failures at the longest step.
 */
package ralmetix.MyFair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import myfairserver.ReplacementServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.db.MyFairDBManager;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.ActivationResult;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.BadgeInfo;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.ExperientDetailsInfo;
import ralmetix.MyFair.model.FiraDetailsInfo;
import ralmetix.MyFair.model.LeadContentInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.QuestionnaireAnswers;
import ralmetix.MyFair.model.ScanInfo;
import ralmetix.MyFair.webservice.GsonUtils;

/**
 * The upload queue (MyFairQueueManager) against the replacement server: every item type, built as
 * its producer builds it, reaches the server and leaves the polling interval at 5 s; failures back
 * off step by step and a later success resets the interval. Company C100, activation DEMO1 and
 * event E1, the people B100x and the questionnaire come from stubs/myfairserver/server-data.json.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

	/**
	 * Ids of the questionnaire and two of its questions from the server data; the comments
	 * question gets a text answer and the photo question a PhotoAnswer.
	 */
	private static final UUID QUESTIONNAIRE = UUID.fromString("11111111-0000-4000-8000-000000000001");
	private static final UUID COMMENTS_QUESTION = UUID.fromString("11111111-0001-4000-8000-000000000003");
	private static final UUID PHOTO_QUESTION = UUID.fromString("11111111-0001-4000-8000-000000000005");

	/**
	 * The app's own Gson, so queued JSON matches what the producers queue.
	 */
	private final Gson gson = GsonUtils.createGson();
	private Context context;
	private MyFairDBManager db;
	private ReplacementServer server;
	private EventInfo event;
	private MyFairQueueManager queue;

	@Before
	public void setUp() throws Exception {
		context = Harness.context();
		server = Harness.startServer();
		CommonHelper.init(context);
		db = CommonHelper.getDBManager(context);
		ActivationResult activation = new ActivationResult();
		activation.setActivationCode("DEMO1");
		activation.setCompanyID("C100");
		activation.setDeviceName("Stand 7");
		// Stored before the event that refers to it.
		db.getActivationInfoDao().create(activation);
		event = new EventInfo();
		event.setEventID("E1");
		event.setActivationCode(activation);
		event.setIsActivated(true);
		db.getEventInfoDao().create(event);
		// Makes E1 the app's selected event, as the scan screen would.
		CommonHelper.setSelectedEvent(event);
		// the queue as the screens build it, driven here item by item instead of by its threads
		CommonHelper.queueMonitor = new MyFairQueueMonitor("lock", 5000);
		CommonHelper.queueManager = queue = new MyFairQueueManager(db, "lock", context);
	}

	@After
	public void tearDown() {
		// Cleared so the next test does not find this test's queue objects in the static fields.
		CommonHelper.queueManager = null;
		CommonHelper.queueMonitor = null;
		Harness.finish();
	}

	private QueueItem queued(int type, Object content) {
		// A String is queued as it is and any other content as Gson JSON; every item starts
		// unprocessed.
		QueueItem item = new QueueItem(CommonHelper.CompanyID, content instanceof String ? (String) content : gson.toJson(content), 50, new Date(), null, type, false);
		// addToQueue stores the item, which lets a later processItem mark it processed in the
		// database.
		queue.addToQueue(item);
		return item;
	}

	private BCardInfo card(String chip) {
		BCardInfo card = new BCardInfo();
		card.setBCardChip(chip);
		card.setEventID("E1");
		card.setActivationCode("DEMO1");
		card.setScanID(UUID.randomUUID());
		card.setScanDate(new Date());
		return card;
	}

	/**
	 * A bLive scan also names the tag's company and event and has lead type 1; a plain scan has
	 * type 0.
	 */
	private String scan(BCardInfo card, boolean bLive) {
		card.setBLiveTag(bLive);
		if (bLive) {
			card.setbLiveTagCompanyID("C100");
			card.setbLiveTagEventID("E1");
		}
		ScanInfo scanInfo = new ScanInfo();
		scanInfo.setBCard(card);
		scanInfo.setEvent(event);
		scanInfo.setDeviceName("Stand 7");
		scanInfo.setLeadType(bLive ? 1 : 0);
		return gson.toJson(scanInfo);
	}

	/**
	 * Stored so the badge, Experient and FIRA items find a local lead to fill; the badge lead uses
	 * the badge's scan id as its id.
	 */
	private LeadInfo localLead(String chip, UUID id, Date scanDate) throws Exception {
		LeadInfo lead = new LeadInfo();
		lead.setID(id);
		lead.setBCardChip(chip);
		lead.setEvent(event);
		lead.setScanDate(scanDate);
		db.getLeadInfoDao().create(lead);
		return lead;
	}

	/**
	 * Matches a received lead by chip and, when firstname is given, also requires that Firstname
	 * field.
	 */
	private boolean hasLead(String chip, String firstname) {
		for (ReplacementServer.Received lead : server.getLeads())
			if (chip.equals(lead.json().get("BCardChip").getAsString())
					&& (firstname == null || (lead.json().has("Firstname") && firstname.equals(lead.json().get("Firstname").getAsString()))))
				return true;
		return false;
	}

	@Test
	public void everyItemTypeReachesTheServer() throws Exception {
		// The files the photo answer and the card photo refer to by name; the bytes begin like a
		// JPEG.
		File photos = new File(Environment.getExternalStorageDirectory(), "BCardReader");
		FileUtils.writeByteArrayToFile(new File(photos, "card.jpg"), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 });
		FileUtils.writeByteArrayToFile(new File(photos, "answer.jpg"), new byte[] { (byte) 0xFF, (byte) 0xD8, 3, 4 });
		Date scanDate = new Date(1700000000000L);
		UUID badgeScan = UUID.randomUUID();
		localLead("B1002", UUID.randomUUID(), scanDate);
		localLead("B1003", UUID.randomUUID(), scanDate);
		LeadInfo badgeLead = localLead("B1001", badgeScan, scanDate);

		QuestionnaireAnswers answers = new QuestionnaireAnswers();
		answers.setID(UUID.randomUUID());
		answers.setQuestionnaireID(QUESTIONNAIRE);
		Answer comment = new Answer();
		comment.setQuestionID(COMMENTS_QUESTION);
		comment.setTextValue("Call back on Monday");
		answers.setAnswers(new QuestionnaireAnswer[] { comment });
		answers.setActivationCode("DEMO1");
		answers.setEventID("E1");
		answers.setBCardChip("L1");
		BCardInfo commented = card("L8");
		commented.setComments("Wants a demo");
		PhotoAnswer photoAnswer = new PhotoAnswer(answers.getID(), PHOTO_QUESTION, new Date(), "answer.jpg");
		photoAnswer.setActivationCode("DEMO1");
		BCardInfo photoCard = card("L11");
		photoCard.setPhotoFilename("card.jpg");
		LeadContentInfo contentInfo = new LeadContentInfo();
		contentInfo.setBadgeID("L13");
		contentInfo.setEventID("E1");
		contentInfo.setActivationCode("DEMO1");
		contentInfo.setContentIDs(new UUID[] { UUID.fromString("33333333-0000-4000-8000-000000000001") });
		BadgeInfo badge = new BadgeInfo();
		badge.setBadgeID("B1001");
		badge.setLastNamePart("B");
		badge.setScanID(badgeScan);
		badge.setScanDate(scanDate);
		badge.setEventID("E1");
		badge.setActivationCode("DEMO1");
		badge.setDeviceName("Stand 7");
		ExperientDetailsInfo experient = new ExperientDetailsInfo();
		experient.setActivationCode("EXPACT-E1");
		experient.setBadgeID("B1002");
		experient.setBCardChip("B1002");
		experient.setEventID("E1");
		experient.setScanDate(scanDate);
		FiraDetailsInfo fira = new FiraDetailsInfo("", "B1003", "DEMO1", "E1", scanDate);

		// Types 1 and 7 to 16; the type number decides how processItem sends the content.
		QueueItem[] items = { queued(1, answers), queued(7, scan(card("L7"), false)), queued(8, commented),
				queued(9, photoAnswer), queued(10, event), queued(11, photoCard), queued(12, scan(card("L12"), true)),
				queued(13, contentInfo), queued(14, badge), queued(15, experient), queued(16, fira) };
		for (QueueItem item : items)
			assertTrue("item type " + item.getItemType(), queue.processItem(item, false));
		// Successes keep the interval at the monitor's start value of 5000 ms.
		assertEquals(5000, CommonHelper.queueMonitor.getCheckInterval());

		assertEquals(1, server.getAnswers().size());
		assertTrue(hasLead("L7", null));
		assertEquals("Wants a demo", server.getComments().get(0).json().get("Comments").getAsString());
		assertEquals(1, server.getPhotoAnswers().size());
		// Type 10 queued the event, whose activation names the device Stand 7; the server now
		// holds that name for this reader.
		assertEquals("Stand 7", server.getDeviceName("DEMO1", Harness.READER_SERIAL));
		assertEquals(1, server.getBusinessCardPhotos().size());
		assertTrue(hasLead("L12", null));
		assertEquals(1, server.getContentRequests().size());
		assertEquals(1, server.getLeadRequests().size());
		// The badge look-up (type 14) filled the local lead whose id is the badge's scan id with
		// the server's person for B1001.
		assertEquals("Anna", db.getLeadInfoDao().queryForId(badgeLead.getID()).getFirstName());
		// the Experient and FIRA look-ups fill the local lead with that badge and queue it as a card scan
		assertEquals("Carlos", db.getLeadInfoDao().queryForEq("BCardChip", "B1002").get(0).getFirstName());
		assertEquals("Emma", db.getLeadInfoDao().queryForEq("BCardChip", "B1003").get(0).getFirstName());
		// Sends the card scans those look-ups queued; afterwards db.getQueueItems returns none.
		for (QueueItem item : db.getQueueItems())
			assertTrue(queue.processItem(item, false));
		assertTrue(hasLead("B1002", "Carlos"));
		assertTrue(hasLead("B1003", "Emma"));
		assertEquals(0, db.getQueueItems().size());
	}

	@Test
	public void failuresBackOffAndSuccessResets() throws Exception {
		QueueItem item = queued(7, scan(card("L70"), false));
		String address = PreferenceHelper.getPreferenceStringValue(context, "webServiceAddress");
		// Port 1 on the loopback address, so every request fails to connect.
		PreferenceHelper.editPreference(context, "webServiceAddress", "http://127.0.0.1:1/myfair");
		assertFalse(queue.processItem(item, false));
		// The interval steps from 5000 to 15000, then to 30000 after the second failure, and each
		// step is also saved as lastCheckInterval.
		assertEquals(15000, CommonHelper.queueMonitor.getCheckInterval());
		assertFalse(queue.processItem(item, false));
		assertEquals(30000, CommonHelper.queueMonitor.getCheckInterval());
		assertEquals(30000L, PreferenceManager.getDefaultSharedPreferences(context).getAll().get("lastCheckInterval"));
		// With true as the second argument, a failure leaves the interval as it was.
		assertFalse(queue.processItem(item, true));
		assertEquals(30000, CommonHelper.queueMonitor.getCheckInterval());

		PreferenceHelper.editPreference(context, "webServiceAddress", address);
		assertTrue(queue.processItem(item, false));
		// A success returns the interval to 5000 and stores 0 as lastCheckInterval.
		assertEquals(5000, CommonHelper.queueMonitor.getCheckInterval());
		assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(context).getAll().get("lastCheckInterval"));
		assertTrue(db.getQueueItemDao().queryForId(item.getId()).isProcessed());
		assertTrue(hasLead("L70", null));

		// at the longest step three more failures are allowed; the next one stops monitor and queue
		PreferenceHelper.editPreference(context, "webServiceAddress", "http://127.0.0.1:1/myfair");
		QueueItem failing = queued(7, scan(card("L71"), false));
		// Puts the monitor at the longest step directly instead of failing through every step.
		CommonHelper.queueMonitor.setCheckInterval(3600000);
		for (int i = 0; i < 3; i++)
			queue.processItem(failing, false);
		assertFalse(queue.shouldFinish());
		// The fourth failure at that step sets shouldFinish on both manager and monitor, and the
		// item stays in the database.
		queue.processItem(failing, false);
		assertTrue(queue.shouldFinish());
		assertTrue(CommonHelper.queueMonitor.shouldFinish());
		assertNotNull(db.getQueueItemDao().queryForId(failing.getId()));
	}
}
