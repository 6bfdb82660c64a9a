/*
 * Drives the app's Bluetooth and BLiveTag features end to end under Robolectric, starting from the
 * scan screen through Harness and the LeadScreensTest helpers. Private sockets are reached by
 * reflection: printer output is read from a socket's output sink, and reader frames built by
 * DeviceProtocolTest are pushed into a socket's input feeder. Reader scans and service-app scans
 * must end as stored leads and as leads on Harness.server, and a card the app cannot read goes to
 * the sample scan screen instead. ServiceScans plays the service app's content provider from a
 * static row list, which the sync test fills before setting the provider up.
 */
package ralmetix.MyFair.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralmetix.MyFair.Harness.waitFor;
import static ralmetix.MyFair.ui.LeadScreensTest.lastController;
import static ralmetix.MyFair.ui.LeadScreensTest.open;
import static ralmetix.MyFair.ui.LeadScreensTest.person;
import static ralmetix.MyFair.ui.LeadScreensTest.scanBadge;
import static ralmetix.MyFair.ui.LeadScreensTest.serverLead;
import static ralmetix.MyFair.ui.LeadScreensTest.storedLead;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.BCardRecord;
import ralmetix.AndroidHelper.nfc.XTEA;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.Harness;
import ralmetix.MyFair.R;
import ralmetix.MyFair.comm.DeviceProtocolTest;
import ralmetix.MyFair.services.BCardContract;

