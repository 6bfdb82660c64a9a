/*
 * Loads a per-event mapping file from external storage and uses it to split raw scanned records
 * into BCardInfo contact fields. getMappingFromFile fills the event ID, an ordered delimiter list
 * and a 1-based position for each field. parseRawBCard reads that shared state, so loading must
 * happen first; with no delimiters loaded, any non-empty input throws BCardMappingException. The
 * file is divided by the marker lines [EventID], [Delimiters] and [Mapping], and [Delimiters] must
 * come before [Mapping].
 */
package ralmetix.MyFair;

import android.os.Environment;

import ralmetix.MyFair.model.BCardInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BarcodeMapping {

	/**
	 * Codes of characters that a mapping-file line may hold on its own. trim() would blank such a
	 * line, so getMappingFromFile compares the raw line with each of these and keeps it as a
	 * delimiter.
	 */
	public static final byte TAB_ASCII_CODE = 9;
	public static final byte LF_ASCII_CODE = 13;
	public static final byte SPACE_ASCII_CODE = 32;
	public static final byte ETX_ASCII_CODE = 3;
	public static final byte ESCAPE_ASCII_CODE = 27;

	/**
	 * 1-based positions of each field in a split record, set from the [Mapping] section. -1 means
	 * unmapped, which assignBCardField reads as an empty string. Loading does not reset them, so a
	 * name absent from the file keeps its earlier value.
	 */
	private int BCardIDIndex = -1;
	private int SalutationIndex = -1;
	private int FirstnameIndex = -1;
	private int MiddlenameIndex = -1;
	private int LastnameIndex = -1;
	private int SuffixIndex = -1;
	private int TitleIndex = -1;
	private int CompanyIndex = -1;
	private int DivisionIndex = -1;
	private int Address1Index = -1;
	private int Address2Index = -1;
	private int Address3Index = -1;
	private int CityIndex = -1;
	private int StateIndex = -1;
	private int ZipIndex = -1;
	private int CountryIndex = -1;
	private int TelCountryCodeIndex = -1;
	private int Phone1Index = -1;
	private int Phone2Index = -1;
	private int FaxIndex = -1;
	private int EmailIndex = -1;
	private int URLIndex = -1;
	private int PubCodesIndex = -1;
	private int PrivCodesIndex = -1;
	private int EncodeAux1Index = -1;
	private int EncodeAux2Index = -1;
	private int EncodeAux3Index = -1;
	private int EncodeAux4Index = -1;
	private int EncodeAux5Index = -1;

	/**
	 * Loading sets this from the line after [EventID], replacing any value given through
	 * setEventID, and it is copied into each parsed BCardInfo.
	 */
	private String EventID;
	/**
	 * Delimiters in file order, tried one after another by parseRawBCard; null until a mapping
	 * file loads.
	 */
	private Vector<String> Delimiters;

	public BarcodeMapping() {
	}

	public String getEventID() {
		return EventID;
	}

	public void setEventID(String eventID) {
		EventID = eventID;
	}

	/**
	 * Returns true after parsing all three sections and false when the file is absent or has no
	 * kept lines. Throws BCardMappingException for a missing or misordered section or for a
	 * mapping line without a colon.
	 */
	public boolean getMappingFromFile() throws Exception {

		File sdcard = Environment.getExternalStorageDirectory();
		String root = sdcard.getAbsolutePath();

		// The file sits at the external storage root and is named after the selected event, so an
		// event ID of E1 gives E1_mapping.ini.
		File importFile = new File(root + File.separator
				+ CommonHelper.getSelectedEvent().getEventID() + "_"
				+ "mapping.ini");

		if (importFile.exists()) {
			Vector<String> items = new Vector<String>();

			FileInputStream fileIS = new FileInputStream(importFile);
			BufferedReader buf = new BufferedReader(new InputStreamReader(
					fileIS, "UTF-8"));
			String readString = new String();

			try {
				while ((readString = buf.readLine()) != null) {
					// Lines are trimmed so that markers and entries match despite surrounding
					// spaces.
					if (readString.trim().length() > 0)
						items.add(readString.trim());
					else {
						// A line that trims to nothing is kept only when it is exactly one of the
						// listed single characters, so a tab or space delimiter can sit on its own
						// line; other blank lines are dropped.
						String Escape = (new Character((char) ESCAPE_ASCII_CODE))
								.toString();
						String Space = (new Character((char) SPACE_ASCII_CODE))
								.toString();
						String Tab = (new Character((char) TAB_ASCII_CODE))
								.toString();
						String LF = (new Character((char) LF_ASCII_CODE))
								.toString();
						String ETX = (new Character((char) ETX_ASCII_CODE))
								.toString();

						if (readString.equalsIgnoreCase(Escape)
								|| readString.equalsIgnoreCase(Space)
								|| readString.equalsIgnoreCase(Tab)
								|| readString.equalsIgnoreCase(LF)
								|| readString.equalsIgnoreCase(ETX))
							items.add(readString);
					}
				}
			} finally {
				buf.close();
			}

			if ((items != null) && (items.size() > 0)) {
				// indexOf finds the first exact, case-sensitive match and gives -1 when the marker
				// is absent.
				int EventIDIndicatorIndex = items.indexOf("[EventID]");
				int DelimitersIndicatorIndex = items.indexOf("[Delimiters]");
				int MappingIndicatorIndex = items.indexOf("[Mapping]");

				// Setup EventID
				if (EventIDIndicatorIndex > -1) {
					// If [EventID] is the last kept line, elementAt throws
					// ArrayIndexOutOfBoundsException instead of BCardMappingException.
					EventID = items.elementAt(EventIDIndicatorIndex + 1);
				} else {
					throw new ExceptionHandling.BCardMappingException(
							"Error in barcode mapping file (EventID).");
				}

				// Setup Delimiters
				if ((DelimitersIndicatorIndex > -1)
						&& (MappingIndicatorIndex > -1)
						&& (MappingIndicatorIndex > DelimitersIndicatorIndex)) {
					// Every line strictly between the two markers becomes a delimiter. Markers on
					// adjacent lines give an empty list, which makes parseRawBCard throw for any
					// input.
					Delimiters = new Vector<String>();

					for (int i = DelimitersIndicatorIndex + 1; i < MappingIndicatorIndex; i++) {
						Delimiters.add(items.elementAt(i));
					}
				} else {
					throw new ExceptionHandling.BCardMappingException(
							"Error in barcode mapping file (Mapping).");
				}

				// Setup Mapping
				for (int c = MappingIndicatorIndex + 1; c < items.size(); c++) {
					String mapItem = items.elementAt(c);

					// Only the first two pieces count: Zip:5 sets ZipIndex to 5, Zip:5:x ignores
					// the x, and Zip: 5 makes parseInt throw NumberFormatException on the space.
					String[] mapPair = mapItem.split(":");

					// Every line after [Mapping] needs a colon with text after it; Zip: alone
					// splits into one piece and throws.
					if (mapPair.length > 1) {
						// Names match case-insensitively, unknown names are skipped, and a name
						// given twice keeps its last value.
						if (mapPair[0].equalsIgnoreCase("BCardChip"))
							BCardIDIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Salutation"))
							SalutationIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Firstname"))
							FirstnameIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Middlename"))
							MiddlenameIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Lastname"))
							LastnameIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Suffix"))
							SuffixIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Title"))
							TitleIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Company"))
							CompanyIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Division"))
							DivisionIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Address1"))
							Address1Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Address2"))
							Address2Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Address3"))
							Address3Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("City"))
							CityIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("State"))
							StateIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Zip"))
							ZipIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Country"))
							CountryIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("TelCountryCode"))
							TelCountryCodeIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Phone1"))
							Phone1Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Phone2"))
							Phone2Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Fax"))
							FaxIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("Email"))
							EmailIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("URL"))
							URLIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("PubCodes"))
							PubCodesIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("PrivCodes"))
							PrivCodesIndex = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("EncodeAux1"))
							EncodeAux1Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("EncodeAux2"))
							EncodeAux2Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("EncodeAux3"))
							EncodeAux3Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("EncodeAux4"))
							EncodeAux4Index = Integer.parseInt(mapPair[1]);
						else if (mapPair[0].equalsIgnoreCase("EncodeAux5"))
							EncodeAux5Index = Integer.parseInt(mapPair[1]);
					} else
						throw new ExceptionHandling.BCardMappingException(
								"Error in barcode mapping file (Missing field mapping).");
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * True for codes 32 through 126, so space and ~ pass while tab (9) and DEL (127) do not.
	 */
	public static boolean isAsciiPrintable(char ch) {
		return ch >= 32 && ch < 127;
	}

	/**
	 * Returns null for null or empty input. Each delimiter is tried in order, and the first one
	 * that maps without an index error wins; positions past the split read as empty, so only a
	 * mapped position 0 fails a delimiter. A delimiter made only of digits is a
	 * character code, so "9" becomes a tab. Codes above 127 throw NumberFormatException.
	 */
	public BCardInfo parseRawBCard(String rawData) throws Exception {
		// A string of only spaces is not empty here and goes on to parsing.
		if ((rawData != null) && (!rawData.equalsIgnoreCase(""))) {

			if ((Delimiters != null) && (Delimiters.size() > 0)) {
				for (String Delimiter : Delimiters) {
					// Only the loop variable is replaced, so the stored list keeps the digit
					// string and converts it again on each call.
					if (StringUtils.isNumeric(Delimiter))
						Delimiter = (new Character((char) Byte
								.parseByte(Delimiter))).toString();

					// Pattern.quote makes the delimiter literal, so | or . splits on that
					// character rather than acting as a regex. split drops trailing empty strings,
					// so A;B;; gives two values and positions 3 and 4 read as empty.
					String[] BCardValues = rawData.split(Pattern
							.quote(Delimiter));

					// An IndexOutOfBoundsException from any field discards this partly filled
					// BCardInfo and moves on to the next delimiter.
					try {
						BCardInfo info = new BCardInfo();
						info.setEventID(EventID);
						info.setBCardChip(assignBCardField(BCardValues,
								BCardIDIndex));
						info.setSalutation(assignBCardField(BCardValues,
								SalutationIndex));
						info.setFirstname(assignBCardField(BCardValues,
								FirstnameIndex));
						info.setMiddlename(assignBCardField(BCardValues,
								MiddlenameIndex));
						info.setLastname(assignBCardField(BCardValues,
								LastnameIndex));
						info.setSuffix(assignBCardField(BCardValues,
								SuffixIndex));
						info.setTitle(assignBCardField(BCardValues, TitleIndex));
						info.setCompany(assignBCardField(BCardValues,
								CompanyIndex));
						info.setDivision(assignBCardField(BCardValues,
								DivisionIndex));
						info.setAddress1(assignBCardField(BCardValues,
								Address1Index));
						info.setAddress2(assignBCardField(BCardValues,
								Address2Index));
						info.setAddress3(assignBCardField(BCardValues,
								Address3Index));
						info.setCity(assignBCardField(BCardValues, CityIndex));
						info.setState(assignBCardField(BCardValues, StateIndex));
						info.setZip(assignBCardField(BCardValues, ZipIndex));
						info.setCountry(assignBCardField(BCardValues,
								CountryIndex));
						info.setTelCountryCode(assignBCardField(BCardValues,
								TelCountryCodeIndex));
						info.setPhone1(assignBCardField(BCardValues,
								Phone1Index));
						info.setPhone2(assignBCardField(BCardValues,
								Phone2Index));
						info.setFax(assignBCardField(BCardValues, FaxIndex));
						info.setEmail(assignBCardField(BCardValues, EmailIndex));
						info.setURL(assignBCardField(BCardValues, URLIndex));
						info.setPubCodes(assignBCardField(BCardValues,
								PubCodesIndex));
						info.setPrivCodes(assignBCardField(BCardValues,
								PrivCodesIndex));
						info.setEncodeAux1(assignBCardField(BCardValues,
								EncodeAux1Index));
						info.setEncodeAux2(assignBCardField(BCardValues,
								EncodeAux2Index));
						info.setEncodeAux3(assignBCardField(BCardValues,
								EncodeAux3Index));
						info.setEncodeAux4(assignBCardField(BCardValues,
								EncodeAux4Index));
						info.setEncodeAux5(assignBCardField(BCardValues,
								EncodeAux5Index));

						return info;
					} catch (IndexOutOfBoundsException iex) {
						iex.printStackTrace();
					}
				}
			}

			// Reached when the delimiter list is null or empty, or when every delimiter failed.
			throw new ExceptionHandling.BCardMappingException(
					"Error while processing read data. Insufficient mapping information.");
		}
		return null;
	}

	/**
	 * Positions are 1-based. For values A, B, C, index 2 gives B and 3 gives C, while 4 or -1 give
	 * an empty string; index 0 reaches values[-1] and throws ArrayIndexOutOfBoundsException.
	 */
	private String assignBCardField(String[] values, int index) {
		if (index < 0 || index > values.length)
			return "";

		return values[index - 1];
	}

}
