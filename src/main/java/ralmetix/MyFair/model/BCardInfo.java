/*
 * Holds one visitor business card and moves it between four forms: ORMLite rows, Gson JSON,
 * Android parcels and the Person that badge parsing produces. Parse decodes badge text through
 * BCardRecord and hands the result to fromPerson, which overwrites the name, contact, code and aux
 * fields, while the tag, comment, photo, activation, scan and flag fields keep what they held.
 * Before upload, minify turns blank strings into null on this object itself, so a caller that
 * still needs the blanks should minify a clone() instead. writeToParcel and readFromParcel share
 * one fixed field order, and the Parcel constructor that CREATOR calls depends on it.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.StringUtils;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.BCardRecord;

import java.util.Date;
import java.util.UUID;

/**
 * A visitor's business card as read from a badge, typed in or sent by the server. It is stored by
 * ORMLite in the BCardInfo table keyed by the chip (badge) id, travels through Gson with the field
 * names as capitalised JSON keys, and is passed between screens as a Parcelable. The scan ID is
 * the id of the lead the card belongs to and is not a column.
 */
@DatabaseTable(tableName = "BCardInfo")
public class BCardInfo implements Parcelable, Cloneable {

	/**
	 * Primary key of the table, so the database cannot hold two cards with the same chip value.
	 */
	@Expose @DatabaseField(id = true) private String BCardChip;
	@Expose @DatabaseField private String EventID;
	@Expose @DatabaseField private String Salutation;
	@Expose @DatabaseField private String Firstname;
	@Expose @DatabaseField private String Middlename;
	@Expose @DatabaseField private String Lastname;
	@Expose @DatabaseField private String Suffix;
	@Expose @DatabaseField private String Title;
	@Expose @DatabaseField private String Company;
	@Expose @DatabaseField private String Division;
	@Expose @DatabaseField private String Address1;
	@Expose @DatabaseField private String Address2;
	@Expose @DatabaseField private String Address3;
	@Expose @DatabaseField private String City;
	@Expose @DatabaseField private String State;
	@Expose @DatabaseField private String Zip;
	@Expose @DatabaseField private String Country;
	@Expose @DatabaseField private String TelCountryCode;
	@Expose @DatabaseField private String Phone1;
	@Expose @DatabaseField private String Phone2;
	@Expose @DatabaseField private String Fax;
	@Expose @DatabaseField private String Email;
	@Expose @DatabaseField private String URL;
	@Expose @DatabaseField private String PubCodes;
	@Expose @DatabaseField private String PrivCodes;
	@Expose @DatabaseField private String EncodeAux1;
	@Expose @DatabaseField private String EncodeAux2;
	@Expose @DatabaseField private String EncodeAux3;
	@Expose @DatabaseField private String EncodeAux4;
	@Expose @DatabaseField private String EncodeAux5;
	@Expose @DatabaseField private String TagCode;
	@Expose @DatabaseField private String Comments;
	@Expose @DatabaseField private String CardData;
	@Expose @DatabaseField private String PhotoFilename;
	@Expose @DatabaseField private String ActivationCode;
	/**
	 * bLiveTagID, bLiveTagCompanyID and bLiveTagEventID are never filled by fromPerson; they
	 * change only through their setters, Gson, the database or a parcel.
	 */
	@Expose @DatabaseField private String bLiveTagID;
	@Expose @DatabaseField private String bLiveTagCompanyID;
	@Expose @DatabaseField private String bLiveTagEventID;
	/**
	 * ScanDate is the only mutable object among the fields, and clone() shares it between copies,
	 * so change it by setting a new Date rather than calling setTime on the shared one.
	 */
	@Expose @DatabaseField private Date ScanDate;
	/**
	 * Not a column, yet Gson and the parcel both carry it, so it survives being sent to the server
	 * or to another screen but is null on a card loaded from its table; LeadInfo.getBCardInfo
	 * refills it from the lead's id.
	 */
	@Expose private UUID ScanID;
	/**
	 * Primitive flags: false by default, never nulled by minify, and Gson writes them even when
	 * false since they cannot be null.
	 */
	@Expose @DatabaseField private boolean Processed;
	@Expose @DatabaseField private boolean isBLiveTag;

