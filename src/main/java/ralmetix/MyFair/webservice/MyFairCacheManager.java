/*
 * Sends requests for lead capture, questionnaires, activation and device reporting to a remote
 * service through the cache-aware client this class extends. Most request methods follow the same
 * steps: build a relative path and a ContentValues query, call requestData or requestDataZipped
 * with a numeric request code, then parse the raw body with Gson into an OperationResult. Each
 * request code used by those calls has a CacheParameter entry that setCacheSetup registers, and
 * both constructors run it before applying the force-update flag. The reader serial and Android
 * context given at construction are shared by all requests. Failures are rethrown to the caller,
 * and several submissions first write a text error record through CommonHelper.logErrorLocal.
 */
package ralmetix.MyFair.webservice;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import ralmetix.AndroidHelper.cache.CacheOperationResult;
import ralmetix.AndroidHelper.cache.CacheParameter;
import ralmetix.AndroidHelper.cache.CachedWebServiceClientWithQualifier;
import ralmetix.AndroidHelper.cache.ICacheDatabaseHelper;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.webservices.OperationResult;
import ralmetix.AndroidHelper.webservices.TrafficRecord;
import ralmetix.AndroidHelper.webservices.WebServiceClient;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.ExceptionHandling;
import ralmetix.MyFair.model.ActivationData;
import ralmetix.MyFair.model.ActivationResult;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.AnsweredQuestionnaire;
import ralmetix.MyFair.model.BCardComments;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.BadgeInfo;
import ralmetix.MyFair.model.ContentInfo;
import ralmetix.MyFair.model.DeviceStatus;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.ExperientLeadInfo;
import ralmetix.MyFair.model.ExperientResponse;
import ralmetix.MyFair.model.ImageAnswer;
import ralmetix.MyFair.model.Questionnaire;
import ralmetix.MyFair.model.QuestionnaireAnswers;
import ralmetix.MyFair.model.TagInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.client.HttpResponseException;

/**
 * The request codes passed to requestData and requestDataZipped must match keys registered in
 * setCacheSetup; getExperientLead is the one method that passes no code and calls callWebService
 * instead.
 */
public class MyFairCacheManager extends CachedWebServiceClientWithQualifier {

	/**
	 * Passed to the superclass and to every CacheParameter built in setCacheSetup.
	 */
	private static final String checksumMethodName = "checksum";
	/**
	 * Also the path prefix for activation, which gives "mf/activate"; releaseActivation writes the
	 * same "mf" prefix literally.
	 */
	private static final String checksumMethodQualifier = "mf";
	/**
	 * Used to read the "operationMode" preference and for local error logging.
	 */
	private Context context;
	/**
	 * Default "rs" query value for most requests, and a path segment in setDeviceName,
	 * submitTrafficLog and submitDeviceStatus.
	 */
	private String readerSerial;

	/**
	 * A null date becomes "", so the query key is still sent with an empty value; otherwise the
	 * ISO date-time pattern with a zone offset is used.
	 */
	public static String formatToIso8601(Date date) {
		return date != null ? DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(date) : "";
	}

	/**
	 * @param webAddress the webAddress to set
	 */
	public void setWebAddress(String webAddress) {
		// Replaces the inherited base address with the parsed Uri.
		this.webAddress = Uri.parse(webAddress);
	}

	/**
	 * The order matters: the serial and context are stored first, then the cache table is
	 * registered, and only then is forceUpdate passed to setDoNotCheckCache.
	 */
	public MyFairCacheManager(String webAddress, ICacheDatabaseHelper<?> databaseHelper, String readerSerial, boolean writeLog, Context context, boolean forceUpdate) {
		super(webAddress, databaseHelper, checksumMethodQualifier, checksumMethodName, null, writeLog);
		this.readerSerial = readerSerial;

		this.context = context;
		this.setCacheSetup();
		this.setDoNotCheckCache(forceUpdate);
	}

	/**
	 * Same as the other constructor, except that writeLog is always false.
	 */
	public MyFairCacheManager(String webAddress, ICacheDatabaseHelper<?> databaseHelper, String readerSerial, Context context, boolean forceUpdate) {
		super(webAddress, databaseHelper, checksumMethodQualifier, checksumMethodName, null, false);
		this.readerSerial = readerSerial;
		this.context = context;
		this.setCacheSetup();
		this.setDoNotCheckCache(forceUpdate);
	}

	/**
	 * Left empty because setCacheSetup builds and registers the table itself from both
	 * constructors.
	 */
	@Override
	protected void prepareCacheSetup(SparseArray<CacheParameter> parameters) {
		// hook for setup

	}

