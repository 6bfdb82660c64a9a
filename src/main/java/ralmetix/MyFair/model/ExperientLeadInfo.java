package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

/**
 * The visitor details in ExperientResponse's "LeadInfo", fetched for a badge from the lead
 * service. The contact fields carry the JSON keys of a business card (BCardInfo).
 */
public class ExperientLeadInfo {

	@Expose private String Salutation;
	@Expose private String Firstname;
	@Expose private String Middlename;
	@Expose private String Lastname;
	@Expose private String Suffix;
	@Expose private String Title;
	@Expose private String Company;
	@Expose private String Division;
	@Expose private String Address1;
	@Expose private String Address2;
	@Expose private String Address3;
	@Expose private String City;
	@Expose private String State;
	@Expose private String Zip;
	@Expose private String Country;
	@Expose private String TelCountryCode;
	@Expose private String Phone1;
	@Expose private String Phone2;
	@Expose private String Fax;
	@Expose private String Email;
	@Expose private String URL;

	/**
	 * A business card of the given event and chip holding these details.
	 */
	public BCardInfo toBcardInfo(String eventID, String bCardChip) {
		BCardInfo card = new BCardInfo();
		card.setEventID(eventID);
		card.setBCardChip(bCardChip);
		card.setSalutation(Salutation);
		card.setFirstname(Firstname);
		card.setMiddlename(Middlename);
		card.setLastname(Lastname);
		card.setSuffix(Suffix);
		card.setTitle(Title);
		card.setCompany(Company);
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
		card.setEmail(Email);
		card.setURL(URL);
		return card;
	}
}
