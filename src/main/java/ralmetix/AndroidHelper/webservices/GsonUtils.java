/*
 * Builds one shared Gson for an upper-camel-case JSON format and converts Date values to and from
 * the /Date(ms±hhmm)/ string form. createGson creates the instance on its first call and returns
 * the same one afterwards. Only fields marked @Expose are read or written, and JSON names start
 * upper-case, so a field oK maps to "OK".
 */
package ralmetix.AndroidHelper.webservices;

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

import java.lang.reflect.Type;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GsonUtils {
	private static Gson gson;

	public static Gson createGson() {
		if (gson == null) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			gsonBuilder.excludeFieldsWithoutExposeAnnotation();
			gsonBuilder.registerTypeAdapter(Date.class, new DateJsonDeserializer());
			gsonBuilder.registerTypeAdapter(Date.class, new DateJsonSerializer());
			gson = gsonBuilder.create();
		}
		return gson;
	}
	
	public static class DateJsonDeserializer implements JsonDeserializer<Date> {

		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Matches dates of the form /Date(milliseconds[+-offset])/
			final String msJSONDatePattern = "\\/(Date\\(((?:-?).*?)((?:\\+|\\-).*)?\\))\\/";

			Pattern pattern = java.util.regex.Pattern.compile(msJSONDatePattern);
			Matcher matcher = pattern.matcher(json.getAsJsonPrimitive().getAsString());
			matcher.matches();

			// group(3) depends on the matches() call above; for "/Date(1000+0100)/" group 2 is
			// "1000" and group 3 is "+0100".
			matcher.group(3);

			// The whole match is replaced by group 2, so the offset is dropped and "1000" becomes
			// new Date(1000).
			String result = matcher.replaceAll("$2");
			Date theResult = new Date(Long.valueOf(result).longValue());

			return theResult;
		}

	}
	
	public static class DateJsonSerializer implements JsonSerializer<Date> {

		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getRawOffset();
			String sign = offset >= 0 ? "+" : "-";
			// A raw offset of +5:30 (19800000 ms) gives hours 5 and minutes 330 % 60 = 30, so
			// "+0530"; for -3:30 both parts come out positive, giving "-0330".
			int hours = offset > 0 ? offset / 3600000 : -(offset / 3600000);
			String s = String.format("%s%02d%02d", sign, hours, Math.abs((offset / 60000) % 60));
			String res = String.format("/Date(%d%s)/", src.getTime(), s);

			return new JsonPrimitive(res);
		}

	}

}
