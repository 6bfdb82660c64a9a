package ralmetix.MyFair.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.BCardRecord;
import ralmetix.AndroidHelper.nfc.XTEA;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.Harness;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.LeadInfo;
import myfairserver.ReplacementServer;

/**
 * The lead screens (issue 11), reached from the launcher as a user would: a badge tapped on the
 * scan screen opens the contact screen, the leads list opens saved leads.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadScreensTest {

	static final String EVENT_KEY = "EXPO-EVENT-KEY-1";

	@After
	public void tearDown() {
		Harness.finish();
	}

	static void waitFor(String what, Callable<Boolean> condition) {
		Harness.waitFor(what, condition);
	}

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
		byte[] payload = XTEA.Encrypt(BCardRecord.encodeNdefContent(p), EVENT_KEY).getBytes("ISO8859-1");
		return tag(new NdefMessage(new NdefRecord(BCardRecord.TNF, BCardRecord.RECORD_TYPE.getBytes(), new byte[0], payload)));
	}

	static Intent tag(NdefMessage message) {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
		intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(UUID.randomUUID().toString().substring(0, 4).getBytes(), new int[0], new Bundle[0], 0));
		return intent;
	}

	/** Starts the activity the given one started last (and checks its class). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
		Intent intent = started != null ? shadowOf(from).getNextStartedActivityForResult().intent : shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Activated on event E1, a badge tapped on the scan screen: its contact screen. */
	static ScreenContactInformation scanBadge(Person p) throws Exception {
		if (Harness.controller == null)
			Harness.startAtScanScreen("DEMO1");
		Harness.controller.newIntent(badge(p));
		return open(Harness.controller.get(), ScreenContactInformation.class);
	}

	static LeadInfo storedLead(String badge) {
		try {
			List<LeadInfo> leads = CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().queryForEq("BCardChip", badge);
			return leads.isEmpty() ? null : leads.get(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static ReplacementServer.Received serverLead(final String badge) {
		final ReplacementServer.Received[] found = new ReplacementServer.Received[1];
		waitFor("lead " + badge + " on the server", new Callable<Boolean>() {
			public Boolean call() {
				for (ReplacementServer.Received r : Harness.server.getLeads())
					if (badge.equals(r.json().get("BCardChip").getAsString()))
						found[0] = r;
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Hands the finished activity's result to the one that started it. */
	static void returnResult(Activity finished, Activity caller, int requestCode) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Taps the button (or other text view) showing this label. */
	static void tap(Activity a, String label) {
		assertTrue(label, tap(a.getWindow().getDecorView(), label));
	}

	static boolean tap(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			while (!v.isClickable() && v.getParent() instanceof View)
				v = (View) v.getParent();
			return v.performClick();
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), label))
					return true;
		return false;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void scannedLeadIsSavedThenOpenedFromTheListEditedAndShownChanged() throws Exception {
		ScreenContactInformation contact = scanBadge(person("B2001", "Dr", "Ann", "Lee", "ann@example.com"));
		assertEquals("Dr Ann  Lee", text(contact, R.id.txtContactFullname));
		assertEquals("Ann", serverLead("B2001").json().get("Firstname").getAsString());
		contact.onBackPressed();

		Harness.screen().getView().findViewById(R.id.btnScans).performClick();
		final ScreenLeadInfoList list = open(Harness.controller.get(), ScreenLeadInfoList.class);
		waitFor("leads listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getListAdapter() != null && list.getListAdapter().getCount() == 1;
			}
		});
		shadowOf(list.getListView()).performItemClick(0);
		ScreenContactInformation saved = open(list, ScreenContactInformation.class);
		assertEquals("Acme", text(saved, R.id.txtContactCompany));

		shadowOf(saved).clickMenuItem(R.id.mnu_edit_contact);
		ScreenEditBCard edit = open(saved, ScreenEditBCard.class);
		((EditText) edit.findViewById(R.id.bCardLastName)).setText("Lee-Smith");
		tap(edit, "Save");
		returnResult(edit, saved, ScreenContactInformation.REQUEST_SHOW_EDIT_BCARD);
		assertEquals("Dr Ann  Lee-Smith", text(saved, R.id.txtContactFullname));
		waitFor("edited lead stored", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Lee-Smith".equals(storedLead("B2001").getLastName());
			}
		});
		waitFor("edited lead on the server", new Callable<Boolean>() {
			public Boolean call() {
				return "Lee-Smith".equals(serverLead("B2001").json().get("Lastname").getAsString());
			}
		});

		saved.onBackPressed();
		returnResult(saved, list, ScreenLeadInfoList.REQUEST_SHOW_BCARD_INFO);
		assertEquals("Lee-Smith", ((LeadInfo) list.getListAdapter().getItem(0)).getLastName());
	}

	@Test
	public void notesReachTheServer() throws Exception {
		final ScreenContactInformation contact = scanBadge(person("B2002", "Mr", "Tom", "Hall", "tom@example.com"));
		waitFor("lead stored", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return storedLead("B2002") != null;
			}
		});
		System.out.println("DBG2 " + contact.findViewById(R.id.btnAddComment).isEnabled() + PreferenceHelper.getPreferenceBooleanValue(contact, "enableScanComments")+ contact.isFinishing());
		contact.findViewById(R.id.btnAddComment).performClick();
		System.out.println("DBG3 " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		contact.addComment(null);
		System.out.println("DBG4 " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DBG " + shadowOf(dialog).getTitle() + " " + dialog.isShowing() + " " + org.robolectric.shadows.ShadowDialog.getShownDialogs()+ org.robolectric.shadows.ShadowDialog.getLatestDialog());
		((EditText) dialog.findViewById(R.id.editDialogField)).setText("Wants a demo on Monday");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Wants a demo on Monday", text(contact, R.id.txtComments));
		assertEquals("Wants a demo on Monday", storedLead("B2002").getBCardInfo().getComments());
		waitFor("note on the server", new Callable<Boolean>() {
			public Boolean call() {
				for (ReplacementServer.Received r : Harness.server.getComments())
					if (r.key.equals(storedLead("B2002").getID().toString()))
						return "Wants a demo on Monday".equals(r.json().get("Comments").getAsString());
				return false;
			}
		});
	}

	/** The phone's contacts: a raw contact and its data rows, looked up by display name. */
	public static class PhoneContacts extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			rows.clear();
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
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
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Contact Added", ShadowToast.getTextOfLatestToast());
		assertEquals(7, PhoneContacts.rows.size());
		assertEquals("com.example", PhoneContacts.rows.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
		assertEquals("5550101", PhoneContacts.rows.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));

		shadowOf(contact).clickMenuItem(R.id.mnu_add_contact);
		assertEquals("Contact already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(7, PhoneContacts.rows.size());
	}

	/** Refreshes the content screen from the server and waits for its rows. */
	static ListView refreshContent(final ScreenContentListing content) {
		content.findViewById(R.id.imgMenuRefresh).performClick();
		waitFor("content rows", new Callable<Boolean>() {
			public Boolean call() {
				return content.getListAdapter() != null && content.getListAdapter().getCount() > 0;
			}
		});
		return content.getListView();
	}

	@Test
	public void contentIsDownloadedAndOpened() throws Exception {
		Harness.startAtScanScreen("DEMO1");
		Harness.screen().getView().findViewById(R.id.imgInputOptions).performClick();
		assertTrue(tap(shadowOf((android.app.Application) Harness.context()).getLatestPopupWindow().getContentView(), "Content"));
		ScreenContentListing content = open(Harness.controller.get(), ScreenContentListing.class);
		ListView list = refreshContent(content);

		// header "Brochures", "Price list", "Product sheet", header "Links", "Company website"
		assertEquals(5, list.getAdapter().getCount());
		int sheet = 0;
		while (!"Product sheet".equals(((ralmetix.MyFair.model.ContentInfo) list.getAdapter().getItem(sheet)).getDisplayName()))
			sheet++;
		shadowOf(list).performItemClick(sheet);
		Intent view = shadowOf(content).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("Drills and saws for professionals.\nAsk us for a demonstration.\n",
				new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void contentIsSentToTheLead() throws Exception {
		final ScreenContactInformation contact = scanBadge(person("B2004", "Ms", "Ida", "Holm", "ida@example.com"));
		contact.findViewById(R.id.btnContent).performClick();
		ScreenContentListing content = open(contact, ScreenContentListing.class);
		refreshContent(content);
		content.findViewById(R.id.imgSelectAll).performClick();
		content.findViewById(R.id.imgSendContent).performClick();
		assertEquals("Selected content submitted", ShadowToast.getTextOfLatestToast());
		waitFor("content request on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (ReplacementServer.Received r : Harness.server.getContentRequests())
					return r.key.equals(storedLead("B2004").getID().toString()) && r.body.getAsJsonArray().size() == 3;
				return false;
			}
		});
	}
}