	/**
	 * Maps each request code to its CacheParameter. SparseArray keeps its keys sorted, so the
	 * order of the put calls has no effect, and a repeated key would replace the earlier entry.
	 */
	private void setCacheSetup() {
		SparseArray<CacheParameter> setup = new SparseArray<CacheParameter>();
		setup.put(1, new CacheParameter(checksumMethodName));
		setup.put(2, new CacheParameter(checksumMethodName));
		setup.put(3, new CacheParameter(checksumMethodName));

		// Some entries pass a second number to CacheParameter (10, 15 or 5), while the others use
		// the single-argument constructor.
		setup.put(40, new CacheParameter(checksumMethodName, 10));			// getanswersetsbyeventid	
		setup.put(60, new CacheParameter(checksumMethodName, 10));			// getpreviousanswersets
		setup.put(140, new CacheParameter(checksumMethodName, 15));		// getquestionnaires
		// Codes 260 and 370 upload a file stream, so they declare image/jpeg as the content type.
		setup.put(260, new CacheParameter(checksumMethodName).setContentType("image/jpeg"));	// uploadphotoanswer
		setup.put(300, new CacheParameter(checksumMethodName).setContentType("text/plain;charset=utf-8"));	// request activation
		setup.put(310, new CacheParameter(checksumMethodName));
		setup.put(320, new CacheParameter(checksumMethodName, 10));
		setup.put(330, new CacheParameter(checksumMethodName, 5));	//	getimagethumbnails
		setup.put(340, new CacheParameter(checksumMethodName));	// updatemanualdevicename
		setup.put(350, new CacheParameter(checksumMethodName));	// deactivate reader

		setup.put(360, new CacheParameter(checksumMethodName, 5));	// request event by code

		setup.put(370, new CacheParameter(checksumMethodName).setContentType("image/jpeg"));	// upload business card

		setup.put(380, new CacheParameter(checksumMethodName));
		setup.put(390, new CacheParameter(checksumMethodName, 5));	// get content
		setup.put(400, new CacheParameter(checksumMethodName));	// get firalead

		// These codes send JSON bodies through requestDataZipped or requestData, so they declare
		// UTF-8 plain text.
		setup.put(1000, new CacheParameter(checksumMethodName).setContentType("text/plain; charset=utf-8"));	// submit device status
		setup.put(2000, new CacheParameter(checksumMethodName).setContentType("text/plain; charset=utf-8"));	// submit lead request
		setup.put(99999, new CacheParameter(checksumMethodName).setContentType("text/plain; charset=utf-8"));	// submit traffic data

		setup.put(10000, new CacheParameter(checksumMethodName).setContentType("text/plain; charset=utf-8"));	// submit lead
		setup.put(13000, new CacheParameter(checksumMethodName));	// submit lead comments
		setup.put(14000, new CacheParameter(checksumMethodName).setContentType("text/plain; charset=utf-8"));	// submit lead answers
		setup.put(15000, new CacheParameter(checksumMethodName));	// send lead content

		// third party lead service
		setup.put(112, new CacheParameter(checksumMethodName));	// request third party lead

		// Hands the finished table to the superclass; without this, none of the codes used below
		// would have an entry.
		this.setCacheSetup(setup);
	}

