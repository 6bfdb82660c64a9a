/*
 * Stores one scanned lead and converts it to and from the BCardInfo the rest of the app works
 * with. setBCardInfo copies a card's fields into the columns and getBCardInfo builds a fresh card
 * from them, giving it the lead's id as scan ID and the lead's scan date. A parcel carries the id,
 * event and lead type directly and every other value inside a nested card. readFromParcel
 * therefore goes back through setBCardInfo and then restores ScanDate, which that method skips.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

/**
 * One scanned lead of an event, stored by ORMLite in the LeadInfo table keyed by the scan ID.
 * Besides the columns the list shows, it keeps a copy of the lead's business card (the columns
 * MyFairDBManager adds in its version-21 upgrade): setBCardInfo copies a card in, getBCardInfo
 * rebuilds it. The card's event id is kept as BCardEventID, because EventID is the foreign key to
 * the event the lead was scanned at.
 */
@DatabaseTable(tableName = "LeadInfo")
public class LeadInfo implements Parcelable {

	/**
	 * The same UUID becomes the card's ScanID in getBCardInfo, so a card built from this lead
	 * carries the lead's id.
	 */
	@DatabaseField(id = true, columnName = "ID")
	private UUID ID;
	/**
	 * Stored as the event's id in the EventID column. By default ORMLite fills only that id when a
	 * lead is loaded, so the other EventInfo fields stay empty unless the event is refreshed.
	 */
	@DatabaseField(columnName = "EventID", foreign = true)
	private EventInfo Event;
	@DatabaseField private String BCardChip;
	@DatabaseField private String FirstName;
	@DatabaseField private String LastName;
	@DatabaseField private String Company;
	@DatabaseField private String Email;
	@DatabaseField private String Title;
	@DatabaseField private String Salutation;
	/**
	 * Set by callers, not by setBCardInfo; getBCardInfo passes it on to the card, and
	 * readFromParcel takes it back from there.
	 */
	@DatabaseField private Date ScanDate;
	@DatabaseField private String PhotoFilename;
	/**
	 * Not part of the card: callers set it, and the parcel carries it on its own.
	 */
	@DatabaseField private int LeadType;
	@DatabaseField private boolean Processed;
	@DatabaseField private String Comments;
	@DatabaseField private String BCardEventID;
	@DatabaseField private String Middlename;
	@DatabaseField private String Suffix;
	@DatabaseField private String Division;
	@DatabaseField private String Address1;
	@DatabaseField private String Address2;
	@DatabaseField private String Address3;
	@DatabaseField private String City;
	@DatabaseField private String State;
	@DatabaseField private String Zip;
	@DatabaseField private String Country;
	@DatabaseField private String TelCountryCode;
	@DatabaseField private String Phone1;
	@DatabaseField private String Phone2;
	@DatabaseField private String Fax;
	@DatabaseField private String URL;
	@DatabaseField private String PubCodes;
	@DatabaseField private String PrivCodes;
	@DatabaseField private String EncodeAux1;
	@DatabaseField private String EncodeAux2;
	@DatabaseField private String EncodeAux3;
	@DatabaseField private String EncodeAux4;
	@DatabaseField private String EncodeAux5;
	@DatabaseField private String TagCode;
	@DatabaseField private String CardData;
	@DatabaseField private String bLiveTagID;
	@DatabaseField private String bLiveTagCompanyID;
	@DatabaseField private String bLiveTagEventID;
	@DatabaseField private String ActivationCode;
	@DatabaseField private boolean isBLiveTag;

	public LeadInfo() {
	}

	public LeadInfo(Parcel source) {
		readFromParcel(source);
	}

	public UUID getID() {
		return ID;
	}

	public void setID(UUID iD) {
		ID = iD;
	}

	public void setEvent(EventInfo event) {
		Event = event;
	}

	public Date getScanDate() {
		return ScanDate;
	}

	public void setScanDate(Date scanDate) {
		ScanDate = scanDate;
	}

	public int getLeadType() {
		return LeadType;
	}

	public void setLeadType(int leadType) {
		LeadType = leadType;
	}

	public boolean isProcessed() {
		return Processed;
	}

	public void setProcessed(boolean processed) {
		Processed = processed;
	}

	public String getBCardChip() {
		return BCardChip;
	}

