/*
 * Builds one shared Gson instance for the service's JSON: upper-camel member names, only @Expose
 * fields, and custom adapters for polymorphic questionnaire and answer items, traffic records,
 * dates in the /Date(ms±hhmm)/ form and byte arrays as Base64. createGson must have run before any
 * nested deserializer is used, since each reads the same static field to decode the concrete
 * subclass. Those subclasses have no adapter registered for their exact type, so the nested call
 * does not loop back into the handler.
 */
package ralmetix.MyFair.webservice;

import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import ralmetix.AndroidHelper.webservices.ITrafficObject;
import ralmetix.AndroidHelper.webservices.TrafficRecord;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.AnswerSetAnswer;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.AnswerSetSectionAnswer;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.Section;
import ralmetix.MyFair.model.SectionAnswer;
import ralmetix.MyFair.model.TrafficInfo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GsonUtils {
	/**
	 * Built lazily on the first createGson call, then reused by every later call and by the nested
	 * handlers.
	 */
	private static Gson gson = null;

	public static Gson createGson() {

		if (gson == null) {

			GsonBuilder gsonBuilder = new GsonBuilder();

			// Field leadInfo maps to JSON key LeadInfo, which is why the handlers read the
			// capitalised Type member.
			gsonBuilder
					.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);

			// Fields lacking @Expose are neither read nor written.
			gsonBuilder.excludeFieldsWithoutExposeAnnotation();

			gsonBuilder.registerTypeAdapter(QuestionnaireItem.class,
					new QuestionnaireItemSerializationHandler());

			gsonBuilder.registerTypeAdapter(AnswerSetItem.class,
					new AnswerSetItemSerializationHandler());

			gsonBuilder.registerTypeAdapter(QuestionnaireAnswer.class,
					new QuestionnaireAnswerSerializationHandler());

			// Same type as the line above: this adapter serializes and the earlier one
			// deserializes, so both directions are covered.
			gsonBuilder.registerTypeAdapter(QuestionnaireAnswer.class,
					new QuestionnaireAnswermySerializationHandler());

			gsonBuilder.registerTypeAdapter(TrafficRecord.class,
					new TrafficRecordSerializationHandler());

			// Date gets a deserializer here and a serializer on the next line.
			gsonBuilder.registerTypeAdapter(Date.class,
					new DateJsonDeserializer());

			gsonBuilder.registerTypeAdapter(Date.class, new DateJsonSerializer());

			gsonBuilder.registerTypeAdapter(byte[].class,
					new Base64EncodedSerializer());

			gson = gsonBuilder.create();

		}

		return gson;

	}

	private static class QuestionnaireItemSerializationHandler implements
			JsonDeserializer<QuestionnaireItem> {

		@Override
		public QuestionnaireItem deserialize(JsonElement json,
				Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {

			// Requires a numeric Type member; an unrecognised number yields a null item rather
			// than an exception.
			int itemType = json.getAsJsonObject().get("Type").getAsInt();

			QuestionnaireItem item;

			switch (itemType) {

			case 0:
				// Type 0: a question
				item = gson.fromJson(json, Question.class);
				break;
			case 1:
				// Type 1: a section
				item = gson.fromJson(json, Section.class);
				break;
			default:
				item = null;
				break;

			}

			return item;
		}

	}

	private static class AnswerSetItemSerializationHandler implements
			JsonDeserializer<AnswerSetItem> {

		@Override
		public AnswerSetItem deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			int itemType = json.getAsJsonObject().get("Type").getAsInt();

			AnswerSetItem item;

			switch (itemType) {

			case 0:
				// Type 0: an answer
				item = gson.fromJson(json, AnswerSetAnswer.class);
				break;
			case 1:
				// Type 1: a section answer
				item = gson.fromJson(json, AnswerSetSectionAnswer.class);
				break;
			default:
				item = null;
				break;

			}

			return item;
		}

	}

	private static class QuestionnaireAnswerSerializationHandler implements
			JsonDeserializer<QuestionnaireAnswer> {

		@Override
		public QuestionnaireAnswer deserialize(JsonElement json,
				Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			int itemType = json.getAsJsonObject().get("Type").getAsInt();

			QuestionnaireAnswer item;

			switch (itemType) {

			case 0:
				// Type 0: an answer
				item = gson.fromJson(json, Answer.class);
				break;
			case 1:
				// Type 1: a section answer
				item = gson.fromJson(json, SectionAnswer.class);
				break;
			default:
				item = null;
				break;

			}

			return item;
		}

	}

	private static class QuestionnaireAnswermySerializationHandler implements
			JsonSerializer<QuestionnaireAnswer> {

		@Override
		public JsonElement serialize(QuestionnaireAnswer src, Type typeOfSrc,
				JsonSerializationContext context) {

			JsonElement el = null;

			// Serializing with the concrete class writes that class's own fields and does not
			// re-enter this serializer; any other subtype produces null.
			if (src instanceof Answer)
				el = context.serialize(src, Answer.class);
			else if (src instanceof SectionAnswer)
				el = context.serialize(src, SectionAnswer.class);

			return el;
		}

	}

	public static class DateJsonDeserializer implements JsonDeserializer<Date> {
		public Date deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {

			Date d = null;

			try {
				// Group 2 captures the signed milliseconds and group 3 the optional offset; for
				// /Date(1500+0100)/ group 2 is 1500 and group 3 is +0100.
				String JSONDateToMilliseconds = "\\/(Date\\(((?:-?).*?)((?:\\+|\\-).*)?\\))\\/";

				Pattern r = Pattern.compile(JSONDateToMilliseconds);

				Matcher m = r.matcher(json.getAsJsonPrimitive().getAsString());

				m.matches();

				// throws when the text is not a /Date(...)/ value
				m.group(3);

				// Because the whole text matched, replacing the match with group 2 leaves only the
				// digits, so the offset is dropped and the number is taken as epoch milliseconds.
				String result = m.replaceAll("$2");

				d = new Date(new Long(result));

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Fallback for plain day/month/year text, parsed in the device's default time zone; if
			// this also fails the method returns null.
			if (d == null) {
				try {

					SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy");

					d = format.parse(json.getAsJsonPrimitive().getAsString());

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return d;

		}
	}

	public static class DateJsonSerializer implements JsonSerializer<Date> {

		@Override
		public JsonElement serialize(Date src, Type typeOfSrc,
				JsonSerializationContext context) {

			// Only the raw offset is used, so daylight saving is not reflected in the written
			// suffix.
			TimeZone tz = TimeZone.getDefault();

			int rawOffset = tz.getRawOffset();

			// Builds a sign plus two-digit hours and minutes: a raw offset of 19800000 ms gives 5
			// hours and 330 % 60 = 30 minutes, so +0530, while -18000000 gives -0500.
			String result = String.format("%s%02d%02d",
					rawOffset >= 0 ? "+" : "-",
					rawOffset > 0 ? rawOffset / (60 * 60 * 1000)
							: -(rawOffset / (60 * 60 * 1000)),
					Math.abs(rawOffset / (60 * 1000) % 60));

			// A Date at epoch millisecond 0 in the +0530 zone is written as /Date(0+0530)/, the
			// form the deserializer above reads back.
			String f = String.format("/Date(%d%s)/", src.getTime(), result);

			return new JsonPrimitive(f);

		}
	}

	private static class TrafficRecordSerializationHandler implements
			JsonSerializer<ITrafficObject> {

		@Override
		public JsonElement serialize(ITrafficObject src, Type type,
				JsonSerializationContext context) {

			JsonElement result = null;

			// Only concrete TrafficRecord instances are mapped; anything else, or any exception
			// while copying, yields null.
			if (src instanceof TrafficRecord) {

				try {
					// Copies the record's ID, call date, per-call byte counts and total byte
					// counts into the short-named TrafficInfo fields, which then go through normal
					// serialization.
					TrafficInfo ti = new TrafficInfo();

					ti.setID(((TrafficRecord) src).getTrafficRecordID());

					ti.setDT(((TrafficRecord) src).getCallDate());

					ti.setIN(((TrafficRecord) src).getIncomingByteCount());
					ti.setOU(((TrafficRecord) src).getOutgoingByteCount());

					ti.setTI(((TrafficRecord) src)
							.getTotalIncomingByteCount());
					ti.setTO(((TrafficRecord) src)
							.getTotalOutgoingByteCount());

					result = context.serialize(ti, TrafficInfo.class);

				}

				catch (Exception ex) {

					ex.printStackTrace();

				}
			}

			return result;
		}

	}

	private static class Base64EncodedSerializer implements JsonSerializer<byte[]> {
		public JsonElement serialize(byte[] src, Type typeOf,
				JsonSerializationContext context) {
			// NO_WRAP keeps the Base64 text on one line without line breaks, so it fits in a
			// single JSON string.
			return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
		}
	}

}
