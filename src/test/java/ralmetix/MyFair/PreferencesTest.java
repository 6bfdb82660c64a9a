/*
 * Drives the settings activity Preferences as a user would. The scan screen's configuration menu
 * asks for a password, and openSettings builds the activity that click started, or returns null if
 * none was. setUp activates DEMO1 through Harness, which leaves the app on the scan screen, and
 * sets the admin password to 1234. setAdvancedPassword stores a second password through the
 * settings list; opening with that password enables the advanced section and shows clearQueueAll.
 * The tests then check the clearing of queue, cache and app data, the release of the activation at
 * the server, the sync-date reset and the resubmission of backed-up leads.
 */
package ralmetix.MyFair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.db.MyFairDBManager;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.ui.ScreenLogin;
import ralmetix.MyFair.ui.ScreenMainActivity;

/**
 * The settings screen, opened from the scan screen's menu behind the admin password,
 * with each of its jobs against the replacement server (activation DEMO1 of server-data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * The running app's database from CommonHelper, used to seed queue items and to check what the
	 * settings jobs removed.
	 */
	private MyFairDBManager db;

	@Before
	public void setUp() {
		Harness.startAtScanScreen("DEMO1");
		db = CommonHelper.getDBManager(Harness.context());
		// Set after activation, so the prompt accepts 1234 and refuses 0000 in the first test.
		PreferenceHelper.editPreference(Harness.context(), "admin", "1234");
	}

	@After
	public void tearDown() {
		Harness.finish();
	}

	/** Menu, password prompt, OK: the settings activity started, or null when none was. */
	private Preferences openSettings(String password) {
		ScreenMainActivity host = Harness.controller.get();
		// Robolectric clicks the menu item; the password prompt is then the latest alert dialog it
		// recorded.
		shadowOf(host).clickMenuItem(R.id.menu_configuration);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.txtDialogPassword)).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the OK click posted before looking for a started activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(host).getNextStartedActivity();
		// Robolectric only records the intent, so the activity is built from it here; no intent
		// means the password was refused.
		return started == null ? null : Robolectric.buildActivity(Preferences.class, started).setup().get();
	}

	/** Settings opened with the admin password, the advanced password typed into its row and saved. */
	private void setAdvancedPassword(String password) {
		Preferences settings = openSettings("1234");
		ListView rows = settings.getListView();
		// Finds the row whose adapter item is the advancedPassword preference and clicks it, which
		// opens that preference's edit dialog.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i) == settings.findPreference("advancedPassword"))
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Preferences settings, String key) {
		Preference preference = settings.findPreference(key);
		// Calls the preference's click listener directly instead of clicking its row, so the key
		// must have a listener set.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private static void waitForToast(final String text) {
		Harness.waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so tests reset ShadowToast before waiting a
				// second time for the same text.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private QueueItem queueItem(boolean processed) {
		// Company C100 with empty JSON content and item type 2; processed marks the item as
		// already sent.
		QueueItem item = new QueueItem("C100", "{}", 50, new Date(), null, 2, processed);
		db.insertQueueItem(item);
		return item;
	}

	@Test
	public void settingsOpenOnlyWithTheAdminPassword() {
		// A wrong password starts no activity and shows PASSWORD_WRONG as a toast.
		assertNull(openSettings("0000"));
		assertEquals(Harness.context().getString(R.string.PASSWORD_WRONG), ShadowToast.getTextOfLatestToast());

		Preferences settings = openSettings("1234");
		// With only the admin password the advanced section is disabled and clearQueueAll is not
		// on the screen.
		assertFalse(settings.findPreference("advancedPreferences").isEnabled());
		assertNull(settings.findPreference("clearQueueAll"));

		setAdvancedPassword("9999");
		// Opening with the advanced password enables the section and shows clearQueueAll.
		settings = openSettings("9999");
		assertTrue(settings.findPreference("advancedPreferences").isEnabled());
		assertNotNull(settings.findPreference("clearQueueAll"));
	}

	@Test
	public void queueAndCacheAreCleared() throws Exception {
		// item type 2 is one the queue never uploads, so it stays pending
		QueueItem pending = queueItem(false), processed = queueItem(true);
		// The cache already holds items after the activation in setUp.
		assertTrue(db.getCacheItemDao().countOf() > 0);
		setAdvancedPassword("9999");
		Preferences settings = openSettings("9999");

		// While a pending item exists, clearCache only shows the pending-submissions refusal and
		// leaves the cache as it is.
		click(settings, "clearCache");
		Dialog refusal = ShadowDialog.getLatestDialog();
		assertTrue(refusal.isShowing());
		assertEquals(Harness.context().getString(R.string.DIALOG_PENDING_SUBMISSIONS_ERROR_PROMPT), shadowOf((AlertDialog) refusal).getMessage());
		refusal.dismiss();
		// clearAppData likewise only shows a dialog, and the cache and events stay.
		click(settings, "clearAppData");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(db.getCacheItemDao().countOf() > 0);
		assertFalse(db.getEventInfoDao().queryForAll().isEmpty());

		// clearQueueProcessed removes the processed item and keeps the pending one.
		click(settings, "clearQueueProcessed");
		waitForToast(Harness.context().getString(R.string.DB_CLEANING_COMPLETE));
		assertNull(db.getQueueItemDao().queryForId(processed.getId()));
		assertNotNull(db.getQueueItemDao().queryForId(pending.getId()));

		// Without this reset, the earlier toast with the same text would end the wait at once.
		ShadowToast.reset();
		click(settings, "clearQueueAll");
		waitForToast(Harness.context().getString(R.string.DB_CLEANING_COMPLETE));
		assertEquals(0, db.getQueueItemDao().countOf());

		ShadowToast.reset();
		click(settings, "clearCache");
		waitForToast(Harness.context().getString(R.string.DB_CLEANING_COMPLETE));
		assertEquals(0, db.getCacheItemDao().countOf());
	}

	@Test
	public void clearAppDataReleasesActivationsAndReturnsToLogin() throws Exception {
		// The activation in setUp registered this reader's serial for DEMO1 at the server.
		assertTrue(Harness.server.getActivatedDevices("DEMO1").contains(Harness.READER_SERIAL));
		Preferences settings = openSettings("1234");

		// With no pending item, clearAppData runs: the server releases the device, and events,
		// activations and the enableScan flag are cleared locally.
		click(settings, "clearAppData");
		waitForToast(Harness.context().getString(R.string.DB_CLEANING_COMPLETE));
		assertTrue(Harness.server.getActivatedDevices("DEMO1").isEmpty());
		assertEquals(0, db.getEventInfoDao().countOf());
		assertEquals(0, db.getActivationInfoDao().countOf());
		assertFalse(PreferenceHelper.getPreferenceBooleanValue(Harness.context(), "enableScan"));

		// Leaving settings starts ScreenMainActivity again. The old host is destroyed and a new
		// one is built from that intent, which shows the login screen because no activation is
		// left.
		settings.onBackPressed();
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(ScreenMainActivity.class.getName(), restart.getComponent().getClassName());
		Harness.controller.pause().stop().destroy();
		Harness.controller = Robolectric.buildActivity(ScreenMainActivity.class, restart).setup();
		assertTrue(Harness.screen() instanceof ScreenLogin);
	}

	@Test
	public void btagDateIsResetAndBackedUpLeadsReachTheServerAgain() throws Exception {
		// A nonzero sync date, so the reset to 0 can be seen.
		PreferenceHelper.editPreference(Harness.context(), "lastSyncDate", 1700000000000L);
		BCardInfo card = new BCardInfo();
		card.setBCardChip("B1003");
		card.setEventID("E1");
		card.setScanID(UUID.randomUUID());
		card.setScanDate(new Date());
		// Backs the card up for event E1; the file dialog below lists this backup as E1.
		CommonHelper.backupLeadScan(Harness.context(), card);
		Preferences settings = openSettings("1234");

		click(settings, "resetBTAGDate");
		assertEquals(0L, PreferenceHelper.getPreferenceLongValue(Harness.context(), "lastSyncDate"));

		// A file in the backup folder that is no backup is listed under its name.
		new File(Environment.getExternalStorageDirectory(), "BCR" + File.separator + "notes.txt").createNewFile();
		// The dialog lists two entries, the E1 backup and notes.txt shown without its extension.
		// Their order is not fixed, so the index of E1 is looked up.
		click(settings, "sendBackupLeads");
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter names = files.getListView().getAdapter();
		assertEquals(2, names.getCount());
		int backup = "E1".equals(names.getItem(0)) ? 0 : 1;
		assertEquals("notes", names.getItem(1 - backup));
		// Checks only the backup and confirms; its leads go to the queue, and the wait polls the
		// server until the queue has sent B1003.
		files.getListView().setItemChecked(backup, true);
		files.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("Leads from backup submitted to queue.");
		Harness.waitFor("backed-up lead at the server", new Callable<Boolean>() {
			public Boolean call() {
				for (myfairserver.ReplacementServer.Received lead : Harness.server.getLeads())
					if ("B1003".equals(lead.json().get("BCardChip").getAsString()))
						return true;
				return false;
			}
		});
	}
}