	public void setBCardChip(String bCardChip) {
		BCardChip = bCardChip;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		Company = company;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getSalutation() {
		return Salutation;
	}

	public void setSalutation(String salutation) {
		Salutation = salutation;
	}

	public String getPhotoFilename() {
		return PhotoFilename;
	}

	public void setPhotoFilename(String photoFilename) {
		PhotoFilename = photoFilename;
	}

	public void setComments(String comments) {
		Comments = comments;
	}

	/**
	 * Copies the card into this lead's columns. The lead's id, event, scan date and lead type are
	 * set by the callers and stay as they are.
	 */
	public void setBCardInfo(BCardInfo card) {
		// A null card throws NullPointerException here, before any column changes. The card's
		// ScanDate and ScanID are not copied, and some getter names differ in case from the
		// columns (getFirstname goes into FirstName, getLastname into LastName).
		BCardChip = card.getBCardChip();
		BCardEventID = card.getEventID();
		Salutation = card.getSalutation();
		FirstName = card.getFirstname();
		LastName = card.getLastname();
		Title = card.getTitle();
		Company = card.getCompany();
		Email = card.getEmail();
		PhotoFilename = card.getPhotoFilename();
		Comments = card.getComments();
		Processed = card.isProcessed();
		isBLiveTag = card.isBLiveTag();
		Middlename = card.getMiddlename();
		Suffix = card.getSuffix();
		Division = card.getDivision();
		Address1 = card.getAddress1();
		Address2 = card.getAddress2();
		Address3 = card.getAddress3();
		City = card.getCity();
		State = card.getState();
		Zip = card.getZip();
		Country = card.getCountry();
		TelCountryCode = card.getTelCountryCode();
		Phone1 = card.getPhone1();
		Phone2 = card.getPhone2();
		Fax = card.getFax();
		URL = card.getURL();
		PubCodes = card.getPubCodes();
		PrivCodes = card.getPrivCodes();
		EncodeAux1 = card.getEncodeAux1();
		EncodeAux2 = card.getEncodeAux2();
		EncodeAux3 = card.getEncodeAux3();
		EncodeAux4 = card.getEncodeAux4();
		EncodeAux5 = card.getEncodeAux5();
		TagCode = card.getTagCode();
		CardData = card.getCardData();
		bLiveTagID = card.getBLiveTagID();
		bLiveTagCompanyID = card.getbLiveTagCompanyID();
		bLiveTagEventID = card.getbLiveTagEventID();
		ActivationCode = card.getActivationCode();
	}

	/**
	 * A new card built from this lead's columns, with the lead's id as its scan ID.
	 */
	public BCardInfo getBCardInfo() {
		BCardInfo card = new BCardInfo();
		// Each call returns a new card, so edits to it reach this lead only through setBCardInfo.
		// ScanID is taken from ID, which stays null on a lead whose id has not been set.
		card.setScanID(ID);
		card.setScanDate(ScanDate);
		card.setBCardChip(BCardChip);
		card.setEventID(BCardEventID);
		card.setSalutation(Salutation);
		card.setFirstname(FirstName);
		card.setLastname(LastName);
		card.setTitle(Title);
		card.setCompany(Company);
		card.setEmail(Email);
		card.setPhotoFilename(PhotoFilename);
		card.setComments(Comments);
		card.setProcessed(Processed);
		card.setBLiveTag(isBLiveTag);
		card.setMiddlename(Middlename);
		card.setSuffix(Suffix);
		card.setDivision(Division);
		card.setAddress1(Address1);
		card.setAddress2(Address2);
		card.setAddress3(Address3);
		card.setCity(City);
		card.setState(State);
		card.setZip(Zip);
		card.setCountry(Country);
		card.setTelCountryCode(TelCountryCode);
		card.setPhone1(Phone1);
		card.setPhone2(Phone2);
		card.setFax(Fax);
		card.setURL(URL);
		card.setPubCodes(PubCodes);
		card.setPrivCodes(PrivCodes);
		card.setEncodeAux1(EncodeAux1);
		card.setEncodeAux2(EncodeAux2);
		card.setEncodeAux3(EncodeAux3);
		card.setEncodeAux4(EncodeAux4);
		card.setEncodeAux5(EncodeAux5);
		card.setTagCode(TagCode);
		card.setCardData(CardData);
		card.setBLiveTagID(bLiveTagID);
		card.setbLiveTagCompanyID(bLiveTagCompanyID);
		card.setbLiveTagEventID(bLiveTagEventID);
		card.setActivationCode(ActivationCode);
		return card;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The lead's own columns, then its card (getBCardInfo), which carries every other column.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// ScanDate is not written separately; it travels inside the card from getBCardInfo. Event
		// goes through writeParcelable, so EventInfo's own parcel layout is nested here.
		dest.writeSerializable(ID);
		dest.writeParcelable(Event, flags);
		dest.writeInt(LeadType);
		dest.writeParcelable(getBCardInfo(), flags);
	}

	/**
	 * Must read in the order writeToParcel writes: id, event, lead type, card.
	 */
	public void readFromParcel(Parcel source) {
		ID = (UUID) source.readSerializable();
		Event = (EventInfo) source.readParcelable(EventInfo.class.getClassLoader());
		LeadType = source.readInt();
		// Each readParcelable is given the class loader of the type it reads, so that the nested
		// CREATOR can be found.
		BCardInfo card = (BCardInfo) source.readParcelable(BCardInfo.class.getClassLoader());
		setBCardInfo(card);
		// Needed because setBCardInfo leaves ScanDate alone. The card's ScanID is not used, since
		// ID above already holds the same value.
		ScanDate = card.getScanDate();
	}

	/**
	 * Rebuilds leads through the Parcel constructor, which calls readFromParcel.
	 */
	public static final Parcelable.Creator<LeadInfo> CREATOR = new Parcelable.Creator<LeadInfo>() {
		public LeadInfo createFromParcel(Parcel source) {
			return new LeadInfo(source);
		}

		public LeadInfo[] newArray(int size) {
			return new LeadInfo[size];
		}
	};
}
