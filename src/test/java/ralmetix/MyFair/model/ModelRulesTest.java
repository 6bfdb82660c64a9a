package ralmetix.MyFair.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.db.MyFairDBManager;
import ralmetix.MyFair.webservice.GsonUtils;

/**
 * The rules the lead and questionnaire jobs rest on: the badge text a tag yields, a lead keeping
 * its card in the database, the card and lead crossing screens (parcel) and the upload queue
 * (JSON), and answers coming back as the subclass they were saved as.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private static final char E = 0x1E, F = 0x1F;

	/** What a decrypted "bcard.net:bcard" badge reads: chip, event, then the fields BCardRecord writes. */
	private static final String BADGE = "B-1001" + E + "EV1" + F + "Dr" + F + "Ann" + F + "Lee" + F + "Marie" + F
			+ "Jr" + F + "CTO" + F + "Acme" + F + "R&D" + F + "Main St 1" + F + "Floor 2" + F + "" + F + "Athens" + F
			+ "Attica" + F + "10431" + F + "Greece" + F + "+30" + F + "2100000000" + F + "6900000000" + F + "2100000001"
			+ F + "ann@acme.test" + F + "www.acme.test" + F + "PUB" + F + "PRIV" + F + "a1" + F + "a2" + F + "a3" + F
			+ "a4" + F + "a5" + F;

	@After
	public void tearDown() {
		CommonHelper.setSelectedEvent(null);
	}

	@Test
	public void badgeTextFillsTheCard() throws Exception {
		BCardInfo card = new BCardInfo();
		card.Parse(BADGE);
		assertEquals("B-1001", card.getBCardChip());
		assertEquals("EV1", card.getEventID());
		assertEquals("Dr Ann Marie Lee Jr", card.getSalutation() + " " + card.getFirstname() + " "
				+ card.getMiddlename() + " " + card.getLastname() + " " + card.getSuffix());
		assertEquals("CTO|Acme|R&D", card.getTitle() + "|" + card.getCompany() + "|" + card.getDivision());
		assertEquals("Main St 1|Floor 2||Athens|Attica|10431|Greece", card.getAddress1() + "|" + card.getAddress2()
				+ "|" + card.getAddress3() + "|" + card.getCity() + "|" + card.getState() + "|" + card.getZip() + "|"
				+ card.getCountry());
		assertEquals("+30|2100000000|6900000000|2100000001", card.getTelCountryCode() + "|" + card.getPhone1() + "|"
				+ card.getPhone2() + "|" + card.getFax());
		assertEquals("ann@acme.test|www.acme.test|PUB", card.getEmail() + "|" + card.getURL() + "|" + card.getPubCodes());
		assertEquals("a5", card.getEncodeAux5());

		// A badge written without an event carries the chip alone; the event stays empty for
		// the screens to fill with the selected one.
		BCardInfo chipOnly = new BCardInfo();
		chipOnly.Parse("B-2002" + F + "Mr" + F + "Bob");
		assertEquals("B-2002", chipOnly.getBCardChip());
		assertEquals("", chipOnly.getEventID());
		assertEquals("Bob", chipOnly.getFirstname());
	}

	@Test
	public void leadKeepsItsCardInTheDatabase() throws Exception {
		MyFairDBManager db = CommonHelper.getDBManager(RuntimeEnvironment.getApplication());
		EventInfo event = new EventInfo();
		event.setEventID("EV1");
		db.getEventInfoDao().create(event);
		CommonHelper.setSelectedEvent(event);

		BCardInfo card = scannedCard();
		LeadInfo lead = new LeadInfo();
		lead.setID(card.getScanID());
		lead.setScanDate(card.getScanDate());
		lead.setEvent(event);
		lead.setBCardInfo(card);
		db.getLeadInfoDao().create(lead);

		// A photo lead still waiting for transcription.
		LeadInfo photo = new LeadInfo();
		photo.setID(UUID.randomUUID());
		photo.setScanDate(new Date(card.getScanDate().getTime() + 60000));
		photo.setEvent(event);
		photo.setPhotoFilename("card.jpg");
		db.getLeadInfoDao().create(photo);

		// The leads list's query (newest first), then the contact screen's look-up by scan ID.
		List<LeadInfo> listed = db.getLeadInfoDao().queryBuilder().orderBy("scanDate", false).where()
				.eq("EventID", "EV1").query();
		assertEquals(2, listed.size());
		assertEquals(card.getScanID(), listed.get(1).getID());
		Gson gson = GsonUtils.createGson();
		assertEquals(gson.toJson(card), gson.toJson(listed.get(1).getBCardInfo()));
		assertEquals("met at the booth",
				db.getLeadInfoDao().queryForId(card.getScanID()).getBCardInfo().getComments());
		assertEquals(1, db.getUnprocessedBusinessCards());
	}

	@Test
	public void cardAndLeadCrossScreensAndTheQueue() {
		BCardInfo card = scannedCard();
		Gson gson = GsonUtils.createGson();
		String json = gson.toJson(card);
		assertEquals(json, gson.toJson(parcelled(card, BCardInfo.CREATOR)));

		LeadInfo lead = new LeadInfo();
		lead.setID(card.getScanID());
		lead.setScanDate(card.getScanDate());
		lead.setLeadType(1);
		lead.setBCardInfo(card);
		LeadInfo back = parcelled(lead, LeadInfo.CREATOR);
		assertEquals(1, back.getLeadType());
		assertEquals(json, gson.toJson(back.getBCardInfo()));

		// The queue keeps a scan as JSON; the sender reads the card back from it.
		ScanInfo scan = new ScanInfo();
		scan.setBCard(card);
		scan.setTagDetails(new TagInfo("MifareClassic", "1K"));
		ScanInfo queued = gson.fromJson(gson.toJson(scan), ScanInfo.class);
		assertEquals(json, gson.toJson(queued.getBCard()));
		assertEquals(queueRead(card), queueRead(queued.getBCard()));
		assertEquals("1K", queued.getTagDetails().getTagModel());
	}

	@Test
	public void answersComeBackAsTheirSubclass() {
		Gson gson = GsonUtils.createGson();
		Answer answer = new Answer();
		answer.setTextValue("yes");
		SectionAnswer sectionAnswer = new SectionAnswer();
		sectionAnswer.setSectionID(UUID.randomUUID());
		// Stored one by one as JSON and read back as the base type (ScreenContactInformation).
		assertTrue(gson.fromJson(gson.toJson(answer), QuestionnaireAnswer.class) instanceof Answer);
		QuestionnaireAnswer section = gson.fromJson(gson.toJson(sectionAnswer), QuestionnaireAnswer.class);
		assertEquals(sectionAnswer.getSectionID(), ((SectionAnswer) section).getSectionID());

		// A sent answer set as the server returns it, then parcelled to the log details.
		String q = "{\"ID\":\"" + UUID.randomUUID() + "\",\"Text\":\"Photo\",\"QuestionType\":40}";
		AnswerSetItem[] items = gson.fromJson("[{\"Type\":0,\"Question\":" + q + ",\"TextValue\":\"x\"},"
				+ "{\"Type\":1,\"Questions\":[" + q + "]}]", AnswerSetItem[].class);
		assertEquals(40, ((AnswerSetAnswer) items[0]).getQuestion().getQuestionType());
		AnswerSetSectionAnswer sent = parcelled((AnswerSetSectionAnswer) items[1], AnswerSetSectionAnswer.CREATOR);
		assertEquals(40, sent.getQuestions()[0].getQuestionType());

		// A section item crosses to the section screens with its questions and items.
		Section grid = (Section) gson.fromJson("{\"Type\":1,\"Title\":\"Grid\",\"Questions\":[{\"Type\":0,\"Title\":\"Q\"}],"
				+ "\"Items\":[{\"ID\":\"" + UUID.randomUUID() + "\",\"Text\":\"Row\",\"Alias\":\"r\"}]}", QuestionnaireItem.class);
		Section shown = parcelled(grid, Section.CREATOR);
		assertEquals("Grid|Q|Row|r", shown.getTitle() + "|" + shown.getQuestions()[0].getTitle() + "|"
				+ shown.getItems()[0].getText() + "|" + shown.getItems()[0].getAlias());
	}

	private static BCardInfo scannedCard() {
		BCardInfo card = new BCardInfo();
		try {
			card.Parse(BADGE);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		card.setScanID(UUID.randomUUID());
		card.setScanDate(new Date(1700000000000L));
		card.setTagCode("04A1B2C3");
		card.setCardData(BADGE);
		card.setComments("met at the booth");
		card.setPhotoFilename("photo.jpg");
		card.setActivationCode("ACT-1");
		card.setProcessed(true);
		card.setBLiveTag(true);
		card.setBLiveTagID("0A1B2C3D4E5F");
		card.setbLiveTagCompanyID("C1");
		card.setbLiveTagEventID("EV1");
		return card;
	}

	/** What the queue's sender reads back from a queued card. */
	private static String queueRead(BCardInfo card) {
		return card.getScanID() + "|" + card.getScanDate().getTime() + "|" + card.getEventID() + "|"
				+ card.getActivationCode() + "|" + card.getComments() + "|" + card.getPhotoFilename() + "|"
				+ card.getBLiveTagID() + "|" + card.getbLiveTagCompanyID() + "|" + card.getbLiveTagEventID() + "|"
				+ card.isBLiveTag();
	}

	/** Through a Parcel the way an Intent extra crosses to another screen. */
	private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			value.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