	// /rs=(reader serial)&ac=(activation code)
	// service url: /lm/{companyid}/answerSets/{answerSetID}/answers
	public AnswerSetItem[] getAnswerSetAnswers(String companyID, UUID answerSetID, String activationCode)
			throws Exception {
		// Code 40 selects the cache entry registered for this request.
		int dataRequestCode = 40;
		// A null answerSetID throws NullPointerException here, before the try block, so nothing is
		// printed.
		String serviceUrl = "lm/" + companyID + "/answerSets/"
				+ answerSetID.toString() + "/answers";
		ContentValues params = new ContentValues();
		params.put("rs", this.readerSerial);
		params.put("ac", activationCode);

		try {
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, params, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<AnswerSetItem[]> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<AnswerSetItem[]>>() {
							}.getType());

			// When the raw body is null or empty, Gson returns null and the dereference throws
			// NullPointerException, which the catch prints and rethrows.
			return typedResult.getData();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// /rs=(reader serial)&cnt=(count)&lbid=(badge chip)&ac=(activation code)&scid=(scan id)
	public AnsweredQuestionnaire[] getAnsweredQuestionnaires(
			String companyID, String activationCode, String bCardChip,
			String eventID, String scanID, int count) throws Exception {
		// Code 60 selects this request's cache entry.
		int dataRequestCode = 60;
		String serviceUrl = "lm/" + companyID + "/events/" + eventID
				+ "/answeredQuestionnaires";

		ContentValues params = new ContentValues();
		params.put("rs", this.readerSerial);
		// count is stored as an Integer, unlike the String values around it.
		params.put("cnt", count);
		params.put("lbid", bCardChip);
		params.put("ac", activationCode);
		// A null scanID is sent as an empty value so the key is always present.
		params.put("scid", scanID == null ? "" : scanID);

		try {
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, params, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<AnsweredQuestionnaire[]> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<AnsweredQuestionnaire[]>>() {
							}.getType());

			return typedResult.getData();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	// /rs=(reader serial)&ac=(activation code)
	public boolean submitPhotoAnswer(String companyID,
			String activationCode, UUID answerSetID, UUID questionID,
			Date creationDate, String filename) throws HttpResponseException,
			URISyntaxException, IOException, Exception {
		// Code 260 is registered with content type image/jpeg.
		int dataRequestCode = 260;
		Gson gson = GsonUtils.createGson();
		// A null companyID falls back to CommonHelper.CompanyID, both here in the path and in the
		// requestData call below, so the two stay consistent.
		String serviceUrl = "lm/"
				+ (companyID != null ? companyID : CommonHelper.CompanyID)
				+ "/answerSets/"
				+ answerSetID.toString() + "/questions/"
				+ questionID.toString() + "/image";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("cd", formatToIso8601(creationDate));
		// Removes every ".jpg" occurrence and trims, for example "scan.jpg" becomes "scan" and
		// "a.jpg.jpg" becomes "a".
		values.put("fn", filename.replace(".jpg", "").trim());
		values.put("ac", activationCode);
		InputStream is = null;

		try {
			// open file stream
			String dirPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// Looks first under the BCardReader folder of external storage.
			File filePath = new File(dirPath + File.separator + "BCardReader"
					+ File.separator + filename);

			// If neither location holds the file, the FileInputStream constructor throws
			// FileNotFoundException, which the IOException branch prints and rethrows.
			if (!filePath.exists()) {
				// fall back to the paged survey folder
				filePath = new File(dirPath
						+ CommonHelper.PAGED_SURVEY_FOLDER
						+ File.separator + filename);
			}
			is = new FileInputStream(filePath);
			// File size in bytes, sent as text alongside the stream.
			values.put("fLength", String.valueOf(filePath.length()));

			// Uses the overload that takes an InputStream body and no trailing boolean.
			CacheOperationResult result = this.requestData(
					companyID != null ? companyID : CommonHelper.CompanyID,
					dataRequestCode, serviceUrl, values, is,
					WebServiceClient.WebMethod.POST, null);

			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = gson.fromJson(jsonString,
					new TypeToken<OperationResult<?>>() {
					}.getType());

			// Closes the stream once the response is read; the finally block closes it again, and
			// a second close on a FileInputStream has no effect.
			try {
				is.close();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}

			// A NullPointerException from a null typedResult matches none of the catch clauses
			// below, so it passes through the finally block unprinted.
			return typedResult.isoK();
		} catch (HttpResponseException responseException) {
			responseException.printStackTrace();
			throw responseException;
		} catch (JsonSyntaxException jsonException) {
			jsonException.printStackTrace();
			throw jsonException;
		} catch (URISyntaxException uriSyntaxException) {
			uriSyntaxException.printStackTrace();
			throw uriSyntaxException;
		} catch (IOException ioException) {
			ioException.printStackTrace();
			throw ioException;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			// Runs on every exit, whether the method returns or throws.
			System.gc();
		}
	}

	public boolean submitLeadAnswers(String companyID,
			String activationCode, String eventID, String bCardChip,
			QuestionnaireAnswers data, String scanID) throws Exception {
		// Code 14000 is registered as UTF-8 plain text for the zipped JSON body.
		int dataRequestCode = 14000;
		Gson gson = GsonUtils.createGson();
		// bCardChip is used only when it has a non-whitespace character; null, "" or "   " all fall
		// back to scanID. The whole path then loses every character outside printable ASCII, so
		// "AB\r\n12" becomes "AB12", and non-ASCII characters in any ID are removed as well.
		String serviceUrl = ("lm/" + companyID + "/events/" + eventID + "/leads/" + (bCardChip != null
					&& !StringUtils.isBlank(bCardChip) && !StringUtils.isBlank(bCardChip.trim()) ? bCardChip : scanID)
				+ "/questionnaireAnswers").replaceAll("[^\\p{Print}]", "");

		// These values go in the query; the same identifiers are removed from the body below.
		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("scid", scanID == null ? "" : scanID);
		values.put("ac", activationCode);

		// Nulls these four fields on the caller's object before serializing, so the caller sees
		// them cleared after the call returns.
		data.setActivationCode(null);
		data.setScanID(null);
		data.setEventID(null);
		data.setBCardChip(null);
		// Stays "" in the error log if toJson throws before assigning it.
		String jsonData = "";

		try {
			jsonData = gson.toJson(data);

			// The JSON body is sent through requestDataZipped as a POST.
			CacheOperationResult result = this.requestDataZipped(companyID,
					dataRequestCode, serviceUrl, values, jsonData,
					WebServiceClient.WebMethod.POST, null);

			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = gson.fromJson(jsonString,
					new TypeToken<OperationResult<?>>() {
					}.getType());

			// A false ok flag becomes a SubmissionFailedException carrying the server's error code
			// and message; the catch below logs it locally and rethrows it.
			if (!typedResult.isoK())
				throw new SubmissionFailedException(typedResult.getError()
						.getCode(), typedResult.getError().getMessage());

			return typedResult.isoK();
		} catch (Exception e) {
			e.printStackTrace();
			// The record includes the query and the full answers JSON so the failed submission can
			// be examined afterwards.
			String errorLog = "LogDate: " + new Date().toString() +
					"\nCompanyID: " + companyID +
					"\nEventID: " + eventID +
					"\nURL: " + serviceUrl +
					"\nQueryString: " + values.toString() +
					"\nAnswers JSON: " + jsonData +
					"\nException: " + e.toString() + "\n\n";
			CommonHelper.logErrorLocal(context, errorLog);
			throw e;
		}
	}

	// /rs=(reader serial)&ac=(activation code)&ei=(event id)
	public ContentInfo[] getContent(String companyID, String activationCode, String eventID) throws Exception {
		// Code 390 selects this request's cache entry.
		int dataRequestCode = 390;
		String serviceUrl = "lm/" + companyID + "/content";

		ContentValues params = new ContentValues();
		params.put("rs", this.readerSerial);
		params.put("ei", eventID == null ? "" : eventID);
		params.put("ac", activationCode);
		// "as" is always sent empty.
		params.put("as", "");

		try {
			CacheOperationResult result = this.requestData(companyID, dataRequestCode,
					serviceUrl, params, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<ContentInfo[]> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<ContentInfo[]>>() {
							}.getType());

			return typedResult.getData();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	// /rs=(reader serial)&lid=(location id)&ac=(activation code)
	public Questionnaire[] getQuestionnaire(String companyID,
			String activationCode, String eventID, UUID locationID, boolean forceUpdate)
					throws Exception {
		// Code 140. This method passes the caller's forceUpdate to requestData, while the other
		// read methods always pass false.
		int dataRequestCode = 140;
		String serviceUrl = "lm/" + companyID + "/events/" + eventID
				+ "/questionnaires";

		ContentValues params = new ContentValues();
		params.put("rs", this.readerSerial);
		// A missing location is sent as an empty value rather than omitted.
		params.put("lid", locationID != null ? locationID.toString() : "");
		params.put("ac", activationCode);

		try {
			CacheOperationResult result = this.requestData(companyID, dataRequestCode,
					serviceUrl, params, null, forceUpdate);

			String jsonString = result.getOperationResultRaw();
			OperationResult<Questionnaire[]> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<Questionnaire[]>>() {
							}.getType());

			return typedResult.getData();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	public ImageAnswer[] getImageAnswers(String companyID,
			String activationCode, UUID answerSetID, UUID questionID)
					throws HttpResponseException, URISyntaxException, IOException,
					Exception {
		// Code 330 selects this request's cache entry.
		int dataRequestCode = 330;
		String serviceUrl = "lm/"
				+ (companyID != null ? companyID : CommonHelper.CompanyID)
				+ "/answerSets/"
				+ answerSetID.toString() + "/questions/"
				+ questionID.toString() + "/thumbnails";

		ContentValues params = new ContentValues();
		params.put("rs", this.readerSerial);
		params.put("ac", activationCode);

		// Only the four listed exception types are printed; any other exception propagates without
		// printing, and the finally block still runs.
		try {

			CacheOperationResult result = this.requestData(
					companyID != null ? companyID : CommonHelper.CompanyID,
							dataRequestCode, serviceUrl, params, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<ImageAnswer[]> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<ImageAnswer[]>>() {
							}.getType());

			return typedResult.getData();
		} catch (HttpResponseException responseException) {
			responseException.printStackTrace();
			throw responseException;
		} catch (JsonSyntaxException jsonException) {
			jsonException.printStackTrace();
			throw jsonException;
		} catch (URISyntaxException uriSyntaxException) {
			uriSyntaxException.printStackTrace();
			throw uriSyntaxException;
		} catch (IOException ioException) {
			ioException.printStackTrace();
			throw ioException;
		} finally {
			System.gc();
		}
	}

	public EventInfo getEventByCode(String companyID, String eventCode,
			String activationCode) throws Exception {
		// Code 360; the event is looked up by its code given as the "ec" query value.
		int dataRequestCode = 360;
		String serviceUrl = "lm/" + companyID + "/events";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("ac", activationCode);
		values.put("ec", eventCode);

		try {
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, values, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<EventInfo> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<EventInfo>>() {
							}.getType());

			// A failed lookup is reported as ActivationFailedException with the server's error
			// code and message.
			if (!typedResult.isoK())
				throw new ActivationFailedException(typedResult.getError()
						.getCode(), typedResult.getError().getMessage());

			return typedResult.getData();
		} catch (Exception e) {
			// Rethrows without printing or logging.
			throw e;
		}
	}

	public boolean submitBCard(String readerSerial,
			String companyID, String eventID, String eventTag,
			BCardInfo bCardInfo, int cardType, TagInfo tagInfo, UUID scanID,
			String deviceName, String bTagID, int leadType) throws HttpResponseException,
			URISyntaxException, IOException, Exception {
		// Code 10000 is registered as UTF-8 plain text for the zipped lead JSON.
		int dataRequestCode = 10000;
		// The path uses the trimmed companyID, while requestDataZipped below receives it
		// untrimmed.
		String serviceUrl = "lm/" + companyID.trim() + "/events/"
				+ eventID + "/leads";

		ContentValues values = new ContentValues();
		// A non-null readerSerial argument overrides the instance serial for this request only.
		values.put("rs", readerSerial == null ? this.readerSerial
				: readerSerial);
		values.put("ct", String.valueOf(cardType));
		values.put("scid", scanID != null ? scanID.toString() : "");
		values.put("sd", bCardInfo.getScanDate() != null ? formatToIso8601(bCardInfo
				.getScanDate()) : "");
		// The "ac" value here is the eventTag argument.
		values.put("ac", eventTag);
		// The current operation mode is read from preferences on each call.
		values.put("md",
				PreferenceHelper.getPreferenceStringValue(context,
						"operationMode"));
		values.put("fn", deviceName == null ? "" : deviceName);
		values.put("btid", bTagID == null ? "" : bTagID);
		values.put("lt", String.valueOf(leadType));

		// Tag type and model are only sent when tagInfo exists; a null type or model inside it is
		// sent as "".
		if (tagInfo != null) {
			values.put("cdt",
					tagInfo.getTagType() != null ? tagInfo.getTagType() : "");
			values.put("cm",
					tagInfo.getTagModel() != null ? tagInfo.getTagModel() : "");
		}

		// Clears identifiers and card data on the caller's object and minifies it before
		// serializing, so the caller's bCardInfo is changed after the call.
		bCardInfo.setbLiveTagCompanyID(null);
		bCardInfo.setbLiveTagEventID(null);
		bCardInfo.setBLiveTagID(null);
		bCardInfo.setScanID(null);
		bCardInfo.setActivationCode(null);
		bCardInfo.setCardData(null);

		bCardInfo.minify();
		String jsonData = "";

		try {
			// Removes every character outside printable ASCII, for example "AB\r\n12" becomes
			// "AB12". A null chip throws NullPointerException here, which the catch logs and
			// rethrows.
			String bCardChip = bCardInfo.getBCardChip().replaceAll("[^\\p{Print}]", "");
			bCardInfo.setBCardChip(bCardChip);

			Gson gson = GsonUtils.createGson();

			jsonData = gson.toJson(bCardInfo);

			CacheOperationResult result = this.requestDataZipped(companyID,
					dataRequestCode, serviceUrl, values, jsonData,
					WebServiceClient.WebMethod.POST, null);
			String jsonString = result.getOperationResultRaw();
			// Parsed against the raw OperationResult class, since only the ok flag is read.
			OperationResult<?> typedResult = GsonUtils.createGson().fromJson(
					jsonString, OperationResult.class);

			return typedResult.isoK();
		} catch (Exception e) {
			e.printStackTrace();
			String errorLog = "LogDate: " + new Date().toString() +
					"\nCompanyID: " + companyID +
					"\nEventID: " + eventID +
					"\nURL: " + serviceUrl +
					"\nQueryString: " + values.toString() +
					"\nLead JSON: " + jsonData +
					"\nException: " + e.toString() + "\n\n";
			CommonHelper.logErrorLocal(context, errorLog);
			throw e;
		}
	}

	public boolean sendLeadContent(String companyID, String eventID, String badgeCode, String scanID, UUID[] contentList, String activationCode) throws Exception {
		// Code 15000 selects this request's cache entry.
		int dataRequestCode = 15000;
		String serviceUrl = "lm/" + companyID + "/events/" + eventID + "/contentemail";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("ac", activationCode);
		values.put("lbid", badgeCode);
		// scanID is not defaulted, so a null value is put into the query as null.
		values.put("scid", scanID);

		try {
			// The content UUIDs are serialized as a JSON array body; Gson turns a null array into
			// the text "null".
			CacheOperationResult result = this.requestData(
					companyID, dataRequestCode, serviceUrl, values, GsonUtils.createGson().toJson(contentList),
					WebServiceClient.WebMethod.POST, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = GsonUtils.createGson().fromJson(
					jsonString, OperationResult.class);

			return typedResult.isoK();
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean submitBCardComments(String companyID, String eventTag,
			String eventID, UUID scanID, BCardComments bCardComments)
					throws Exception {
		// Code 13000 selects this request's cache entry.
		int dataRequestCode = 13000;
		// A null scanID puts "0" in the path, for example ".../scans/0/comments".
		String serviceUrl = "lm/" + companyID + "/events/" + eventID
				+ "/scans/" +
				(scanID != null ? scanID.toString() : "0") + "/comments";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("ac", eventTag);
		// Serialized before the try block, so a failure here is neither printed nor logged.
		String jsonData = GsonUtils.createGson().toJson(bCardComments);

		try {
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, values, jsonData, WebServiceClient.WebMethod.POST, null, false);
			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = GsonUtils.createGson().fromJson(
					jsonString, OperationResult.class);

			return typedResult.isoK();
		} catch (Exception e) {
			e.printStackTrace();
			String errorLog = "LogDate: " + new Date().toString() +
					"\nCompanyID: " + companyID +
					"\nEventID: " + eventID +
					"\nURL: " + serviceUrl +
					"\nQueryString: " + values.toString() +
					"\nLead Comments JSON: " + jsonData +
					"\nException: " + e.toString() + "\n\n";
			CommonHelper.logErrorLocal(context, errorLog);
			throw e;
		}

	}

	public ActivationResult requestActivation(ActivationData activationData, String clientVersion) throws HttpResponseException,
	URISyntaxException,
	IOException, Exception {
		// Code 300 is registered as UTF-8 plain text for the JSON body.
		int dataRequestCode = 300;
		// Gives "mf/activate", built from the qualifier constant.
		String serviceUrl = checksumMethodQualifier + "/activate";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("cv", clientVersion == null ? "" : clientVersion);

		Gson gson = GsonUtils.createGson();
		String jsonData = gson.toJson(activationData);

		try {
			// No company is known yet when activating, so null is passed as the company.
			CacheOperationResult result = this.requestData(null,
					dataRequestCode, serviceUrl, values, jsonData, WebServiceClient.WebMethod.POST, null, false);
			String jsonString = result.getOperationResultRaw();
			OperationResult<ActivationResult> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<ActivationResult>>() {
							}.getType());

			// A refusal becomes ActivationFailedException with the server's error code and
			// message; the catch logs it locally with the activation JSON and rethrows it.
			if (!typedResult.isoK())
				throw new ActivationFailedException(typedResult.getError()
						.getCode(), typedResult.getError().getMessage());
			return typedResult.getData();
		} catch (Exception e) {
			e.printStackTrace();
			String errorLog = "LogDate: " + new Date().toString() +
					"\nURL: " + serviceUrl +
					"\nQueryString: " + values.toString() +
					"\nActivation JSON: " + jsonData +
					"\nException: " + e.toString() + "\n\n";
			CommonHelper.logErrorLocal(context, errorLog);
			throw e;
		}
	}

	/**
	 * An inner class, so an instance needs an enclosing MyFairCacheManager; it carries the
	 * server's error code next to the message.
	 */
	public class SubmissionFailedException extends Exception {

		private static final long serialVersionUID = 3241066837704643529L;
		private int errorCode;

		public int getErrorCode() {
			return this.errorCode;
		}

		public SubmissionFailedException(int errorCode) {
			this.errorCode = errorCode;
		}

		public SubmissionFailedException(int errorCode, String detailMessage) {
			super(detailMessage);
			this.errorCode = errorCode;
		}

		public SubmissionFailedException(int errorCode, Throwable throwable) {
			super(throwable);
			this.errorCode = errorCode;
		}

		public SubmissionFailedException(int errorCode, String detailMessage,
				Throwable throwable) {
			super(detailMessage, throwable);
			this.errorCode = errorCode;
		}
	}

	/**
	 * Also an inner class. It is thrown by getEventByCode, requestActivation, releaseActivation
	 * and getProcessedLeads whenever the server reports failure.
	 */
	public class ActivationFailedException extends Exception {

		private static final long serialVersionUID = 1359707592148327540L;
		private int errorCode;

		public ActivationFailedException(int errorCode) {
			this.errorCode = errorCode;
		}

		public ActivationFailedException(int errorCode, String detailMessage) {
			super(detailMessage);
			this.errorCode = errorCode;
		}

		public ActivationFailedException(int errorCode, Throwable throwable) {
			super(throwable);
			this.errorCode = errorCode;
		}

		public ActivationFailedException(int errorCode, String detailMessage,
				Throwable throwable) {
			super(detailMessage, throwable);
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return this.errorCode;
		}
	}

	// /rs=(reader serial)&ac=(activation code)
	public boolean releaseActivation(String companyID, String activationCode)
			throws Exception {
		// Code 350 selects this request's cache entry.
		int dataRequestCode = 350;
		// The prefix is written literally here and has the same value as checksumMethodQualifier.
		String serviceUrl = "mf/deactivate";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("ac", activationCode);
		try {
			// A POST request with no body; everything is sent in the query.
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, values, null, WebServiceClient.WebMethod.POST, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = GsonUtils.createGson()
					.fromJson(jsonString, OperationResult.class);

			// A refused deactivation is reported as ActivationFailedException, so a normal return
			// from this method is always true.
			if (!typedResult.isoK())
				throw new ActivationFailedException(typedResult.getError()
						.getCode(), typedResult.getError().getMessage());

			return typedResult.isoK();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// /ac=(activation code)&nm=(device name)&md=(operation mode)
	// service url: /lm/{companyid}/events/{eventid}/devices/{readerSerial}/friendlyName
	public boolean setDeviceName(String companyID, String eventID, String activationCode, String deviceName)
			throws Exception {
		// Code 340. The reader serial is a path segment here, so no "rs" query value is sent.
		int dataRequestCode = 340;
		String serviceUrl = "lm/" + companyID + "/events/" + eventID + "/devices/" + this.readerSerial + "/friendlyName";

		ContentValues params = new ContentValues();
		params.put("ac", activationCode);
		params.put("nm", deviceName);
		// The operation mode is read from preferences on each call, as in submitBCard.
		params.put("md",
				PreferenceHelper.getPreferenceStringValue(context,
						"operationMode"));

		try {
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, params, null,
					WebServiceClient.WebMethod.POST, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = GsonUtils.createGson()
					.fromJson(jsonString, OperationResult.class);

			return typedResult.isoK();
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean submitBusinessCardPhoto(String companyID, String eventID, String badgeCode, Date scanDate, String filename, String activationCode) throws Exception {
		// Code 370 is registered with content type image/jpeg.
		int dataRequestCode = 370;
		Gson gson = GsonUtils.createGson();
		String serviceUrl = "lm/"
				+ (companyID != null ? companyID : CommonHelper.CompanyID)
				+ "/events/"
				+ eventID
				+ "/leads/"
				+ badgeCode
				+ "/businessCardPhoto";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("sd", formatToIso8601(scanDate));
		values.put("ac", activationCode);
		InputStream is = null;

		try {
			// open file stream
			String dirPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// Unlike submitPhotoAnswer, this method has no fallback folder, so a missing file
			// throws FileNotFoundException straight away.
			File filePath = new File(dirPath + File.separator + "BCardReader"
					+ File.separator + filename);

			is = new FileInputStream(filePath);
			values.put("fLength", String.valueOf(filePath.length()));

			CacheOperationResult result = this.requestData(
					companyID != null ? companyID : CommonHelper.CompanyID,
							dataRequestCode, serviceUrl, values, is,
							WebServiceClient.WebMethod.POST, null);

			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = gson.fromJson(jsonString,
					new TypeToken<OperationResult<?>>() {
					}.getType());

			// Early close after the response; the finally block repeats it with no further effect.
			try {
				is.close();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}

			return typedResult.isoK();
		} catch (HttpResponseException responseException) {
			responseException.printStackTrace();
			throw responseException;
		} catch (JsonSyntaxException jsonException) {
			jsonException.printStackTrace();
			throw jsonException;
		} catch (URISyntaxException uriSyntaxException) {
			uriSyntaxException.printStackTrace();
			throw uriSyntaxException;
		} catch (IOException ioException) {
			ioException.printStackTrace();
			throw ioException;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			System.gc();
		}
	}

	// /rs=(reader serial)&ac=(activation code)&lbid=(badge code)&ct=(1 =
	// Converted, 2 = Unconverted)
	public BCardInfo[] getProcessedLeads(String companyID, String eventID,
			String activationCode, String badgeCode, int contType)
					throws Exception {
		// Uses request code 360, the same key as getEventByCode, so both requests share that
		// CacheParameter entry.
		int dataRequestCode = 360;
		String serviceUrl = "lm/" + companyID + "/events/" + eventID
				+ "/processedLeads";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("ac", activationCode);
		values.put("lbid", badgeCode);
		// contType is sent as text, for example 1 becomes "1".
		values.put("ct", String.valueOf(contType));

		try {
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, values, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<BCardInfo[]> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<BCardInfo[]>>() {
							}.getType());

			// A failure is reported as ActivationFailedException, as in getEventByCode.
			if (!typedResult.isoK())
				throw new ActivationFailedException(typedResult.getError()
						.getCode(), typedResult.getError().getMessage());

			return typedResult.getData();
		} catch (Exception e) {
			throw e;
		}

	}

	public BCardInfo getFIRALead(String companyID, String eventID,
			String activationCode, String badgeCode, String email)
					throws Exception {
		// Code 400 selects this request's cache entry.
		int dataRequestCode = 400;
		String serviceUrl = "lm/" + companyID + "/events/" + eventID
				+ "/firalead";

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("ac", activationCode);
		values.put("bc", badgeCode);
		values.put("em", email);

		try {
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, values, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<BCardInfo> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<BCardInfo>>() {
							}.getType());

			// A failure is reported as ExceptionHandling.RequestException with the server's code
			// and message.
			if (!typedResult.isoK())
				throw new ExceptionHandling.RequestException(typedResult.getError().getCode(),
						typedResult.getError().getMessage());
			else
				return typedResult.getData();

		} catch (Exception e) {
			throw e;
		}
	}

	public BCardInfo submitLeadRequest(String companyID, String eventID, String activationCode, BadgeInfo badgeInfo, String deviceName) throws Exception {
		try {
			// Code 2000 is registered as UTF-8 plain text for the zipped badge JSON.
			int dataRequestCode = 2000;
			// A null eventID falls back to the event ID stored in badgeInfo.
			String serviceUrl = "lm/" + companyID + "/events/"
					+ (eventID != null ? eventID : badgeInfo.getEventID()) + "/badgelead";

			ContentValues values = new ContentValues();
			values.put("rs", this.readerSerial);
			// Null arguments fall back to the values in badgeInfo; these fallbacks are read before
			// the fields are cleared below.
			values.put("ac", activationCode != null ? activationCode : badgeInfo.getActivationCode());
			values.put("fn", deviceName != null ? deviceName : badgeInfo.getDeviceName());

			// Clears fields already sent in the path or query so they are left out of the body;
			// this changes the caller's badgeInfo.
			badgeInfo.setActivationCode(null);
			badgeInfo.setDeviceName(null);
			badgeInfo.setEventID(null);

			String jsonData = GsonUtils.createGson().toJson(badgeInfo);

			CacheOperationResult result = this.requestDataZipped(companyID,
					dataRequestCode, serviceUrl, values, jsonData,
					WebServiceClient.WebMethod.POST, null);
			String jsonString = result.getOperationResultRaw();
			OperationResult<BCardInfo> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<BCardInfo>>() {
							}.getType());

			// A failure becomes SubmissionFailedException, which the final catch prints and
			// rethrows.
			if (!typedResult.isoK())
				throw new SubmissionFailedException(typedResult.getError().getCode(), typedResult.getError().getMessage());
			else
				return typedResult.getData();
		} catch (HttpResponseException e) {
			e.printStackTrace();
			throw e;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			throw e;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	public boolean submitTrafficLog(String companyID, String clientVersion, TrafficRecord[] traffics, String odID)
			throws HttpResponseException, URISyntaxException, IOException, Exception {
		// Code 99999 is registered as UTF-8 plain text for the zipped traffic JSON.
		int dataRequestCode = 99999;
		String serviceUrl = "lm/" + companyID + "/readers/" + this.readerSerial + "/deviceTraffic";

		ContentValues values = new ContentValues();
		// clientVersion is not defaulted, unlike in requestActivation.
		values.put("cv", clientVersion);
		values.put("odid", odID == null ? "" : odID);

		Gson gson = GsonUtils.createGson();
		// The whole array is serialized into one JSON body.
		String jsonData = gson.toJson(traffics);

		try {

			CacheOperationResult result = this.requestDataZipped(companyID,
					dataRequestCode, serviceUrl, values, jsonData, WebServiceClient.WebMethod.POST, null);
			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = GsonUtils.createGson().fromJson(
					jsonString, new TypeToken<OperationResult<?>>() {
					}.getType());

			return typedResult.isoK();
		} catch (HttpResponseException e) {
			e.printStackTrace();
			throw e;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			throw e;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	public boolean submitDeviceStatus(String companyID, DeviceStatus deviceStatus, String odID)
			throws HttpResponseException, URISyntaxException, IOException, Exception {
		// Code 1000 is registered as UTF-8 plain text. The reader serial is in the path, so only
		// "odid" goes in the query.
		int dataRequestCode = 1000;
		String serviceUrl = "lm/" + companyID + "/readers/" + this.readerSerial + "/deviceStatus";

		ContentValues values = new ContentValues();
		values.put("odid", odID == null ? "" : odID);

		Gson gson = GsonUtils.createGson();
		String jsonData = gson.toJson(deviceStatus);

		try {
			CacheOperationResult result = this.requestDataZipped(companyID,
					dataRequestCode, serviceUrl, values, jsonData, WebServiceClient.WebMethod.POST, null);
			String jsonString = result.getOperationResultRaw();
			OperationResult<?> typedResult = GsonUtils.createGson().fromJson(
					jsonString, new TypeToken<OperationResult<?>>() {
					}.getType());

			return typedResult.isoK();

		} catch (HttpResponseException e) {
			e.printStackTrace();
			throw e;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			throw e;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public ExperientLeadInfo getExperientLead(
			final String apikey, final String activationcode,
			final String badgeid, final String qrcode) throws Exception {
		// No request code is passed here, so none of the setCacheSetup entries applies to this
		// call.
		String serviceUrl = "lm/experient";

		ContentValues values = new ContentValues();
		values.put("apikey", apikey);
		values.put("actcode", activationcode);
		values.put("badgeid", badgeid);
		values.put("barcode", qrcode);

		try {
			// A GET request whose raw JSON is parsed as an ExperientResponse, not as an
			// OperationResult.
			String JSONresult = this.callWebService(serviceUrl, values, null,
					WebServiceClient.WebMethod.GET, null, null, false);
			// A null or empty body returns null rather than throwing.
			if (JSONresult != null && !JSONresult.equalsIgnoreCase("")) {
				Gson gson = GsonUtils.createGson();
				ExperientResponse response = gson.fromJson(JSONresult, ExperientResponse.class);
				if (response != null) {
					if (response.isSuccess())
						return response.getLeadInfo();
					else {
						// On failure, only the first message's severity and text are used in the
						// exception; a failure with no messages returns null, the same as an empty
						// reply.
						if (response.getMessages() != null
								&& response.getMessages().length > 0)
							throw new ExceptionHandling.RequestException(
									response.getMessages()[0].getSeverity(),
									response.getMessages()[0]
											.getMessage());
						else
							return null;

					}
				} else
					return null;
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public BCardInfo getMyFairQrBadge(String companyID, String activationCode,
			int thirdPartyServiceType, String eventID,
			String thirdPartyLeadParameters) throws Exception {
		// Code 112. The service type becomes the last path segment, for example 3 gives
		// ".../thirdpartylead/3".
		int dataRequestCode = 112;
		String serviceUrl = "lm/" + companyID + "/events/" + eventID
				+ "/thirdpartylead/" + String.valueOf(thirdPartyServiceType);

		ContentValues values = new ContentValues();
		values.put("rs", this.readerSerial);
		values.put("ac", activationCode);
		values.put("params", thirdPartyLeadParameters);

		try {
			CacheOperationResult result = this.requestData(companyID,
					dataRequestCode, serviceUrl, values, null, false);

			String jsonString = result.getOperationResultRaw();
			OperationResult<BCardInfo> typedResult = GsonUtils
					.createGson()
					.fromJson(
							jsonString,
							new TypeToken<OperationResult<BCardInfo>>() {
							}.getType());

			// The ok flag is not checked, so a failed reply returns whatever data the body holds,
			// possibly null.
			return typedResult.getData();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

}
