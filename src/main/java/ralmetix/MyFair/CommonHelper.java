package ralmetix.MyFair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.garvavia.bcardreader.BluetoothPrinter;
import com.google.gson.Gson;
import com.j256.ormlite.stmt.DeleteBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.comm.BluetoothCommunicator;
import ralmetix.MyFair.comm.CommConst;
import ralmetix.MyFair.db.MyFairDBManager;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.AnswerSetAnswer;
import ralmetix.MyFair.model.AnswerSetInfo;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.AnswerSetSectionAnswer;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.CategoryInfo;
import ralmetix.MyFair.model.ContentCategory;
import ralmetix.MyFair.model.ContentInfo;
import ralmetix.MyFair.model.DBQuestionnaireAnswer;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.Info;
import ralmetix.MyFair.model.Item;
import ralmetix.MyFair.model.OptionalAnswer;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.QuestionInfo;
import ralmetix.MyFair.model.QuestionItemAnswers;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.QuestionnaireQuestion;
import ralmetix.MyFair.model.ScanInfo;
import ralmetix.MyFair.model.Section;
import ralmetix.MyFair.model.SectionAnswer;
import ralmetix.MyFair.model.SubscriptionInfo;
import ralmetix.MyFair.model.TagInfo;
import ralmetix.MyFair.webservice.GsonUtils;
import ralmetix.MyFair.webservice.MappingWebService;
import ralmetix.MyFair.webservice.MyFairCacheManager;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

/**
 * State and helpers shared by the screens, the upload queue and the background workers: the
 * database, the server clients (addresses from the settings), the selected event, the queue
 * threads, the printer and reader connections, lead backups and a few conversions. The host
 * activity calls init with a context on start.
 */
public class CommonHelper {

	/**
	 * Server feature codes (EventActivationInfo.ActiveFeatures, SubscriptionInfo.ActiveFeatures):
	 * code N switches on the boolean setting at index N - 1, which gates that part of the UI.
	 * 1 camera QR scan, 2 business card photo, 3 manual entry, 4 badge ID input, 5 content,
	 * 6 questionnaires, 7 questionnaire log, 8 printing, 9 leads browsing, 10 scan comments,
	 * 11 lead edit, 12 contact edit, 13 copy to phone contacts, 14 send content to a lead.
	 * The replacement server's server-data.json (FeatureCodes) uses the same codes.
	 */
	private static final String[] FEATURE_PREFERENCES = { "enableCamScan", "enablePhotoCard",
			"enableManualInput", "enableIdInput", "enableContent", "enableQuestionnaires",
			"enableOldQuestionnaires", "enablePrinting", "enableLeadsBrowse", "enableScanComments",
			"enableLeadEdit", "enableContactEdit", "enableContactCopy", "enableLeadContent" };