/**
 * The device jobs from the launcher: printing on a Bluetooth printer, a BLiveTag reader
 * found and connected, and the BLiveTag service app's scans. Robolectric's Bluetooth shadows stand
 * in for the devices: the test reads what the app wrote to a socket and feeds what a device sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	@After
	public void tearDown() {
		Harness.finish();
	}

	/**
	 * Reads a private BluetoothSocket field by name. getDeclaredField sees only fields declared on
	 * the object's own runtime class, so a renamed field, or one moved to a superclass, makes this
	 * throw NoSuchFieldException.
	 */
	static BluetoothSocket socket(Object owner, String field) throws Exception {
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (BluetoothSocket) f.get(owner);
	}

	/** The text written to the socket until it ends with the given tail. */
	static String written(BluetoothSocket socket, String tail) throws Exception {
		// Polls the shadow socket's sink one byte at a time, taking each byte as one char, until
		// the text ends with tail or ten seconds pass. On timeout it returns what arrived so the
		// caller's assertion shows it, and a tail that appears early in the output cuts the read
		// short.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		StringBuilder text = new StringBuilder();
		long end = System.currentTimeMillis() + 10000;
		while (!text.toString().endsWith(tail) && System.currentTimeMillis() < end) {
			if (sink.available() > 0)
				text.append((char) sink.read());
			else
				Thread.sleep(20);
		}
		return text.toString();
	}

	/** A badge's NDEF message as a BLiveTag reader or the service app holds it. */
	static byte[] badgeData(String badge, String first, String last) throws Exception {
		Person p = person(badge, null, first, last, null);
		// Uses the same encoding as LeadScreensTest.badge: the BCard text is encrypted with the
		// event key, each char becomes one byte through ISO8859-1, and the result is wrapped as a
		// single BCard NDEF record. The raw message bytes are returned so they can sit inside a
		// reader record or a service row.
		byte[] payload = XTEA.Encrypt(BCardRecord.encodeNdefContent(p), LeadScreensTest.EVENT_KEY).getBytes("ISO8859-1");
		return new NdefMessage(new NdefRecord(BCardRecord.TNF, BCardRecord.RECORD_TYPE.getBytes(), new byte[0], payload)).toByteArray();
	}

	@Test
	public void leadIsPrintedOnThePrinterAtTheSetAddress() throws Exception {
		// The address preference is stored without colons, while the connected printer reports the
		// same bytes with colons.
		PreferenceHelper.editPreference(Harness.context(), "printerAddress", "0011223344AA");
		ScreenContactInformation contact = scanBadge(person("B4001", "Dr", "Ann", "Lee", "ann@example.com"));
		shadowOf(contact).clickMenuItem(R.id.menu_connect_printer);
		waitFor("printer connected", () -> CommonHelper.getConnectedPrinter() != null);
		assertEquals("00:11:22:33:44:AA", CommonHelper.getConnectedPrinter().getAddress());

		// The output is read until five newlines end it. The pattern expects badge, date/time,
		// name and email lines followed by five newlines, and checks the date only for its shape
		// because the scan time varies.
		shadowOf(contact).clickMenuItem(R.id.mnu_print_contact);
		String printed = written(socket(CommonHelper.getBluetoothPrinter(), "btSocket"), "\n\n\n\n\n");
		assertTrue(printed, printed.matches("Badge ID: B4001\nDate/Time: \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\nName: Dr Ann Lee\nEmail: ann@example.com\n{5}"));
	}

	@Test
	public void printerIsFoundFromAUtilityCard() throws Exception {
		scanBadge(person("B4002", "Mr", "Bo", "Ek", "bo@example.com"));
		// Bluetooth OOB data: length, then the printer's address least significant byte first
		byte[] oob = { 0x08, 0x00, 0x01, 0x02, 0x03, 0x04, (byte) 0xA5, (byte) 0xB6 };
		// The OOB record goes as a freshly tapped tag to the screen opened last, which is the
		// contact screen scanBadge opened.
		lastController.newIntent(LeadScreensTest.tag(new NdefMessage(NdefRecord.createMime("application/vnd.bluetooth.ep.oob", oob))));
		// The stored preference holds the record's six address bytes in reverse order without
		// colons, and the printer connects at the same value with colons.
		assertEquals("B6A504030201", PreferenceHelper.getPreferenceStringValue(Harness.context(), "printerAddress"));
		waitFor("printer connected", () -> CommonHelper.getConnectedPrinter() != null);
		assertEquals("B6:A5:04:03:02:01", CommonHelper.getConnectedPrinter().getAddress());
	}

	/** From the host menu's search devices, a reader found and tapped: what it sends goes to the app. */
	static OutputStream connectReader() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is set enabled before the search, and the test then expects discovery to be
		// running.
		shadowOf(adapter).setEnabled(true);
		shadowOf(Harness.controller.get()).clickMenuItem(R.id.menu_search_devices);
		ScreenDevicesList devices = open(Harness.controller.get(), ScreenDevicesList.class);
		// turning the phone leaves one listener for found devices
		devices = (ScreenDevicesList) lastController.recreate().get();
		// Exactly one receiver for ACTION_FOUND after recreate means the destroyed screen's
		// receiver was removed; a receiver left behind would raise the count.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
		assertTrue(adapter.isDiscovering());

		BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(reader).setName("BTAG-0042");
		// The found device is announced by broadcast, and the main looper is idled so the receiver
		// has run before the list size is checked.
		Harness.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, devices.getListAdapter().getCount());
		shadowOf(devices.getListView()).performItemClick(0);
		waitFor("reader connected", () -> CommonHelper.getConnectedDevice() != null);
		// The socket's input feeder is returned, and every byte written to it is what the app
		// reads as coming from the reader.
		return shadowOf(socket(CommonHelper.getBluetoothCommunicator(), "socket")).getInputStreamFeeder();
	}

	@Test
	public void cardSentByAConnectedReaderBecomesALead() throws Exception {
		Harness.startAtScanScreen("DEMO1");
		OutputStream device = connectReader();

		// the device's ACK, then a live read, arriving in two pieces
		byte[] frame = DeviceProtocolTest.liveFrame(DeviceProtocolTest.record(1, 0, 0, badgeData("B4003", "Liv", "Berg")));
		device.write(new byte[] { 0, (byte) 0xFF, 0, (byte) 0xFF });
		// Splitting the frame after 20 bytes, with a pause in between, makes the app keep a
		// partial frame and complete it when the rest arrives.
		device.write(frame, 0, 20);
		device.flush();
		Thread.sleep(500);
		device.write(frame, 20, frame.length - 20);
		device.flush();
		waitFor("reader's lead stored", () -> storedLead("B4003") != null);
		// The lead is stored as type 1, and the server request carries the reader's address
		// without colons as btid.
		assertEquals(1, storedLead("B4003").getLeadType());
		assertEquals("001122334455", serverLead("B4003").query.get("btid"));
		assertEquals("Berg", serverLead("B4003").json().get("Lastname").getAsString());

		// The test ends disconnected and waits until the app reports no connected device.
		CommonHelper.getBluetoothCommunicator().disconnect();
		waitFor("reader disconnected", () -> CommonHelper.getConnectedDevice() == null);
	}

	@Test
	public void cardSentByTheReaderWhileTheSampleScanIsOpenIsSentToTheMappingService() throws Exception {
		Harness.startAtScanScreen("DEMO1");
		OutputStream device = connectReader();
		// With the sample scan screen open, a reader card no longer becomes a lead; its raw data
		// goes to this screen instead.
		shadowOf(Harness.controller.get()).clickMenuItem(R.id.menu_sample_scan);
		ScreenSampleScan sample = open(Harness.controller.get(), ScreenSampleScan.class);

		// a card this app cannot read: its raw data goes to the sample scan screen as text
		device.write(DeviceProtocolTest.liveFrame(DeviceProtocolTest.record(1, 0, 0, new byte[] { 0x04, (byte) 0xA1, 0x5C, 0x7E })));
		device.flush();
		// The app starts ScreenSampleScan again with FLAG_ACTIVITY_SINGLE_TOP. The test therefore
		// hands that intent, as a new intent, to the screen already open through lastController,
		// which open set to that screen's controller.
		waitFor("sample scan screen brought back", () -> shadowOf(Harness.controller.get()).peekNextStartedActivity() != null);
		Intent read = shadowOf(Harness.controller.get()).getNextStartedActivity();
		assertEquals(ScreenSampleScan.class.getName(), read.getComponent().getClassName());
		assertTrue((read.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		lastController.newIntent(read);
		// The four raw data bytes appear as upper-case hex text.
		assertEquals("04A15C7E", LeadScreensTest.text(sample, R.id.txtSampleReadPrompt));

		sample.findViewById(R.id.btnSendScan).performClick();
		waitFor("sample scan on the server", () -> Harness.server.getSampleScans().size() == 1);
		assertEquals("04A15C7E", new String(Harness.server.getSampleScans().get(0).bytes, "UTF-8"));
		// A card sent to the sample scan must leave no lead in the database.
		assertEquals(0, CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().countOf());
		CommonHelper.getBluetoothCommunicator().disconnect();
		waitFor("reader disconnected", () -> CommonHelper.getConnectedDevice() == null);
	}

	@Test
	public void questionnaireAnswersArePrintedFromTheLog() throws Exception {
		PreferenceHelper.editPreference(Harness.context(), "printerAddress", "0011223344AB");
		// With printStyle 3, the printed text is expected to start with the badge line and end
		// with the numbered survey answers.
		PreferenceHelper.editPreference(Harness.context(), "printStyle", "3");
		QuestionnaireTest survey = new QuestionnaireTest();
		ScreenContactInformation contact = survey.scanLead("DEMO1", "B4007");
		ScreenQuestionnaireManager manager = survey.startQuestionnaire(contact);
		ScreenQuestion q1 = survey.next(manager, ScreenQuestion.class);
		QuestionnaireTest.choose(q1, 0);
		survey.nextQuestion(q1);
		ScreenQuestion q2 = survey.next(manager, ScreenQuestion.class);
		QuestionnaireTest.choose(q2, 1);
		survey.nextQuestion(q2);
		ScreenQuestion q3 = survey.next(manager, ScreenQuestion.class);
		QuestionnaireTest.type(q3, R.id.questionAnswerValue, "Met at the stand");
		q3.findViewById(R.id.btnDone).performClick();
		survey.done(q3);
		survey.submitFromSummary(manager, "11111111-0000-4000-8000-000000000001");
		survey.done(manager);

		shadowOf(contact).clickMenuItem(R.id.menu_connect_printer);
		waitFor("printer connected", () -> CommonHelper.getConnectedPrinter() != null);
		// Printing the survey goes through the questionnaire log: the single logged set is tapped,
		// and the toast shown after its answers are fetched marks when the socket output can be
		// read.
		shadowOf(contact).clickMenuItem(R.id.mnu_print_survey);
		ScreenQuestionnaireLog log = survey.next(contact, ScreenQuestionnaireLog.class);
		waitFor("logged set", () -> log.getListAdapter() != null && log.getListAdapter().getCount() == 1);
		shadowOf(log.getListView()).performItemClick(0);
		waitFor("answers fetched", () -> "Sent for printing...".equals(ShadowToast.getTextOfLatestToast()));
		String printed = written(socket(CommonHelper.getBluetoothPrinter(), "btSocket"), "\n\n\n\n\n");
		assertTrue(printed, printed.startsWith("Badge ID: B4007\n"));
		assertTrue(printed, printed.endsWith("\nVisitor survey:\n1.Are you interested in our products?\n    - Yes\n2.Which products?\n    - Saws\n"
				+ "3.Comments\n    - Met at the stand\n\n\n\n\n"));
	}

	/** The BLiveTag service app's scans. */
	public static class ServiceScans extends ContentProvider {
		/**
		 * Column names the app reads from the service app's provider, in the order each row built
		 * by add fills them.
		 */
		static final String[] COLUMNS = { "_ID", "BLiveTagID", "EventID", "ScanDate", "CardData", "DataType", "CompanyID", "CreateDate" };
		/**
		 * The list is static, so the test and the provider instance Robolectric creates share the
		 * same rows. Nothing here resets it, so the test clears it itself.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();

		static void add(String scanDate, String event, String company, byte[] data) {
			// _ID is the 1-based row position, and every row gets the same BLiveTag ID and data
			// type 0x20. The create date equals the scan date.
			rows.add(new Object[] { rows.size() + 1, "00AA11BB22CC", event, scanDate, data, 0x20, company, scanDate });
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Projection, selection and sort are ignored, and every call returns all rows, so
			// picking only scans newer than the last sync is left to the app.
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			for (Object[] row : rows)
				cursor.addRow(row);
			return cursor;
		}

		/**
		 * Insert returns null, and delete and update report zero rows; none of them changes the
		 * row list.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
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
	public void scansOfTheServiceAppAreSyncedAsLeads() throws Exception {
		// Cleared first because rows is static and keeps entries added by earlier tests.
		ServiceScans.rows.clear();
		ServiceScans.add("2024/05/01 10:00:00", "0", "0", badgeData("B4004", "Mia", "Roth"));
		ServiceScans.add("2024/05/01 10:05:00", "E1", "C100", badgeData("B4005", "Ola", "Dahl"));
		// The provider is registered under the authority the app queries for the service app's
		// scans.
		Robolectric.setupContentProvider(ServiceScans.class, "com.itnint.blivetag");
		Harness.startAtScanScreen("DEMO1");

		shadowOf(Harness.controller.get()).clickMenuItem(R.id.menu_connect_btag_service);
		// One menu action syncs both rows and reports their count in a toast.
		assertEquals("2 BTAG scans synchronised", ShadowToast.getTextOfLatestToast());
		for (String badge : new String[] { "B4004", "B4005" }) {
			waitFor("lead " + badge + " stored", () -> storedLead(badge) != null);
			assertEquals(1, storedLead(badge).getLeadType());
			assertEquals("00AA11BB22CC", serverLead(badge).query.get("btid"));
			// Both leads are expected on the server with company C100, including the first row,
			// whose own event and company columns are "0".
			assertEquals("C100", serverLead(badge).companyID);
		}

		// a scan the service app takes later comes in by itself, the earlier ones not again
		ServiceScans.add("2024/05/01 10:10:00", "E1", "C100", badgeData("B4006", "Pia", "Moe"));
		// The change notification on the table URI starts a sync without any menu action. Three
		// leads afterwards means the two earlier rows were not stored a second time.
		Harness.context().getContentResolver().notifyChange(Uri.parse(BCardContract.CONTENT_URI_TABLE), null);
		waitFor("later scan stored", () -> storedLead("B4006") != null);
		assertEquals(3, CommonHelper.getDBManager(Harness.context()).getLeadInfoDao().countOf());
		// lastSyncDate must end as the newest scan's date in milliseconds, parsed in the default
		// time zone.
		assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2024/05/01 10:10:00").getTime(),
				PreferenceHelper.getPreferenceLongValue(Harness.context(), "lastSyncDate"));
	}
}