	/**
	 * ORMLite needs this no-argument constructor to create a card before filling it from a row;
	 * ExperientLeadInfo and LeadInfo also start from it.
	 */
	public BCardInfo() {
	}

	/**
	 * Used by CREATOR; readFromParcel does all the work, so the parcel must have been written by
	 * this class's writeToParcel.
	 */
	public BCardInfo(Parcel source) {
		readFromParcel(source);
	}

	public String getBCardChip() {
		return BCardChip;
	}

	public void setBCardChip(String bCardChip) {
		BCardChip = bCardChip;
	}

	public String getEventID() {
		return EventID;
	}

	public void setEventID(String eventID) {
		EventID = eventID;
	}

	public String getSalutation() {
		return Salutation;
	}

	public void setSalutation(String salutation) {
		Salutation = salutation;
	}

	public String getFirstname() {
		return Firstname;
	}

	public void setFirstname(String firstname) {
		Firstname = firstname;
	}

	public String getMiddlename() {
		return Middlename;
	}

	public void setMiddlename(String middlename) {
		Middlename = middlename;
	}

	public String getLastname() {
		return Lastname;
	}

	public void setLastname(String lastname) {
		Lastname = lastname;
	}

	public String getSuffix() {
		return Suffix;
	}

	public void setSuffix(String suffix) {
		Suffix = suffix;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		Company = company;
	}

	public String getDivision() {
		return Division;
	}

	public void setDivision(String division) {
		Division = division;
	}

	public String getAddress1() {
		return Address1;
	}

	public void setAddress1(String address1) {
		Address1 = address1;
	}

	public String getAddress2() {
		return Address2;
	}

	public void setAddress2(String address2) {
		Address2 = address2;
	}

	public String getAddress3() {
		return Address3;
	}

