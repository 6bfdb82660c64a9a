package ralmetix.AndroidHelper.lang;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 
 * Das DateHelper soll bei dem Datums Funktionen helfen
 * bzw. generell diese bereitstellen.
 * 
 * 
 */
public class DateHelper {
	
	/**
	 * Konvertiert Minuten Offset nach GMT in ein TimeZone Objekt um.
	 * TimeZone ist schwierig zu bilden.
	 * 
	 * -240 ergibt "GMT-04:00"
	 * 
	 * @param offsetMinutes
	 * @return zugehoeriges TimeZone Objekt
	 */
	public static TimeZone getTimeZoneForOffsetMinutes(long offsetMinutes) {
		
		// The sign is kept apart so the duration is built from a non-negative value: -240 becomes
		// 4 h 0 min, giving "GMT-04:00".
		String timezoneOffsetSign = "+";
		if(offsetMinutes < 0) {
			timezoneOffsetSign = "-";
			offsetMinutes *=-1;
		}
		
		// The days part is not used, so offsets of 24 hours or more lose it: 1500 min is 1 d 1 h,
		// giving "GMT+01:00".
		TimeDuration timezoneDuration = TimeDuration.fromMinutes(offsetMinutes);
		String timezoneOffsetFormatted = String.format("GMT%1$s%2$02d:%3$02d"
				,timezoneOffsetSign
				,timezoneDuration.getHours()
				,timezoneDuration.getMinutes()
				);
		
		TimeZone timezone = TimeZone.getTimeZone(timezoneOffsetFormatted);
		
		return timezone;
		
	}    
	
	
	/**
	 * Wandelt einen String in ein Datum um.
	 * 
	 * @param InputDate Datum im Format yyyy-MM-dd HH:mm:ss
	 * @return Datum
	 */
	public static Date StringToDateSeconds(String InputDate) {
		
		// pruefen ob das Datum leer ist
		if (InputDate.equals("")) {
			// Only the empty string gives null; a null argument throws NullPointerException.
			return null;
		}
		
		// Initialisieren der Arrays
		char[] year = new char[4];
		char[] month = new char[2];
		char[] day = new char[2];
		char[] hour = new char[2];
		char[] minute = new char[2];
		char[] seconds = new char[2];
		
		// eingabe der Datums String
		StringBuffer buf = new StringBuffer(InputDate);
		// Fixed positions. The separators at indexes 4, 7, 10, 13 and 16 are skipped without
		// checking. Input shorter than 19 characters throws.
		buf.getChars(0, 4, year, 0);
		buf.getChars(5, 7, month, 0);
		buf.getChars(8, 10, day, 0);
		buf.getChars(11, 13, hour, 0);
		buf.getChars(14, 16, minute, 0);
		buf.getChars(17, 19, seconds, 0);
		
		// The result uses the default time zone. Milliseconds are not cleared, so they come from
		// the current time.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.parseInt(new String(year)));
		// Calendar months count from 0.
		cal.set(Calendar.MONTH, (Integer.parseInt(new String(month)))-1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(new String(day)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(new String(hour)));
		cal.set(Calendar.MINUTE, Integer.parseInt(new String(minute)));
		cal.set(Calendar.SECOND, Integer.parseInt(new String(seconds)));
		
		return cal.getTime();
	}	
	

	private static class DateFormatField {
		public String fmt;
		public int date_field;

		public DateFormatField(String fmt, int date_field) {
			this.fmt = fmt;
			this.date_field = date_field;
		}
	}
	
	//formatiert Datum in einem Format
    private static DateFormatField[] DATE_FIELDS = {
        new DateFormatField("hh", Calendar.HOUR_OF_DAY),
        new DateFormatField("dd", Calendar.DATE),
        new DateFormatField("M", Calendar.MONTH),
        new DateFormatField("d", Calendar.DAY_OF_WEEK),
        new DateFormatField("y", Calendar.YEAR),
        new DateFormatField("m", Calendar.MINUTE),
        new DateFormatField("s", Calendar.SECOND)
    }; 
	

	/**
	 * Formatiert das Datum in einem Format. 
	 * 
	 * @param fmt Format des Datums (hh:mm:ss)
	 * @param date Datum
	 * @return String mit dem Datum im entsprechenden Format
	 */
	public static String FormatDate(String fmt, Date date) {
	    Calendar c = Calendar.getInstance();
	    c.setTime(date);
	    String res = fmt;
	    // Order of DATE_FIELDS matters: "hh" and "dd" must be handled before "d", and "M" before
	    // "m". Matching is case-sensitive. "hh" gives 0-23 and "d" gives day of week 1-7.
	    for (DateFormatField element : DATE_FIELDS) {
	        // Only the first occurrence of each token is replaced. Replacements are digits, so
	        // later tokens cannot match inserted text.
	        int pos = res.indexOf(element.fmt);
	        if (pos != -1) {
	        	int val = c.get(element.date_field);
                String r;

                switch (element.date_field) {
                    case Calendar.YEAR:
                        r = FormatNumber(val, 4);
                        break;
                    case Calendar.MONTH:
                        //Monatskomponente zaehlt von 0-11, daher +1 dazu
                        r = FormatNumber(val + 1, 2);
                        break;
                    default:
                        r = FormatNumber(val, 2);
                }    	        	
	            // Replaces the token together with any directly following repeats of its last
	            // letter; the rest of the format is kept verbatim.
	            int end = pos + element.fmt.length();
	            char last = element.fmt.charAt(element.fmt.length() - 1);
	            while (end < res.length() && res.charAt(end) == last) {
	                end++;
	            }
	            res = res.substring(0, pos) + r + res.substring(end);
	        }
	    }
	    return res;
	}

	/**
	 * Basis Funktion fuer die Datumsformatierung
	 * 
	 * fuehrende Nullen anhaengen, aufgrund von festgelegten Formats
	 * 
	 * @param num Zahl die formatiert wird
	 * @param digits Gewuenschte Anzahl an Ziffern
	 * @return String mit der Zahl im gewuenschten Format
	 */

	public static String FormatNumber(long num, int digits) {
	    // Pads only, never truncates: (7, 2) gives "07", (2024, 2) stays four digits. A minus sign
	    // counts towards the length.
	    String res = String.valueOf(num);
	    while (res.length() < digits) {
	        res = "0" + res;
	    }
	    return res;    
	}
	    
    public static String formatToIso8601(Date date)
    {
        // null gives an empty string; otherwise the default time zone is used.
        return date != null
                ? DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(date)
                : "";
    }

}
