/*
 * Checks that each input of the scan screen turns into data on the replacement server or in the
 * local lead table: NFC badge intents, QR scanner results, the manual form, card photos, badge-ID
 * requests, and device status. Each test starts the app at the scan screen of the event activated
 * with DEMO1 and then feeds input the way Android would. The test then polls the server through
 * Harness.waitFor, because saving and upload finish later than the call that started them.
 * Preferences are set before the start when the screens read them at launch, and Harness.finish
 * tears everything down after each test.
 */
package ralmetix.MyFair.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import myfairserver.ReplacementServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.VCardRecord;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.Harness;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.LeadInfo;

/**
 * The scan screen's inputs becoming leads that reach the replacement server: NFC badges
 * handed in as NFC intents, QR codes through the scanner's result, manual entry, card photos,
 * badge-ID requests, and the device status logger.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Tag UID put into every NFC intent here; the TagCode assertions below expect these four bytes
	 * written as the string 04112233.
	 */
	private static final byte[] TAG_UID = { 0x04, 0x11, 0x22, 0x33 };

	@After
	public void tearDown() {
		Harness.finish();
	}

	/**
	 * The scan screen's host activity, taken from the shared controller that
	 * Harness.startAtScanScreen set up.
	 */
	private static ScreenMainActivity main() {
		return Harness.controller.get();
	}

	/** What the phone hands the foreground activity when a tag with these records is held to it. */
	private static void holdTag(NdefRecord record) {
		// The intent is delivered through newIntent, so it reaches the already running activity as
		// a new intent rather than starting a new one.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_ID, TAG_UID);
		// A mock tag with a single technology entry and empty extras, so the activity finds a Tag
		// object next to the NDEF messages.
		intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(TAG_UID, new int[] { 1 }, new Bundle[] { new Bundle() }, 0L));
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(new NdefRecord[] { record }) });
		Harness.controller.newIntent(intent);
	}

	/** Taps the input options icon and the popup item with this title. */
	private static void chooseInput(String title) {
		// The popup's rows are found by their tv_title text, not by position, so reordering the
		// options does not break the tests.
		Harness.screen().getView().findViewById(R.id.imgInputOptions).performClick();
		// The popup is taken from the application shadow, which tracks the latest popup window
		// shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View item = tracks.getChildAt(i);
			// contentEquals compares with the CharSequence from getText without converting it
			// first.
			if (title.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) {
				item.performClick();
				return;
			}
		}
		// Reached only when no row carries the title, so a renamed option fails with its name in
		// the message.
		throw new AssertionError("no input option " + title);
	}

	/**
	 * Polls the server's received leads until one has this Firstname, and returns it; if several
	 * match, the last one in the list wins.
	 */
	private static ReplacementServer.Received waitForLead(final String firstName) {
		// A one-element array lets the anonymous Callable hand its match back, since it can only
		// capture final locals.
		final ReplacementServer.Received[] found = new ReplacementServer.Received[1];
		Harness.waitFor("lead of " + firstName + " on the server", new Callable<Boolean>() {
			public Boolean call() {
				for (ReplacementServer.Received lead : Harness.server.getLeads())
					if (firstName.equals(lead.json().get("Firstname").getAsString()))
						found[0] = lead;
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Sets scanActionMode to 3; tests that call this expect a scanned lead to reach the server
	 * with no form filled in.
	 */
	private static void saveWithoutContactScreen() {
		PreferenceHelper.editPreference(Harness.context(), "scanActionMode", "3");
	}

	@Test
	public void badgeOfAnotherEventIsRefusedAndEmptyTagOnlyWhenAllowed() throws Exception {
		// Must come before the start, so the scan screen sees the mode from its first scan.
		saveWithoutContactScreen();
		Harness.startAtScanScreen("DEMO1");
		Person ivo = LeadScreensTest.person("CHIP-2", null, "Ivo", "Horvat", null);
		ivo.setEventID("E2");
		// The badge carries event E2 while DEMO1 selects E1, so it is refused with a toast and no
		// lead.
		Harness.controller.newIntent(LeadScreensTest.badge(ivo));
		assertEquals("Incompatibility between read badge and current event.", ShadowToast.getTextOfLatestToast());

		Intent emptyTag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		emptyTag.putExtra(NfcAdapter.EXTRA_ID, TAG_UID);
		emptyTag.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(TAG_UID, new int[] { 1 }, new Bundle[] { new Bundle() }, 0L));
		// A tag intent with no NDEF messages; at first it only gives the empty-tag toast.
		Harness.controller.newIntent(emptyTag);
		assertEquals("Empty tag read", ShadowToast.getTextOfLatestToast());

		// With allowEmptyTagScan set, the same intent is accepted and saved as an anonymous lead.
		PreferenceHelper.editPreference(Harness.context(), "allowEmptyTagScan", true);
		Harness.controller.newIntent(emptyTag);
		assertEquals("Badge read successfully", ShadowToast.getTextOfLatestToast());
		Harness.waitFor("anonymous lead on the server", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.server.getLeads().size() == 1 && "E1".equals(Harness.server.getLeads().get(0).eventID);
			}
		});
		assertEquals("04112233", Harness.server.getLeads().get(0).json().get("TagCode").getAsString());
		// The anonymous lead's BCardChip is a generated value, checked only by its length of 36
		// characters.
		assertEquals(36, Harness.server.getLeads().get(0).json().get("BCardChip").getAsString().length());
	}

	@Test
	public void nfcVCardSavedAtOnceBecomesLead() throws Exception {
		saveWithoutContactScreen();
		Harness.startAtScanScreen("DEMO1");
		// The vCard payload is built by the app's own VCardRecord for event E1, so the scan
		// matches the selected event and is not refused as in the test above.
		holdTag(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, VCardRecord.REC_TYPE.getBytes(), new byte[0],
				new VCardRecord(LeadScreensTest.person("VC-7", null, "Pavel", "Dvorak", "pavel@acme.example.com"), "E1").getPayload()));

		ReplacementServer.Received lead = waitForLead("Pavel");
		assertEquals("VC-7", lead.json().get("BCardChip").getAsString());
		assertEquals("04112233", lead.json().get("TagCode").getAsString());
		// Exactly one local row, so the lead was stored once, not once per save path.
		assertEquals(1, CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().queryForEq("BCardChip", "VC-7").size());
	}

	@Test
	public void qrBadgeThroughScannerResultIsSplitByTheEventMapping() {
		saveWithoutContactScreen();
		Harness.startAtScanScreen("DEMO1");
		// The mapping for E1 must be on disk before the scan, because it tells how the
		// pipe-separated QR text is split into fields.
		shadowOf(main()).clickMenuItem(R.id.menu_force_mapping);
		Harness.waitFor("mapping file", new Callable<Boolean>() {
			public Boolean call() {
				return new File(Environment.getExternalStorageDirectory(), "E1_mapping.ini").exists();
			}
		});

		chooseInput("QR");
		// The QR option starts the scanner for a result; the result is handed back by hand through
		// receiveResult, since Robolectric starts no real scanner.
		ShadowActivity.IntentForResult scanner = shadowOf(main()).getNextStartedActivityForResult();
		assertEquals(ScreenMainActivity.SCANNER_ACTION, scanner.intent.getAction());
		shadowOf(main()).receiveResult(scanner.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "B2001|Lena|Kraus|Kraus KG|lena@kraus.example.com"));

		ReplacementServer.Received lead = waitForLead("Lena");
		assertEquals("B2001", lead.json().get("BCardChip").getAsString());
		assertEquals("Kraus KG", lead.json().get("Company").getAsString());
		assertEquals("lena@kraus.example.com", lead.json().get("Email").getAsString());
	}

	@Test
	public void manualEntryBecomesLead() {
		saveWithoutContactScreen();
		Harness.startAtScanScreen("DEMO1");
		chooseInput("Manual");
		ShadowActivity.IntentForResult form = shadowOf(main()).getNextStartedActivityForResult();
		// The form activity is built from the very intent the scan screen started, so it sees the
		// same extras.
		ScreenEditBCard edit = Robolectric.buildActivity(ScreenEditBCard.class, form.intent).setup().get();
		((EditText) edit.findViewById(R.id.bCardFirstName)).setText("Marta");
		((EditText) edit.findViewById(R.id.bCardLastName)).setText("Silva");
		((EditText) edit.findViewById(R.id.bCardCompany)).setText("Silva Lda");
		// saveContact is a click handler and gets null as its view; its result code and intent are
		// then passed to the scan screen like a returning activity.
		edit.saveContact(null);
		shadowOf(main()).receiveResult(form.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		ReplacementServer.Received lead = waitForLead("Marta");
		assertEquals("Silva Lda", lead.json().get("Company").getAsString());
		assertEquals("E1", lead.eventID);
	}

	@Test
	public void businessCardPhotoIsQueuedAndUploaded() throws Exception {
		// Unlike the other scan tests, scanActionMode is left unset here, and a contact screen is
		// expected after the photo.
		Harness.startAtScanScreen("DEMO1");
		chooseInput("Business Card");
		ShadowActivity.IntentForResult camera = shadowOf(main()).getNextStartedActivityForResult();
		assertEquals("ralmetix.AndroidHelper.FrontCameraPreview", camera.intent.getComponent().getClassName());
		File photo = new File(Environment.getExternalStorageDirectory(), "BCardReader/card-1.jpg");
		photo.getParentFile().mkdirs();
		// The photo must exist under BCardReader before the camera result names it, since the app
		// reads it by file name.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		shadowOf(main()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("fileName", "card-1.jpg"));

		Intent contact = shadowOf(main()).getNextStartedActivity();
		assertTrue(contact.getBooleanExtra("EXTRA_PHOTO_ONLY", false));
		Harness.waitFor("photo on the server", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.server.getBusinessCardPhotos().size() == 1;
			}
		});
		// Five bytes on the server, the same as written, so the file is uploaded without change.
		assertEquals(5, Harness.server.getBusinessCardPhotos().get(0).bytes.length);
	}

	@Test
	public void badgeIdRequestOnlineAndOffline() throws Exception {
		Harness.startAtScanScreen("DEMO1");
		chooseInput("Badge ID");
		Intent request = shadowOf(main()).getNextStartedActivity();
		// Badge ID starts a plain activity, not one for a result, so the request screen is built
		// directly from this intent.
		assertEquals(ScreenBadgeIdInput.class.getName(), request.getComponent().getClassName());

		// online: the server answers with the person behind the badge
		ScreenBadgeIdInput online = Robolectric.buildActivity(ScreenBadgeIdInput.class, request).setup().get();
		((EditText) online.findViewById(R.id.editBadgeID)).setText("B1001");
		((EditText) online.findViewById(R.id.editBadgeIdVerify)).setText("B1001");
		((EditText) online.findViewById(R.id.editSurnameChar)).setText("B");
		// The badge ID is typed twice, once in the verify field, plus a surname letter; the
		// server's answer is saved as a lead.
		online.sendRequest(null);
		Harness.waitFor("badge lead saved", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().queryForEq("BCardChip", "B1001").size() == 1;
			}
		});
		LeadInfo saved = CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().queryForEq("BCardChip", "B1001").get(0);
		assertEquals("Anna", saved.getFirstName());
		assertEquals("Berger Tools GmbH", saved.getBCardInfo().getCompany());
		// Nothing is left unprocessed, because the online look-up completed the lead at once.
		assertEquals(0, CommonHelper.getDBManager(Harness.context()).getUnprocessedBusinessCards());

		// offline: the look-up fails, the names typed are queued and sent once the server is back
		String serverAddress = Harness.server.getBaseUrl();
		// Points the app at a local address where the look-up fails, which brings up the name
		// inputs.
		PreferenceHelper.editPreference(Harness.context(), "webServiceAddress", "http://127.0.0.1:9/myfair");
		final ScreenBadgeIdInput offline = Robolectric.buildActivity(ScreenBadgeIdInput.class, request).setup().get();
		((EditText) offline.findViewById(R.id.editBadgeID)).setText("B1002");
		((EditText) offline.findViewById(R.id.editBadgeIdVerify)).setText("B1002");
		((EditText) offline.findViewById(R.id.editSurnameChar)).setText("D");
		offline.sendRequest(null);
		Harness.waitFor("name inputs", new Callable<Boolean>() {
			public Boolean call() {
				return offline.findViewById(R.id.nameInputs).getVisibility() == View.VISIBLE;
			}
		});
		// The real address is restored before queueing, so the queued request can reach the
		// server.
		PreferenceHelper.editPreference(Harness.context(), "webServiceAddress", serverAddress);
		((EditText) offline.findViewById(R.id.editFirstName)).setText("Carlos");
		((EditText) offline.findViewById(R.id.editLastName)).setText("Diaz");
		offline.submitToQueue(null);
		Harness.waitFor("queued badge request on the server", new Callable<Boolean>() {
			public Boolean call() {
				List<ReplacementServer.Received> requests = Harness.server.getLeadRequests();
				// Two requests: the first from the online look-up, the second the queued one with
				// the typed names.
				return requests.size() == 2 && "Carlos".equals(requests.get(1).json().get("FirstName").getAsString());
			}
		});
		assertEquals("B1002", Harness.server.getLeadRequests().get(1).json().get("BadgeID").getAsString());
	}

	@Test
	public void deviceStatusAndTrafficReachServerWhenEnabled() {
		// Set before the start, so the status logger is on when the scan screen comes up.
		PreferenceHelper.editPreference(Harness.context(), "sendDeviceInfo", true);
		Harness.startAtScanScreen("DEMO1");
		Harness.waitFor("device status and traffic", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.server.getDeviceStatuses().size() > 0 && Harness.server.getTrafficRecords().size() > 0;
			}
		});
		assertNotNull(Harness.server.getDeviceStatuses().get(0).json());
		// The status is filed on the server under the reader serial the harness gives the device.
		assertEquals(Harness.READER_SERIAL, Harness.server.getDeviceStatuses().get(0).key);
	}
}