	public void setAddress3(String address3) {
		Address3 = address3;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getState() {
		return State;
	}

	public void setState(String state) {
		State = state;
	}

	public String getZip() {
		return Zip;
	}

	public void setZip(String zip) {
		Zip = zip;
	}

	public String getCountry() {
		return Country;
	}

	public void setCountry(String country) {
		Country = country;
	}

	public String getTelCountryCode() {
		return TelCountryCode;
	}

	public void setTelCountryCode(String telCountryCode) {
		TelCountryCode = telCountryCode;
	}

	public String getPhone1() {
		return Phone1;
	}

	public void setPhone1(String phone1) {
		Phone1 = phone1;
	}

	public String getPhone2() {
		return Phone2;
	}

	public void setPhone2(String phone2) {
		Phone2 = phone2;
	}

	public String getFax() {
		return Fax;
	}

	public void setFax(String fax) {
		Fax = fax;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String url) {
		URL = url;
	}

	public String getPubCodes() {
		return PubCodes;
	}

	public void setPubCodes(String pubCodes) {
		PubCodes = pubCodes;
	}

	public String getPrivCodes() {
		return PrivCodes;
	}

	public void setPrivCodes(String privCodes) {
		PrivCodes = privCodes;
	}

	public String getEncodeAux1() {
		return EncodeAux1;
	}

	public void setEncodeAux1(String encodeAux1) {
		EncodeAux1 = encodeAux1;
	}

	public String getEncodeAux2() {
		return EncodeAux2;
	}

	public void setEncodeAux2(String encodeAux2) {
		EncodeAux2 = encodeAux2;
	}

	public String getEncodeAux3() {
		return EncodeAux3;
	}

	public void setEncodeAux3(String encodeAux3) {
		EncodeAux3 = encodeAux3;
	}

	public String getEncodeAux4() {
		return EncodeAux4;
	}

	public void setEncodeAux4(String encodeAux4) {
		EncodeAux4 = encodeAux4;
	}

	public String getEncodeAux5() {
		return EncodeAux5;
	}

	public void setEncodeAux5(String encodeAux5) {
		EncodeAux5 = encodeAux5;
	}

	public String getTagCode() {
		return TagCode;
	}

	public void setTagCode(String tagCode) {
		TagCode = tagCode;
	}

	public String getComments() {
		return Comments;
	}

	public void setComments(String comments) {
		Comments = comments;
	}

	public String getCardData() {
		return CardData;
	}

	public void setCardData(String cardData) {
		CardData = cardData;
	}

	public String getPhotoFilename() {
		return PhotoFilename;
	}

	public void setPhotoFilename(String photoFilename) {
		PhotoFilename = photoFilename;
	}

	public String getActivationCode() {
		return ActivationCode;
	}

	public void setActivationCode(String activationCode) {
		ActivationCode = activationCode;
	}

	public String getBLiveTagID() {
		return bLiveTagID;
	}

	public void setBLiveTagID(String bLiveTagID) {
		this.bLiveTagID = bLiveTagID;
	}

	/**
	 * The company and event accessors spell bLiveTag with a lower-case b after get and set, unlike
	 * getBLiveTagID and setBLiveTagID, so callers must use each name exactly as written.
	 */
	public String getbLiveTagCompanyID() {
		return bLiveTagCompanyID;
	}

	public void setbLiveTagCompanyID(String bLiveTagCompanyID) {
		this.bLiveTagCompanyID = bLiveTagCompanyID;
	}

	public String getbLiveTagEventID() {
		return bLiveTagEventID;
	}

	public void setbLiveTagEventID(String bLiveTagEventID) {
		this.bLiveTagEventID = bLiveTagEventID;
	}

	public Date getScanDate() {
		return ScanDate;
	}

	public void setScanDate(Date scanDate) {
		ScanDate = scanDate;
	}

	public UUID getScanID() {
		return ScanID;
	}

	public void setScanID(UUID scanID) {
		ScanID = scanID;
	}

	public boolean isProcessed() {
		return Processed;
	}

	public void setProcessed(boolean processed) {
		Processed = processed;
	}

	public boolean isBLiveTag() {
		return isBLiveTag;
	}

	public void setBLiveTag(boolean bLiveTag) {
		isBLiveTag = bLiveTag;
	}

	/**
	 * Fills the card from the decrypted text of a "bcard.net:bcard" badge record, the layout
	 * BCardRecord writes: chip 0x1E event 0x1F prefix 0x1F first 0x1F last 0x1F middle ... aux5.
	 * The event id comes from the badge, so callers can compare it with the selected event.
	 */
	public void Parse(String rawData) throws Exception {
		// An exception from BCardRecord.parse reaches the caller before fromPerson runs, so a
		// badge text that fails to parse leaves every field unchanged.
		fromPerson(BCardRecord.parse(rawData));
	}

	/**
	 * Copies a person read from a badge, a vCard or a FIRA card into the card fields.
	 */
	public void fromPerson(Person person) {
		// A null person throws NullPointerException here, before anything changes. Each of the 30
		// assignments replaces the current value with whatever the person returns, null included,
		// so filling an edited card this way discards those edits. Several names differ between
		// the two types: prefix goes to Salutation, department to Division, post code to Zip,
		// phone to Phone1 and mobile to Phone2.
		BCardChip = person.getiD();
		EventID = person.getEventID();
		Salutation = person.getPrefix();
		Firstname = person.getFirstName();
		Middlename = person.getMiddleName();
		Lastname = person.getLastName();
		Suffix = person.getSuffix();
		Title = person.getTitle();
		Company = person.getCompanyName();
		Division = person.getDepartment();
		Address1 = person.getAddress1();
		Address2 = person.getAddress2();
		Address3 = person.getAddress3();
		City = person.getCity();
		State = person.getState();
		Zip = person.getPostCode();
		Country = person.getCountry();
		TelCountryCode = person.getTelCountryCode();
		Phone1 = person.getPhone();
		Phone2 = person.getMobile();
		Fax = person.getFax();
		Email = person.getEmail();
		URL = person.getUrl();
		PubCodes = person.getPubCodes();
		PrivCodes = person.getPrivCodes();
		EncodeAux1 = person.getAux1();
		EncodeAux2 = person.getAux2();
		EncodeAux3 = person.getAux3();
		EncodeAux4 = person.getAux4();
		EncodeAux5 = person.getAux5();
	}

	/**
	 * Shrinks the JSON sent to the server: blank text fields become null, and Gson leaves null
	 * fields out.
	 */
	public void minify() {
		// defaultIfBlank maps null, empty text and whitespace-only text such as "  " to null and
		// returns any other text untouched, so " Ann " keeps its spaces. ScanDate, ScanID,
		// Processed and isBLiveTag are left as they are.
		BCardChip = StringUtils.defaultIfBlank(BCardChip, null);
		EventID = StringUtils.defaultIfBlank(EventID, null);
		Salutation = StringUtils.defaultIfBlank(Salutation, null);
		Firstname = StringUtils.defaultIfBlank(Firstname, null);
		Middlename = StringUtils.defaultIfBlank(Middlename, null);
		Lastname = StringUtils.defaultIfBlank(Lastname, null);
		Suffix = StringUtils.defaultIfBlank(Suffix, null);
		Title = StringUtils.defaultIfBlank(Title, null);
		Company = StringUtils.defaultIfBlank(Company, null);
		Division = StringUtils.defaultIfBlank(Division, null);
		Address1 = StringUtils.defaultIfBlank(Address1, null);
		Address2 = StringUtils.defaultIfBlank(Address2, null);
		Address3 = StringUtils.defaultIfBlank(Address3, null);
		City = StringUtils.defaultIfBlank(City, null);
		State = StringUtils.defaultIfBlank(State, null);
		Zip = StringUtils.defaultIfBlank(Zip, null);
		Country = StringUtils.defaultIfBlank(Country, null);
		TelCountryCode = StringUtils.defaultIfBlank(TelCountryCode, null);
		Phone1 = StringUtils.defaultIfBlank(Phone1, null);
		Phone2 = StringUtils.defaultIfBlank(Phone2, null);
		Fax = StringUtils.defaultIfBlank(Fax, null);
		Email = StringUtils.defaultIfBlank(Email, null);
		URL = StringUtils.defaultIfBlank(URL, null);
		PubCodes = StringUtils.defaultIfBlank(PubCodes, null);
		PrivCodes = StringUtils.defaultIfBlank(PrivCodes, null);
		EncodeAux1 = StringUtils.defaultIfBlank(EncodeAux1, null);
		EncodeAux2 = StringUtils.defaultIfBlank(EncodeAux2, null);
		EncodeAux3 = StringUtils.defaultIfBlank(EncodeAux3, null);
		EncodeAux4 = StringUtils.defaultIfBlank(EncodeAux4, null);
		EncodeAux5 = StringUtils.defaultIfBlank(EncodeAux5, null);
		TagCode = StringUtils.defaultIfBlank(TagCode, null);
		Comments = StringUtils.defaultIfBlank(Comments, null);
		CardData = StringUtils.defaultIfBlank(CardData, null);
		PhotoFilename = StringUtils.defaultIfBlank(PhotoFilename, null);
		ActivationCode = StringUtils.defaultIfBlank(ActivationCode, null);
		bLiveTagID = StringUtils.defaultIfBlank(bLiveTagID, null);
		bLiveTagCompanyID = StringUtils.defaultIfBlank(bLiveTagCompanyID, null);
		bLiveTagEventID = StringUtils.defaultIfBlank(bLiveTagEventID, null);
	}

	/**
	 * A shallow copy: the strings and the UUID are immutable, but both copies hold the same
	 * ScanDate object.
	 */
	@Override
	public BCardInfo clone() {
		try {
			return (BCardInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable, so it is thrown as an
			// error instead of being declared on clone().
			throw new AssertionError(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every field, in the order readFromParcel reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Changing this order, or adding a field here without adding it at the same place in
		// readFromParcel, shifts every later value; for example, a reader one step behind would
		// take Salutation's text as Firstname.
		dest.writeString(BCardChip);
		dest.writeString(EventID);
		dest.writeString(Salutation);
		dest.writeString(Firstname);
		dest.writeString(Middlename);
		dest.writeString(Lastname);
		dest.writeString(Suffix);
		dest.writeString(Title);
		dest.writeString(Company);
		dest.writeString(Division);
		dest.writeString(Address1);
		dest.writeString(Address2);
		dest.writeString(Address3);
		dest.writeString(City);
		dest.writeString(State);
		dest.writeString(Zip);
		dest.writeString(Country);
		dest.writeString(TelCountryCode);
		dest.writeString(Phone1);
		dest.writeString(Phone2);
		dest.writeString(Fax);
		dest.writeString(Email);
		dest.writeString(URL);
		dest.writeString(PubCodes);
		dest.writeString(PrivCodes);
		dest.writeString(EncodeAux1);
		dest.writeString(EncodeAux2);
		dest.writeString(EncodeAux3);
		dest.writeString(EncodeAux4);
		dest.writeString(EncodeAux5);
		dest.writeString(TagCode);
		dest.writeString(Comments);
		dest.writeString(CardData);
		dest.writeString(PhotoFilename);
		dest.writeString(ActivationCode);
		dest.writeString(bLiveTagID);
		dest.writeString(bLiveTagCompanyID);
		dest.writeString(bLiveTagEventID);
		// Date and UUID are written as Serializable objects and cast back to their types in
		// readFromParcel.
		dest.writeSerializable(ScanDate);
		dest.writeSerializable(ScanID);
		// The booleans travel as "true" or "false" text. Boolean.parseBoolean on the reading side
		// turns anything other than "true" (in any case) into false, so a value read from the
		// wrong position becomes false instead of failing.
		dest.writeString(String.valueOf(Processed));
		dest.writeString(String.valueOf(isBLiveTag));
	}

	/**
	 * Overwrites every field, ScanID included, so calling it on a filled card replaces all of its
	 * values; it must read in exactly the order writeToParcel writes.
	 */
	public void readFromParcel(Parcel source) {
		BCardChip = source.readString();
		EventID = source.readString();
		Salutation = source.readString();
		Firstname = source.readString();
		Middlename = source.readString();
		Lastname = source.readString();
		Suffix = source.readString();
		Title = source.readString();
		Company = source.readString();
		Division = source.readString();
		Address1 = source.readString();
		Address2 = source.readString();
		Address3 = source.readString();
		City = source.readString();
		State = source.readString();
		Zip = source.readString();
		Country = source.readString();
		TelCountryCode = source.readString();
		Phone1 = source.readString();
		Phone2 = source.readString();
		Fax = source.readString();
		Email = source.readString();
		URL = source.readString();
		PubCodes = source.readString();
		PrivCodes = source.readString();
		EncodeAux1 = source.readString();
		EncodeAux2 = source.readString();
		EncodeAux3 = source.readString();
		EncodeAux4 = source.readString();
		EncodeAux5 = source.readString();
		TagCode = source.readString();
		Comments = source.readString();
		CardData = source.readString();
		PhotoFilename = source.readString();
		ActivationCode = source.readString();
		bLiveTagID = source.readString();
		bLiveTagCompanyID = source.readString();
		bLiveTagEventID = source.readString();
		ScanDate = (Date) source.readSerializable();
		ScanID = (UUID) source.readSerializable();
		Processed = Boolean.parseBoolean(source.readString());
		isBLiveTag = Boolean.parseBoolean(source.readString());
	}

	/**
	 * Parcel uses this to rebuild cards, including the one nested in LeadInfo's parcel, which is
	 * read with BCardInfo's class loader.
	 */
	public static final Parcelable.Creator<BCardInfo> CREATOR = new Parcelable.Creator<BCardInfo>() {
		public BCardInfo createFromParcel(Parcel source) {
			return new BCardInfo(source);
		}

		public BCardInfo[] newArray(int size) {
			return new BCardInfo[size];
		}
	};
}
