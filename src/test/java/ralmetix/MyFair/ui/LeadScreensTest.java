/*
 * Exercises the lead screens through the activities themselves under Robolectric. Badges are built
 * as encrypted NFC intents and delivered to the scan screen or to whichever screen is in front.
 * Each screen the app starts is taken from the shadow's started intents and set up by open.
 * Helpers find stored leads in the app database and received leads on Harness.server, tap views by
 * label, pass activity results back and show dialogs as Android would. The tests cover saving,
 * editing and copying leads, notes, phone contacts, content, FIRA virtual badges, list filters and
 * the sample scan, and DevicesTest reuses these helpers.
 */
package ralmetix.MyFair.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralmetix.MyFair.Harness.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.nfc.BCardRecord;
import ralmetix.AndroidHelper.nfc.XTEA;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.Harness;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.LeadInfo;
import myfairserver.ReplacementServer;

/**
 * The lead screens, reached from the launcher as a user would: a badge tapped on the
 * scan screen opens the contact screen, the leads list opens saved leads.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadScreensTest {

	/**
	 * The key badge and DevicesTest.badgeData use to encrypt BCard text.
	 */
	static final String EVENT_KEY = "EXPO-EVENT-KEY-1";

	@After
	public void tearDown() {
		Harness.finish();
	}

	/**
	 * Every person is on event E1 with company Acme, so only the badge, names and email differ
	 * between tests.
	 */
	static Person person(String badge, String salutation, String first, String last, String email) {
		Person p = new Person();
		p.setiD(badge);
		p.setEventID("E1");
		p.setPrefix(salutation);
		p.setFirstName(first);
		p.setLastName(last);
		p.setCompanyName("Acme");
		p.setEmail(email);
		return p;
	}

	/** The NFC intent of a tapped event badge: its BCard record encrypted with the event's key. */
	static Intent badge(Person p) throws Exception {
		return badge(p, EVENT_KEY);
	}

	static Intent badge(Person p, String eventKey) throws Exception {
		// XTEA returns a string, and ISO8859-1 turns each of its chars into one payload byte.
		byte[] payload = XTEA.Encrypt(BCardRecord.encodeNdefContent(p), eventKey).getBytes("ISO8859-1");
		return tag(new NdefMessage(new NdefRecord(BCardRecord.TNF, BCardRecord.RECORD_TYPE.getBytes(), new byte[0], payload)));
	}

	static Intent tag(NdefMessage message) {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		// The message goes in as a one-element Parcelable array, the form EXTRA_NDEF_MESSAGES
		// takes.
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
		// The mock tag's ID is the bytes of the first four characters of a random UUID, so each
		// tapped badge gets its own tag ID.
		intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(UUID.randomUUID().toString().substring(0, 4).getBytes(), new int[0], new Bundle[0], 0));
		return intent;
	}

	/**
	 * Set by open to the controller of the screen it built, so tests can send new intents to,
	 * recreate or stop the screen opened last.
	 */
	static ActivityController<? extends Activity> lastController;

	/** Starts the activity the given one started next (waiting for it) and checks its class. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		// Started activities may appear only after background work, so this waits instead of
		// failing at once.
		waitFor("a screen started by " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// If the same start was also recorded as a start for result with an equal intent, that
		// entry is consumed too, so a later peek does not see it again. filterEquals compares
		// action, data, type, component and categories but not extras.
		if (shadowOf(from).peekNextStartedActivityForResult() != null && shadowOf(from).peekNextStartedActivityForResult().intent.filterEquals(intent))
			shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The activity is built from the started intent and taken through setup, so it receives
		// the same extras the app put in.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		lastController = controller;
		return controller.get();
	}

	/** Activated on event E1, a badge tapped on the scan screen: its contact screen. */
	static ScreenContactInformation scanBadge(Person p) throws Exception {
		// The scan screen is started on first use within a test, and later calls reuse the running
		// one.
		if (Harness.controller == null)
			Harness.startAtScanScreen("DEMO1");
		Harness.controller.newIntent(badge(p));
		return open(Harness.controller.get(), ScreenContactInformation.class);
	}

	static LeadInfo storedLead(String badge) {
		try {
			// Leads are found by the BCardChip column. The first match is returned, or null while
			// none is stored, so waitFor can keep polling.
			List<LeadInfo> leads = CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().queryForEq("BCardChip", badge);
			return leads.isEmpty() ? null : leads.get(0);
		} catch (Exception e) {
			// Checked database exceptions become AssertionError so the helper can be called inside
			// lambdas.
			throw new AssertionError(e);
		}
	}

	static ReplacementServer.Received serverLead(String badge) {
		ReplacementServer.Received[] found = new ReplacementServer.Received[1];
		// Polls until a lead with this chip has reached the server. The loop keeps overwriting
		// found, so the last matching request wins, which matters after an edit sends the lead
		// again.
		waitFor("lead " + badge + " on the server", () -> {
			for (ReplacementServer.Received r : Harness.server.getLeads())
				if (badge.equals(r.json().get("BCardChip").getAsString()))
					found[0] = r;
			return found[0] != null;
		});
		return found[0];
	}

	/** Hands the finished activity's result to the one that started it. */
	static void returnResult(Activity finished, Activity caller, int requestCode) {
		// The finished activity must already be finishing. Its result code and intent are then
		// delivered to the caller's onActivityResult with the given request code.
		assertTrue(finished.isFinishing());
		shadowOf(caller).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Taps the button (or other text view) showing this label. */
	static void tap(Activity a, String label) {
		assertTrue(label, tap(a.getWindow().getDecorView(), label));
	}

	static boolean tap(View v, String label) {
		// A TextView matches only on its exact text, and buttons match too because Button is a
		// TextView. From a match the search climbs to the first clickable ancestor, since a label
		// may sit inside a clickable layout, and returns what performClick returns.
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			while (!v.isClickable() && v.getParent() instanceof View)
				v = (View) v.getParent();
			return v.performClick();
		}
		// Children are searched depth first in order, so the first match in that order is the one
		// tapped.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), label))
					return true;
		return false;
	}

	static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posted, before the test checks
		// its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The dialog the screen's showDialog(id) shows: Android builds it through
	 * onCreateDialog(int, Bundle), which this screen overrides, while Robolectric's showDialog
	 * asks only onCreateDialog(int), so the test shows it as Android does.
	 */
	static AlertDialog shownDialog(ScreenContactInformation screen, int id) {
		// Passes a null bundle, since the dialog for these IDs is built from the ID alone in the
		// tests that use it.
		AlertDialog dialog = (AlertDialog) screen.onCreateDialog(id, null);
		dialog.show();
		return dialog;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void scannedLeadIsSavedThenOpenedFromTheListEditedAndShownChanged() throws Exception {
		ScreenContactInformation contact = scanBadge(person("B2001", "Dr", "Ann", "Lee", "ann@example.com"));
		// The double space is part of the expected name for a person given no middle name.
		assertEquals("Dr Ann  Lee", text(contact, R.id.txtContactFullname));
		assertEquals("Ann", serverLead("B2001").json().get("Firstname").getAsString());
		contact.onBackPressed();

		Harness.screen().getView().findViewById(R.id.btnScans).performClick();
		ScreenLeadInfoList list = open(Harness.controller.get(), ScreenLeadInfoList.class);
		waitFor("leads listed", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
		shadowOf(list.getListView()).performItemClick(0);
		ScreenContactInformation saved = open(list, ScreenContactInformation.class);
		assertEquals("Acme", text(saved, R.id.txtContactCompany));

		shadowOf(saved).clickMenuItem(R.id.mnu_edit_contact);
		ScreenEditBCard edit = open(saved, ScreenEditBCard.class);
		((EditText) edit.findViewById(R.id.bCardLastName)).setText("Lee-Smith");
		tap(edit, "Save");
		returnResult(edit, saved, ScreenContactInformation.REQUEST_SHOW_EDIT_BCARD);
		assertEquals("Dr Ann  Lee-Smith", text(saved, R.id.txtContactFullname));
		waitFor("edited lead stored", () -> "Lee-Smith".equals(storedLead("B2001").getLastName()));
		waitFor("edited lead on the server", () -> "Lee-Smith".equals(serverLead("B2001").json().get("Lastname").getAsString()));

		saved.onBackPressed();
		// Returning the contact screen's result makes the list reload, so the edited last name
		// shows without reopening it.
		returnResult(saved, list, ScreenLeadInfoList.REQUEST_SHOW_BCARD_INFO);
		assertEquals("Lee-Smith", ((LeadInfo) list.getListAdapter().getItem(0)).getLastName());
	}

	@Test
	public void aLeadCopiedAfterAnEditIsStoredAsANewLead() throws Exception {
		ScreenContactInformation contact = scanBadge(person("B2008", "Ms", "Eva", "Lund", "eva@example.com"));
		// Copying is enabled only after the scan, and the copy is made from the edited lead, so
		// both stored rows and both server requests must carry Globex.
		PreferenceHelper.editPreference(Harness.context(), "enableContactCopy", true);
		waitFor("lead stored", () -> storedLead("B2008") != null);
		shadowOf(contact).clickMenuItem(R.id.mnu_edit_contact);
		ScreenEditBCard edit = open(contact, ScreenEditBCard.class);
		((EditText) edit.findViewById(R.id.bCardCompany)).setText("Globex");
		tap(edit, "Save");
		returnResult(edit, contact, ScreenContactInformation.REQUEST_SHOW_EDIT_BCARD);
		waitFor("edited lead stored", () -> "Globex".equals(storedLead("B2008").getCompany()));

		shadowOf(contact).clickMenuItem(R.id.mnu_copy_contact);
		assertEquals("Contact copied to a new lead.", ShadowToast.getTextOfLatestToast());
		waitFor("copy stored", () -> CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().queryForEq("BCardChip", "B2008").size() == 2);
		for (LeadInfo lead : CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().queryForEq("BCardChip", "B2008"))
			assertEquals("Globex", lead.getCompany());
		waitFor("copy on the server", () -> Harness.server.getLeads().stream().filter(r -> "B2008".equals(r.json().get("BCardChip").getAsString())).count() == 2);
	}

	@Test
	public void notesReachTheServer() throws Exception {
		ScreenContactInformation contact = scanBadge(person("B2002", "Mr", "Tom", "Hall", "tom@example.com"));
		waitFor("lead stored", () -> storedLead("B2002") != null);
		contact.findViewById(R.id.btnAddComment).performClick();
		AlertDialog dialog = shownDialog(contact, ScreenContactInformation.ADD_COMMENT_DIALOG_ID);
		((EditText) dialog.findViewById(R.id.editDialogField)).setText("Wants a demo on Monday");
		confirm(dialog);
		assertEquals("Wants a demo on Monday", text(contact, R.id.txtComments));
		assertEquals("Wants a demo on Monday", storedLead("B2002").getBCardInfo().getComments());
		waitFor("note on the server", () -> {
			// Notes are matched on the server by the lead's ID string, and only the Comments value
			// of that entry is checked.
			for (ReplacementServer.Received r : Harness.server.getComments())
				if (r.key.equals(storedLead("B2002").getID().toString()))
					return "Wants a demo on Monday".equals(r.json().get("Comments").getAsString());
			return false;
		});
	}

	/** The phone's contacts: a raw contact and its data rows, looked up by display name. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Static so the test can read what the app inserted; onCreate clears it, so each provider
		 * setup starts empty.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			rows.clear();
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The returned URI ends with the current row count, which gives each insert a distinct
			// ID.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only the selection args are used: a row matches when args[0] equals its inserted
			// display name. This lets the app's duplicate check find a contact it added earlier.
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME });
			for (ContentValues row : rows)
				if (args[0].equals(row.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)))
					cursor.addRow(new Object[] { args[0] });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void leadIsAddedToPhoneContactsOnce() throws Exception {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		shadowOf(AccountManager.get(Harness.context())).addAccount(new Account("me@example.com", "com.example"));
		Person p = person("B2003", "Ms", "Kim", "Park", "kim@example.com");
		p.setPhone("5550101");
		ScreenContactInformation contact = scanBadge(p);

		shadowOf(contact).clickMenuItem(R.id.mnu_add_contact);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Contact Added", ShadowToast.getTextOfLatestToast());
		// One contact takes seven inserted rows, with the raw contact and its account type first
		// and the phone number third.
		assertEquals(7, PhoneContacts.rows.size());
		assertEquals("com.example", PhoneContacts.rows.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
		assertEquals("5550101", PhoneContacts.rows.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));

		shadowOf(contact).clickMenuItem(R.id.mnu_add_contact);
		// A second add finds the display name and inserts no more rows.
		assertEquals("Contact already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(7, PhoneContacts.rows.size());
	}

	/** Refreshes the content screen from the server and waits for its rows. */
	static ListView refreshContent(ScreenContentListing content) {
		// The refresh reloads the listing from the server, and the wait ends once any row is
		// shown.
		content.findViewById(R.id.imgMenuRefresh).performClick();
		waitFor("content rows", () -> content.getListAdapter() != null && content.getListAdapter().getCount() > 0);
		return content.getListView();
	}

	@Test
	public void contentIsDownloadedAndOpened() throws Exception {
		Harness.startAtScanScreen("DEMO1");
		Harness.screen().getView().findViewById(R.id.imgInputOptions).performClick();
		// The content screen is reached through the popup the input options button shows, by
		// tapping its Content entry.
		assertTrue(tap(shadowOf((android.app.Application) Harness.context()).getLatestPopupWindow().getContentView(), "Content"));
		ScreenContentListing content = open(Harness.controller.get(), ScreenContentListing.class);
		ListView list = refreshContent(content);

		// header "Brochures", "Price list", "Product sheet", header "Links", "Company website"
		assertEquals(5, list.getAdapter().getCount());
		int sheet = 0;
		// The row is found by display name rather than a fixed index because header rows sit among
		// the items.
		while (!"Product sheet".equals(((ralmetix.MyFair.model.ContentInfo) list.getAdapter().getItem(sheet)).getDisplayName()))
			sheet++;
		shadowOf(list).performItemClick(sheet);
		Intent view = shadowOf(content).getNextStartedActivity();
		// The sheet opens with ACTION_VIEW as text/plain, and the file behind the intent's data
		// path must hold the downloaded text.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("Drills and saws for professionals.\nAsk us for a demonstration.\n",
				new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void contentIsSentToTheLead() throws Exception {
		ScreenContactInformation contact = scanBadge(person("B2004", "Ms", "Ida", "Holm", "ida@example.com"));
		contact.findViewById(R.id.btnContent).performClick();
		ScreenContentListing content = open(contact, ScreenContentListing.class);
		ListView list = refreshContent(content);
		// A row tapped on and off leaves the selection; a long press selects again and offers delete.
		View row = list.getAdapter().getView(1, null, list);
		// The row view comes from the adapter so the listener sees a real row. Two taps select and
		// then deselect it, which leaves the delete button hidden.
		list.performItemClick(row, 1, 1);
		list.performItemClick(row, 1, 1);
		assertEquals(View.GONE, content.findViewById(R.id.imgDeleteSelected).getVisibility());
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
		assertEquals(View.VISIBLE, content.findViewById(R.id.imgDeleteSelected).getVisibility());
		// Select all, then send, so every content item goes into one request for the lead.
		content.findViewById(R.id.imgSelectAll).performClick();
		content.findViewById(R.id.imgSendContent).performClick();
		assertEquals("Selected content submitted", ShadowToast.getTextOfLatestToast());
		// Only the first content request is checked: it must carry this lead's ID and list three
		// items.
		waitFor("content request on the server", () -> {
			for (ReplacementServer.Received r : Harness.server.getContentRequests())
				return r.key.equals(storedLead("B2004").getID().toString()) && r.body.getAsJsonArray().size() == 3;
			return false;
		});
	}

	/** A FIRA virtual badge: the card text AES encrypted with the two keys the contact screen reads it with. */
	static Intent firaBadge(Person p) throws Exception {
		// Uses AES in CBC mode with PKCS5 padding, with a 16-byte key and a 16-byte IV taken from
		// the two strings. The ciphertext travels as an application/octet-stream MIME record
		// rather than a BCard record.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY1".getBytes(), "AES"), new IvParameterSpec("PLACEHOLDER_KEY2".getBytes()));
		byte[] payload = cipher.doFinal(BCardRecord.encodeNdefContent(p).getBytes("UTF-8"));
		return tag(new NdefMessage(NdefRecord.createMime("application/octet-stream", payload)));
	}

	@Test
	public void firaBadgeIsLookedUpOnlineOrQueuedOffline() throws Exception {
		ScreenContactInformation contact = scanBadge(person("B2005", "Mr", "Al", "Ray", "al@example.com"));
		// A FIRA badge holding only a chip, sent to the open contact screen, opens another contact
		// screen. The name comes from the server's lookup, and the server lead request carries lt
		// 5.
		lastController.newIntent(firaBadge(person("B1001", null, null, null, null)));
		ScreenContactInformation fira = open(contact, ScreenContactInformation.class);
		assertEquals("Ms Anna  Berger", text(fira, R.id.txtContactFullname));
		assertEquals("5", serverLead("B1001").query.get("lt"));

		// Stopping and clearing the server makes the next lookup fail, so the screen must show
		// what the badge itself carries and queue the request.
		Harness.server.stop();
		Harness.server = null;
		lastController.newIntent(firaBadge(person("B1002", null, "Carlos", null, "carlos.diaz@example.com")));
		ScreenContactInformation offline = open(fira, ScreenContactInformation.class);
		assertEquals("Carlos", text(offline, R.id.txtContactFullname).trim());
		waitFor("FIRA request queued", () -> {
			// Queue items of type 16 hold the FIRA request, and only the first such item is
			// checked for the badge code and email in its JSON.
			for (QueueItem item : CommonHelper.getDBManager(Harness.context()).getQueueItems())
				if (item.getItemType() == 16)
					return item.getContent().contains("\"BadgeCode\":\"B1002\"") && item.getContent().contains("carlos.diaz@example.com");
			return false;
		});
	}

	@Test
	public void leadsListFiltersAndShowsLeadsScannedFromIt() throws Exception {
		Harness.startAtScanScreen("DEMO1");
		Harness.screen().getView().findViewById(R.id.btnScans).performClick();
		ScreenLeadInfoList list = open(Harness.controller.get(), ScreenLeadInfoList.class);
		ActivityController<? extends Activity> listController = lastController;
		// With no leads yet, the list shows its empty view.
		waitFor("empty list", () -> list.findViewById(R.id.txtNoItems).getVisibility() == View.VISIBLE);

		// a badge tapped on the list, edited at once: the list shows it with the edited name
		listController.newIntent(badge(person("B2006", "Ms", "Eva", "Long", "eva@example.com")));
		ScreenContactInformation contact = open(list, ScreenContactInformation.class);
		waitFor("lead stored", () -> storedLead("B2006") != null);
		shadowOf(contact).clickMenuItem(R.id.mnu_edit_contact);
		ScreenEditBCard edit = open(contact, ScreenEditBCard.class);
		((EditText) edit.findViewById(R.id.bCardLastName)).setText("Short");
		tap(edit, "Save");
		returnResult(edit, contact, ScreenContactInformation.REQUEST_SHOW_EDIT_BCARD);
		waitFor("edited lead stored", () -> "Short".equals(storedLead("B2006").getLastName()));
		contact.onBackPressed();
		returnResult(contact, list, ScreenLeadInfoList.REQUEST_SHOW_BCARD_INFO);
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Short", ((LeadInfo) list.getListAdapter().getItem(0)).getLastName());

		// a lead read by a BLiveTag reader is listed under BTag only
		ralmetix.MyFair.model.BCardInfo bLive = new ralmetix.MyFair.model.BCardInfo();
		bLive.setBCardChip("B2007");
		bLive.setScanDate(new java.util.Date());
		bLive.setBLiveTag(true);
		// The BLiveTag lead is saved straight through BCardInfoSaveTask, with no screen involved.
		new BCardInfoSaveTask(Harness.context()).execute(bLive);
		waitFor("BTag lead stored", () -> storedLead("B2007") != null);
		// The first list is torn down before the launcher opens a new one, which must load the
		// BTag lead from the database.
		listController.pause().stop().destroy();
		Harness.screen().getView().findViewById(R.id.btnScans).performClick();
		ScreenLeadInfoList all = open(Harness.controller.get(), ScreenLeadInfoList.class);
		waitFor("leads listed", () -> all.getListAdapter() != null);
		assertEquals("B2006", ((LeadInfo) all.getListAdapter().getItem(0)).getBCardChip());
		// The default filter shows only the badge-scanned lead; the BTag radio shows only B2007,
		// and All shows both with the header count.
		assertEquals(1, all.getListAdapter().getCount());
		all.findViewById(R.id.radioByBTag).performClick();
		// Idling lets the reload posted by the radio click finish before the counts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, all.getListAdapter().getCount());
		assertEquals("B2007", ((LeadInfo) all.getListAdapter().getItem(0)).getBCardChip());
		all.findViewById(R.id.radioAll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, all.getListAdapter().getCount());
		assertEquals("Scanned Badges : 2", text(all, R.id.headerText));
	}

	@Test
	public void sampleScanReachesTheMappingServiceAndAFailedOneIsOfferedAgain() throws Exception {
		Harness.startAtScanScreen("DEMO1");
		shadowOf(Harness.controller.get()).clickMenuItem(R.id.menu_sample_scan);
		ScreenSampleScan sample = open(Harness.controller.get(), ScreenSampleScan.class);
		((ViewGroup) sample.findViewById(R.id.qrLayout)).getChildAt(0).performClick();
		// The first child of the QR layout starts the external scanner action. Its result is fed
		// back as SCAN_RESULT with the screen's request code.
		assertEquals("ralmetix.scanner.android.SCAN", shadowOf(sample).getNextStartedActivity().getAction());
		shadowOf(sample).callOnActivityResult(ScreenSampleScan.REQUEST_OPEN_CAMERA_SCANNER, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "B3001|Eve|Stone"));
		assertEquals("B3001|Eve|Stone", text(sample, R.id.txtSampleReadPrompt));

		// With the server stopped, the send fails and the prompt reports the network problem.
		Harness.server.stop();
		sample.findViewById(R.id.btnSendScan).performClick();
		waitFor("send failed", () -> text(sample, R.id.txtSampleReadPrompt).startsWith("Network unavailable"));

		// the next time the screen opens it offers the stored scan again
		Harness.startServer();
		// A fresh screen built without an intent must offer the kept scan. Sending it reaches the
		// server with event E1.
		ScreenSampleScan again = Robolectric.buildActivity(ScreenSampleScan.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnSendScan).getVisibility());
		again.findViewById(R.id.btnSendScan).performClick();
		waitFor("sample scan on the server", () -> Harness.server.getSampleScans().size() == 1);
		assertEquals("B3001|Eve|Stone", new String(Harness.server.getSampleScans().get(0).bytes, StandardCharsets.UTF_8));
		assertEquals("E1", Harness.server.getSampleScans().get(0).eventID);
	}
}
