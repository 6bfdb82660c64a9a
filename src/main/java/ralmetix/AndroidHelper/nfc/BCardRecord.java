/*
 * Builds the payload of an NFC Forum external-type record from a Person, and parses text in the
 * same layout back into a Person. encodeNdefContent joins the ID and event ID with one delimiter
 * and the remaining 28 fields with another. getPayload passes that text with encryptionKey to
 * XTEA.Encrypt and returns the result as ISO-8859-1 bytes. parse does not call XTEA, so callers
 * must hand it text already in the encodeNdefContent layout.
 */
package ralmetix.AndroidHelper.nfc;

import android.os.Parcel;

import ralmetix.AndroidHelper.Person;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.text.StrBuilder;

public class BCardRecord extends BaseNdefRecord {
	public static final String RECORD_TYPE = "bcard.net:bcard";
	/**
	 * TNF 4 is the NDEF type name format for NFC Forum external types, whose type string uses the
	 * domain:name form seen in RECORD_TYPE.
	 */
	public static final short TNF = 4;
	
	/**
	 * 0x1F separates every field and also follows the last one. 0x1E appears only once, between
	 * the ID and the event ID, so splitting on 0x1F first keeps both in element 0.
	 */
	public static final byte BCARD_FIELDS_DELIMITER = 0x1F;
	public static final byte BCARD_EVENTID_DELIMITER = 0x1E;
	
	public static final String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
	
	private Person person;
	
	public BCardRecord(Person person) {
		super(TNF, RECORD_TYPE);
		this.person = person;
	}
	
	/**
	 * The base constructor reads nothing from the parcel, so the Person written by writeToParcel
	 * is the only value read back here.
	 */
	public BCardRecord(Parcel in){
		super(in);
		this.person = (Person) in.readParcelable(Person.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
 
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.person, flags);
	}
	
	@Override
	public byte[] getPayload() {
		
		byte bCardBytes[] = null;
		
		// The record is encoded and encrypted again on every call, so the payload reflects the
		// Person's current values. ISO-8859-1 turns each char from 0 to 255 into one byte of the
		// same value.
		String bCardASCIIString = XTEA.Encrypt(encodeNdefContent(person), encryptionKey);
		try {
			bCardBytes = bCardASCIIString.getBytes("ISO8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return bCardBytes;
	}
	
	public static String encodeNdefContent(Person person) {
		StrBuilder bCardBuilder = new StrBuilder();
		// A null getter result appends nothing, but its delimiter is still written, so every later
		// field keeps its position.
		bCardBuilder.setNullText("");
		bCardBuilder.append(person.getiD())
			.append((char)BCARD_EVENTID_DELIMITER)
			.append(person.getEventID())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getPrefix())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getFirstName())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getLastName())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getMiddleName())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getSuffix())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getTitle())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getCompanyName())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getDepartment())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getAddress1())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getAddress2())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getAddress3())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getCity())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getState())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getPostCode())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getCountry())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getTelCountryCode())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getPhone())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getMobile())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getFax())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getEmail())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getUrl())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getPubCodes())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getPrivCodes())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getAux1())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getAux2())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getAux3())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getAux4())
			.append((char)BCARD_FIELDS_DELIMITER)
			.append(person.getAux5())
			.append((char)BCARD_FIELDS_DELIMITER);
		// Every field, including the last, is followed by a delimiter, so the text always ends in
		// 0x1F.
		return bCardBuilder.toString();
	}
	
	public static Person parse(String rawData) throws Exception {
		Person person = new Person();
		try {
			String fieldsDelimiter = Character.valueOf((char)BCARD_FIELDS_DELIMITER).toString();
			String eventChipIDDelimiter = Character.valueOf((char)BCARD_EVENTID_DELIMITER).toString();
			// String.split drops trailing empty strings, so empty fields at the end shorten the
			// array. For example, ID with event EV, prefix Dr, first name Ann and everything else
			// empty splits into three elements, so case 3 runs.
			String splitData[] = rawData.split(fieldsDelimiter);
			String eventChipData[] = splitData[0].split(eventChipIDDelimiter);
			// The cases have no breaks, so each length sets its own field and every lower one down
			// to case 1. Lengths 29 to 36 all set the same 29 values. A length above 36 matches no
			// case and returns the new Person unfilled. An empty rawData splits into one empty
			// element, so the ID and event ID become empty strings.
			switch (splitData.length) {
			case 36:
			case 35:
			case 34:
			case 33:
			case 32:
			case 31:
			case 30:
			case 29:
				person.setAux5(splitData[28]);
			case 28:
				person.setAux4(splitData[27]);
			case 27:
				person.setAux3(splitData[26]);
			case 26:
				person.setAux2(splitData[25]);
			case 25:
				person.setAux1(splitData[24]);
			case 24:
				person.setPrivCodes(splitData[23]);
			case 23:
				person.setPubCodes(splitData[22]);
			case 22:
				person.setUrl(splitData[21]);
			case 21:
				person.setEmail(splitData[20]);
			case 20:
				person.setFax(splitData[19]);
			case 19:
				person.setMobile(splitData[18]);
			case 18:
				person.setPhone(splitData[17]);
			case 17:
				person.setTelCountryCode(splitData[16]);
			case 16:
				person.setCountry(splitData[15]);
			case 15:
				person.setPostCode(splitData[14]);
			case 14:
				person.setState(splitData[13]);
			case 13:
				person.setCity(splitData[12]);
			case 12:
				person.setAddress3(splitData[11]);
			case 11:
				person.setAddress2(splitData[10]);
			case 10:
				person.setAddress1(splitData[9]);
			case 9:
				person.setDepartment(splitData[8]);
			case 8:
				person.setCompanyName(splitData[7]);
			case 7:
				person.setTitle(splitData[6]);
			case 6:
				person.setSuffix(splitData[5]);
			case 5:
				person.setMiddleName(splitData[4]);
			case 4:
				person.setLastName(splitData[3]);
			case 3:
				person.setFirstName(splitData[2]);
			case 2:
				person.setPrefix(splitData[1]);
			case 1:
				// ChipID may come with the EventID but may also come without it
				person.setiD(eventChipData[0]);
				// Without the 0x1E separator, the event ID is set to the empty string rather than
				// left unset.
				person.setEventID(eventChipData.length > 1 ? eventChipData[1] : "");
			 }
		} catch (Exception ex) {
			throw ex;
		}
		return person;
	}
}