	/**
	 * MIFARE Classic key B that 1K tags are read with. The tree does not give the key of the
	 * event cards, so this is the cards' factory (transport) default.
	 */
	public static final byte[] B_KEY_BYTES = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF };

	public static final SimpleDateFormat sdf_date = new SimpleDateFormat("dd/MM/yyyy");

	public static volatile String CompanyID;
	public static volatile String CompanyName;
	public static volatile String versionName;
	public static volatile String PAGED_SURVEY_FOLDER;
	public static volatile SubscriptionInfo currentSubscription;
	public static volatile AnswerSetInfo currentAnswerSet;
	public static volatile MyFairQueueManager queueManager;
	public static volatile MyFairQueueMonitor queueMonitor;

	private static Context appContext;
	private static MyFairDBManager dbManager;
	private static MyFairCacheManager cacheManager;
	private static String cacheManagerAddress;
	private static String cacheManagerSerial;
	private static MappingWebService mappingWebService;
	private static String mappingAddress;
	private static volatile EventInfo selectedEvent;
	private static PhoneInfoCollector phoneInfoCollector;
	private static DeviceInfoLogger deviceStatusLogger;
	private static BluetoothPrinter bluetoothPrinter;
	private static volatile BluetoothDevice connectedPrinter;
	private static BluetoothCommunicator bluetoothCommunicator;
	private static volatile BluetoothDevice connectedDevice;
	private static volatile boolean sampleScanReading;

	/**
	 * Keeps the application context for the members that take none, starts the phone info
	 * collector (it needs the main thread) and reads the paged survey folder setting. A different
	 * application context drops everything built on the previous one.
	 */
	public static void init(Context context) {
		setApplicationContext(context);
		getPhoneInfoCollector();
		PAGED_SURVEY_FOLDER = PreferenceHelper.getPreferenceStringValue(appContext, "photoFolder");
	}

	private static synchronized void setApplicationContext(Context context) {
		Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (application == appContext)
			return;
		if (queueManager != null)
			queueManager.stopQueue();
		if (queueMonitor != null)
			queueMonitor.stop();
		if (phoneInfoCollector != null)
			phoneInfoCollector.stopListening();
		if (deviceStatusLogger != null)
			deviceStatusLogger.setStop(true);
		if (bluetoothPrinter != null)
			bluetoothPrinter.quit();
		if (dbManager != null)
			dbManager.close();
		queueManager = null;
		queueMonitor = null;
		dbManager = null;
		cacheManager = null;
		mappingWebService = null;
		phoneInfoCollector = null;
		deviceStatusLogger = null;
		bluetoothPrinter = null;
		connectedPrinter = null;
		bluetoothCommunicator = null;
		connectedDevice = null;
		setSelectedEvent(null);
		currentSubscription = null;
		currentAnswerSet = null;
		appContext = application;
	}

	/**
	 * One helper for the whole process; MyFairDBManager.onUpgrade gets this same instance back.
	 */
	public static synchronized MyFairDBManager getDBManager(Context context) {
		if (context != null)
			setApplicationContext(context);
		if (dbManager == null)
			dbManager = new MyFairDBManager(appContext);
		return dbManager;
	}

	/**
	 * Client of the main server at the setting webServiceAddress, sending the reader serial from
	 * readerSerialNumber (or the phone's own id). Built again when either setting changes.
	 */
	public static synchronized MyFairCacheManager getCacheManager() {
		String address = getSetting("webServiceAddress");
		String serial = getReaderSerial();
		if (cacheManager == null || !address.equals(cacheManagerAddress) || !StringUtils.equals(serial, cacheManagerSerial)) {
			cacheManager = new MyFairCacheManager(address, getDBManager(appContext), serial, appContext, false);
			cacheManager.setDataLogger(getDBManager(appContext));
			cacheManagerAddress = address;
			cacheManagerSerial = serial;
		}
		return cacheManager;
	}

	/**
	 * Client of the mapping / sample-scan service at the setting mappingServiceAddress.
	 */
	public static synchronized MappingWebService getMappingWebService() {
		String address = getSetting("mappingServiceAddress");
		if (mappingWebService == null || !address.equals(mappingAddress)) {
			mappingWebService = new MappingWebService(address, false);
			mappingAddress = address;
		}
		return mappingWebService;
	}

	private static String getSetting(String key) {
		return PreferenceHelper.getPreferenceStringValue(appContext, key).trim();
	}

	/**
	 * The readerSerialNumber setting; when blank the phone's device id, or its Android id where the
	 * device id is not available.
	 */
	private static String getReaderSerial() {
		String serial = getSetting("readerSerialNumber");
		if (StringUtils.isBlank(serial)) {
			try {
				serial = getPhoneInfoCollector().getTelephonyManager().getDeviceId();
			} catch (Exception ex) {
				serial = null;
			}
			if (StringUtils.isBlank(serial))
				serial = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return serial;
	}

	public static EventInfo getSelectedEvent() {
		return selectedEvent;
	}

	/**
	 * Also sets CompanyID and CompanyName from the event's activation.
	 */
	public static void setSelectedEvent(EventInfo event) {
		selectedEvent = event;
		CompanyID = event != null && event.getActivationCode() != null ? event.getActivationCode().getCompanyID() : null;
		CompanyName = event != null && event.getActivationCode() != null ? event.getActivationCode().getCompanyName() : null;
	}

	/**
	 * Activated, and either under a valid active subscription or within its dates.
	 */
	public static boolean isEventRunnable(EventInfo event) {
		if (event == null || !event.isActivated())
			return false;
		SubscriptionInfo subscription = event.getSubscription();
		return (subscription != null && subscription.isValid() && subscription.isActive()) || event.isWithinValidDates();
	}

	public static boolean equalSubscriptions(SubscriptionInfo first, SubscriptionInfo second) {
		if (first == null || second == null)
			return first == second;
		return first.getAccountSubscriptionID() == second.getAccountSubscriptionID();
	}

	/**
	 * Turns on the settings of the given feature codes (see FEATURE_PREFERENCES); with
	 * disableOthers the settings of the codes not given are turned off. No codes leave the
	 * settings as they are.
	 */
	public static void setActivationFeatures(Context context, int[] features, boolean disableOthers) {
		if (features == null)
			return;
		for (int i = 0; i < FEATURE_PREFERENCES.length; i++) {
			boolean active = false;
			for (int feature : features)
				active |= feature == i + 1;
			if (active || disableOthers)
				PreferenceHelper.editPreference(context, FEATURE_PREFERENCES[i], active);
		}
	}

	/**
	 * Scanning (setting enableScan) follows the event's activation.
	 */
	public static void toggleOperationSettings(Context context, boolean enable) {
		PreferenceHelper.editPreference(context, "enableScan", enable);
	}

	/**
	 * Fetches the selected event's content, stores it with its categories and downloads the files
	 * of type 1 (opened offline) under content/&lt;EventID&gt;/ on the external storage.
	 */
	public static void getAvailableContent() throws Exception {
		EventInfo event = getSelectedEvent();
		ContentInfo[] contents = getCacheManager().getContent(CompanyID, event.getActivationCode().getActivationCode(), event.getEventID());
		if (contents == null)
			return;
		MyFairDBManager db = getDBManager(appContext);
		for (ContentInfo content : contents) {
			ContentInfo stored = db.getContentInfoDao().queryForId(content.getContentID());
			content.setEventID(event.getEventID());
			if (content.getContentItemTypeID() == 1) {
				String name = Uri.parse(content.getContentUrl()).getLastPathSegment();
				File file = new File(Environment.getExternalStorageDirectory(), "content" + File.separator + event.getEventID()
						+ File.separator + (name != null ? name : content.getContentID().toString()));
				if (!file.exists() || stored == null || stored.getDateModified() == null
						|| !stored.getDateModified().equals(content.getDateModified()))
					FileUtils.copyURLToFile(new URL(content.getContentUrl()), file);
				content.setFilePath(file.getAbsolutePath());
			}
			db.getContentInfoDao().createOrUpdate(content);
			DeleteBuilder<ContentCategory, Integer> oldLinks = db.getContentCategoryDao().deleteBuilder();
			oldLinks.where().eq("ContentID", content.getContentID());
			oldLinks.delete();
			if (content.getCategories() != null)
				for (CategoryInfo category : content.getCategories()) {
					db.getCategoryInfoDao().createOrUpdate(category);
					db.getContentCategoryDao().create(new ContentCategory(content, category));
				}
		}
	}

	/**
	 * Deletes the content of one event (all content for null): files, rows and category links.
	 */
	public static void deleteEventContent(String eventID) {
		try {
			MyFairDBManager db = getDBManager(appContext);
			List<ContentInfo> contents = eventID == null ? db.getContentInfoDao().queryForAll()
					: db.getContentInfoDao().queryForEq("EventID", eventID);
			for (ContentInfo content : contents) {
				if (content.getFilePath() != null)
					new File(content.getFilePath()).delete();
				DeleteBuilder<ContentCategory, Integer> links = db.getContentCategoryDao().deleteBuilder();
				links.where().eq("ContentID", content.getContentID());
				links.delete();
				db.getContentInfoDao().delete(content);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes a photo taken by the app (external storage BCardReader folder).
	 */
	public static void deleteFile(String fileName) {
		try {
			if (fileName != null)
				new File(Environment.getExternalStorageDirectory(), "BCardReader" + File.separator + fileName).delete();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Appends the lead, with the selected event and device name it is sent with, as one JSON line
	 * to BCR/&lt;EventID&gt;.json.bak on the external storage (the files the settings resend).
	 */
	public static synchronized void backupLeadScan(Context context, BCardInfo bCardInfo) {
		try {
			EventInfo event = getSelectedEvent();
			ScanInfo scanInfo = new ScanInfo();
			scanInfo.setBCard(bCardInfo);
			scanInfo.setEvent(event);
			scanInfo.setDeviceName(event.getActivationCode().getDeviceName());
			scanInfo.setLeadType(bCardInfo.isBLiveTag() ? 1 : 0);
			File backup = new File(Environment.getExternalStorageDirectory(), "BCR" + File.separator + event.getEventID() + ".json.bak");
			FileUtils.writeStringToFile(backup, GsonUtils.createGson().toJson(scanInfo) + "\n", StandardCharsets.UTF_8, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Queues every lead of a backup file again (item type 7, BLiveTag leads 12).
	 */
	public static void resendBackedUpLeads(String filePath) {
		try {
			Gson gson = GsonUtils.createGson();
			for (String line : FileUtils.readLines(new File(filePath), StandardCharsets.UTF_8)) {
				if (StringUtils.isBlank(line))
					continue;
				ScanInfo scanInfo = gson.fromJson(line, ScanInfo.class);
				QueueItem item = new QueueItem(scanInfo.getEvent().getActivationCode().getCompanyID(), line, 51, new Date(), null,
						scanInfo.getLeadType() == 1 ? MyFairQueueManager.BLIVE_SCAN_INFO_TYPE : MyFairQueueManager.CARD_SCAN_INFO_TYPE, false);
				if (queueManager != null)
					queueManager.addToQueue(item);
				else
					getDBManager(appContext).insertQueueItem(item);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Appends the text to the app's local error log (errors.log in its files folder).
	 */
	public static synchronized void logErrorLocal(Context context, String error) {
		try {
			FileUtils.writeStringToFile(new File(context.getFilesDir(), "errors.log"), error, StandardCharsets.UTF_8, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The stored answers of an answer set, one item per question or section of its questionnaire
	 * in position order, in the form the printing and summary screens read.
	 */
	public static AnswerSetItem[] getAnswersFromDB(UUID answerSetID) {
		Vector<AnswerSetItem> result = new Vector<AnswerSetItem>();
		try {
			MyFairDBManager db = getDBManager(appContext);
			Gson gson = GsonUtils.createGson();
			AnswerSetInfo answerSet = db.getAnswerSetDao().queryForId(answerSetID);
			List<QuestionnaireQuestion> qqs = db.getQuestionnaireQuestionDao().queryBuilder().orderBy("Position", true)
					.where().eq("QuestionnaireID", answerSet.getQuestionnaire().getID()).query();
			for (QuestionnaireQuestion qq : qqs) {
				QuestionnaireItem item = gson.fromJson(qq.getQuestionnaireItem().getQuestionnaireItemContent(), QuestionnaireItem.class);
				List<DBQuestionnaireAnswer> stored = db.getDbQuestionnaireAnswerDao().queryBuilder().where()
						.eq("QuestionnaireQuestionID", qq.getQuestionnaireQuestionID()).and().eq("AnswerSetID", answerSetID).query();
				QuestionnaireAnswer answer = stored != null && stored.size() > 0
						? gson.fromJson(stored.get(0).getQuestionnaireAnswerContent(), QuestionnaireAnswer.class) : null;
				if (item instanceof Question) {
					result.add(toAnswerSetAnswer((Question) item, answer instanceof Answer ? (Answer) answer : null));
				} else if (item instanceof Section) {
					Section section = (Section) item;
					Question[] questions = section.getQuestions() != null ? section.getQuestions() : new Question[0];
					Item[] sectionItems = section.getItems() != null ? section.getItems() : new Item[0];
					QuestionInfo[] questionInfos = new QuestionInfo[questions.length];
					Vector<AnswerSetAnswer> itemAnswers = new Vector<AnswerSetAnswer>();
					for (int i = 0; i < questions.length; i++) {
						questionInfos[i] = new QuestionInfo(questions[i].getID(), questions[i].getTitle(), questions[i].getQuestionTypeID());
						if (answer instanceof SectionAnswer && ((SectionAnswer) answer).getAnswers() != null)
							for (QuestionItemAnswers qia : ((SectionAnswer) answer).getAnswers())
								if (questions[i].getID().equals(qia.getQuestionID()) && qia.getAnswers() != null)
									for (Answer itemAnswer : qia.getAnswers()) {
										AnswerSetAnswer asa = toAnswerSetAnswer(questions[i], itemAnswer);
										asa.setItemID(itemAnswer.getItemID());
										itemAnswers.add(asa);
									}
					}
					Info<UUID>[] infos = new Info[sectionItems.length];
					for (int i = 0; i < sectionItems.length; i++)
						infos[i] = new Info<UUID>(sectionItems[i].getiD(), sectionItems[i].getText());
					AnswerSetSectionAnswer sectionAnswer = new AnswerSetSectionAnswer(1, new Info<UUID>(section.getID(), section.getTitle()),
							infos, questionInfos, itemAnswers.toArray(new AnswerSetAnswer[0]));
					sectionAnswer.setAnswered(answer != null);
					result.add(sectionAnswer);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result.toArray(new AnswerSetItem[0]);
	}

	private static AnswerSetAnswer toAnswerSetAnswer(Question question, Answer answer) throws Exception {
		QuestionInfo info = new QuestionInfo(question.getID(), question.getTitle(), question.getQuestionTypeID());
		if (answer == null) {
			AnswerSetAnswer empty = new AnswerSetAnswer(0, info, null, null, null, null, null, null, null);
			empty.setAnswered(false);
			return empty;
		}
		String[] choices = null;
		if (answer.getOptionalAnswersIDs() != null) {
			choices = new String[answer.getOptionalAnswersIDs().length];
			for (int i = 0; i < choices.length; i++) {
				OptionalAnswer option = getDBManager(appContext).getOptionalAnswerDao().queryForId(answer.getOptionalAnswersIDs()[i]);
				choices[i] = option != null ? option.getTitle().replace("**", "") : "";
			}
		}
		AnswerSetAnswer result = new AnswerSetAnswer(0, info, null, answer.getTextValue(), answer.getNumericValue(),
				answer.getDateValue(), choices, null, answer.getBooleanValue());
		result.setRankings(answer.getRankings());
		if (answer.getPhotoFileNames() != null)
			result.setNumberOfPhotos(answer.getPhotoFileNames().size());
		return result;
	}

	/**
	 * Titles of the question's options that are not among the chosen ones.
	 */
	public static String[] getRemainingOptionalAnswers(UUID questionID, Vector<String> chosen) {
		Vector<String> remaining = new Vector<String>();
		try {
			for (OptionalAnswer option : getDBManager(appContext).getOptionalAnswerDao().queryForEq("QuestionID", questionID))
				if (!chosen.contains(option.getTitle()))
					remaining.add(option.getTitle());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return remaining.toArray(new String[0]);
	}

	/**
	 * Shows a time as the event's clock shows it: the offset is the event's offset from UTC in
	 * minutes (null leaves the time as it is).
	 */
	public static Date adjustTime(Date date, Integer timezoneOffset) {
		if (date == null || timezoneOffset == null)
			return date;
		return new Date(date.getTime() + timezoneOffset * 60000L - TimeZone.getDefault().getOffset(date.getTime()));
	}

	/**
	 * Tag technology and model sent with a scan (MIFARE Classic with its size, MIFARE Ultralight,
	 * or the first technology the tag reports).
	 */
	public static TagInfo getTagInfo(Tag tag) {
		if (tag == null)
			return null;
		String type = null, model = null;
		List<String> techs = Arrays.asList(tag.getTechList());
		try {
			if (techs.contains(MifareClassic.class.getName())) {
				type = "MifareClassic";
				int size = MifareClassic.get(tag).getSize();
				model = size == MifareClassic.SIZE_MINI ? "Mini" : size / 1024 + "K";
			} else if (techs.contains(MifareUltralight.class.getName())) {
				type = "MifareUltralight";
				model = MifareUltralight.get(tag).getType() == MifareUltralight.TYPE_ULTRALIGHT_C ? "UltralightC" : "Ultralight";
			} else if (techs.size() > 0) {
				type = techs.get(0).substring(techs.get(0).lastIndexOf('.') + 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new TagInfo(type, model);
	}

	/**
	 * Hex text (separators ignored) to bytes, e.g. "FF:A0" gives { 0xFF, 0xA0 }.
	 */
	public static byte[] toHexRepresentationBytes(String hex) {
		String digits = hex == null ? "" : hex.replaceAll("[^0-9A-Fa-f]", "");
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return result;
	}

	/**
	 * The phone's state collector, listening from its creation.
	 */
	public static synchronized PhoneInfoCollector getPhoneInfoCollector() {
		if (phoneInfoCollector == null) {
			phoneInfoCollector = new PhoneInfoCollector(appContext);
			phoneInfoCollector.startListening();
		}
		return phoneInfoCollector;
	}

	public static DeviceInfoLogger getDeviceStatusLogger() {
		return deviceStatusLogger;
	}

	public static void setDeviceStatusLogger(DeviceInfoLogger logger) {
		deviceStatusLogger = logger;
	}

	/**
	 * The receipt printer, created with its thread running; its messages set the connected printer.
	 */
	public static synchronized BluetoothPrinter getBluetoothPrinter() {
		if (bluetoothPrinter == null) {
			bluetoothPrinter = new BluetoothPrinter(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case CommConst.HANDLER_MSG_BLUETOOTH_PRINTER_CONNECTED:
						setConnectedPrinter((BluetoothDevice) msg.getData().getParcelable("CONNECTED_PRINTER"));
						break;
					case CommConst.HANDLER_MSG_UNAVAILABLE_PRINTER_ADDRESS:
						Toast.makeText(appContext, "No printer address set", Toast.LENGTH_LONG).show();
						break;
					case CommConst.HANDLER_MSG_INVALID_PRINTER_ADDRESS:
						Toast.makeText(appContext, "Invalid printer address", Toast.LENGTH_LONG).show();
						break;
					case CommConst.HANDLER_MSG_BLUETOOTH_DISABLED:
						Toast.makeText(appContext, "Bluetooth is disabled", Toast.LENGTH_LONG).show();
						break;
					case CommConst.HANDLER_MSG_NO_BLUETOOTH_ADAPTER:
						Toast.makeText(appContext, "No Bluetooth adapter", Toast.LENGTH_LONG).show();
						break;
					case CommConst.HANDLER_MSG_UNABLE_TO_CONNECT_TO_PRINTER:
						setConnectedPrinter(null);
						Toast.makeText(appContext, "Unable to connect to the printer", Toast.LENGTH_LONG).show();
						break;
					}
				}
			});
			bluetoothPrinter.start();
		}
		return bluetoothPrinter;
	}

	public static synchronized void setBluetoothPrinter(BluetoothPrinter printer) {
		bluetoothPrinter = printer;
	}

	public static BluetoothDevice getConnectedPrinter() {
		return connectedPrinter;
	}

	public static void setConnectedPrinter(BluetoothDevice printer) {
		connectedPrinter = printer;
	}

	/**
	 * The BLiveTag reader link; the host sets it with its own handler.
	 */
	public static synchronized BluetoothCommunicator getBluetoothCommunicator() {
		return bluetoothCommunicator;
	}

	public static synchronized void setBluetoothCommunicator(BluetoothCommunicator communicator) {
		bluetoothCommunicator = communicator;
	}

	public static BluetoothDevice getConnectedDevice() {
		return connectedDevice;
	}

	public static void setConnectedDevice(BluetoothDevice device) {
		connectedDevice = device;
	}

	/**
	 * A BLiveTag reader, told by its Bluetooth name.
	 */
	public static boolean isBTagDevice(BluetoothDevice device) {
		String name = device.getName() != null ? device.getName().toUpperCase().replace("-", "") : "";
		return name.contains("BTAG") || name.contains("BLIVE");
	}

	/**
	 * Connects the reader at the given address; remember keeps it as lastBluetoothDevice.
	 */
	public static void connectBTag(String address, int connectionMode, boolean remember, Context context) throws Exception {
		getBluetoothCommunicator().connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		if (remember)
			PreferenceHelper.editPreference(context, "lastBluetoothDevice", address);
	}

	public static void setSampleScanReading(boolean reading) {
		sampleScanReading = reading;
	}

	public static boolean isSampleScanReading() {
		return sampleScanReading;
	}
}
