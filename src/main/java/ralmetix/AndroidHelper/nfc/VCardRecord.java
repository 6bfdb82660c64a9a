/*
 * Turns a Person into a vCard 3.0 NDEF record and turns such a vCard payload back into a Person.
 * getPayload fills a cardme VCard from the person's non-blank fields, serializes it and encodes it
 * with the record's encoding. parse is the static inverse: it reads a UTF-8 payload with the
 * cardme engine and copies the known properties into a new Person. The record also travels between
 * Android components as a Parcelable, writing and reading the person, event ID and encoding in
 * that order. The record's own event ID is used in the payload only when the person has no
 * non-blank event ID.
 */
package ralmetix.AndroidHelper.nfc;

import android.os.Parcel;
import android.os.Parcelable;

import ralmetix.AndroidHelper.Person;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.VCardVersion;
import net.sourceforge.cardme.vcard.features.AddressFeature;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.ExtendedFeature;
import net.sourceforge.cardme.vcard.features.NameFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;
import net.sourceforge.cardme.vcard.features.URLFeature;
import net.sourceforge.cardme.vcard.types.AddressType;
import net.sourceforge.cardme.vcard.types.BeginType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.EndType;
import net.sourceforge.cardme.vcard.types.ExtendedType;
import net.sourceforge.cardme.vcard.types.FormattedNameType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.OrganizationType;
import net.sourceforge.cardme.vcard.types.TelephoneType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.UIDType;
import net.sourceforge.cardme.vcard.types.URLType;
import net.sourceforge.cardme.vcard.types.parameters.AddressParameterType;
import net.sourceforge.cardme.vcard.types.parameters.EmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.TelephoneParameterType;

public class VCardRecord extends BaseNdefRecord
{
    public static final String REC_TYPE = "text/x-vCard";
    /**
     * Type name format 2 marks the record type as a MIME media type in NDEF, which matches
     * REC_TYPE.
     */
    private static final short REC_TNF = 2;

    /* Parcelable Creator */
    public static Parcelable.Creator<VCardRecord> CREATOR = new Parcelable.Creator<VCardRecord>()
    {
        @Override
        public VCardRecord createFromParcel(Parcel source)
        {
            // Delegates to the Parcel constructor, which reads the fields in the same order
            // writeToParcel wrote them.
            return new VCardRecord(source);
        }

        @Override
        public VCardRecord[] newArray(int size)
        {
            return new VCardRecord[size];
        }
    };

    private Person person;
    private String eventID;
    /**
     * Charset used only when building the payload; parse ignores it and always decodes UTF-8.
     */
    private String encoding = "UTF-8";

    public VCardRecord()
    {
        // The no-arg form leaves person null, and getPayload dereferences person without any
        // check.
        super(REC_TNF, REC_TYPE);
    }

    public VCardRecord(Parcel source)
    {
        // Java evaluates arguments left to right, so the person, event ID and encoding are read in
        // the order writeToParcel writes them.
        this((Person) source.readParcelable(Person.class.getClassLoader()), source.readString(), source.readString());
    }

    /**
     * Keeps the default UTF-8 encoding.
     */
    public VCardRecord(Person person, String eventID)
    {
        this();

        this.person = person;
        this.eventID = eventID;
    }
    
    public VCardRecord(Person person, String eventID, String encoding)
    {
        this();

        this.person = person;
        this.eventID = eventID;
        this.encoding = encoding;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must stay in step with the reads in the Parcel constructor.
        dest.writeParcelable(person, flags);
        dest.writeString(eventID);
        dest.writeString(encoding);
    }

    /**
     * Builds the payload fresh on every call from the current person fields, so nothing is cached
     * between writes.
     */
    @Override
    public byte[] getPayload()
    {
        VCard vcard = new VCardImpl();
        vcard.setBegin(new BeginType());
        // The UID comes from the person's id via toString, and parse hands it back to the Person
        // constructor as a string.
        vcard.setUID(new UIDType(person.getiD().toString()));

        // name
        NameType name = new NameType(person.getLastName(), person.getFirstName());
        // Optional name parts are added only when non-blank, so whitespace-only values are left
        // out of the vCard.
        if (person.getMiddleName() != null && person.getMiddleName().trim().length() > 0)
        {
            name.addAdditionalName(person.getMiddleName());
        }

        if (person.getPrefix() != null && person.getPrefix().trim().length() > 0)
        {
            name.addHonorificPrefix(person.getPrefix());
        }

        if (person.getSuffix() != null && person.getSuffix().trim().length() > 0)
        {
            name.addHonorificSuffix(person.getSuffix());
        }

        vcard.setName(name);

        // formated name
        FormattedNameType formatedName = new FormattedNameType(person.getLastName() + " " + person.getFirstName());
        // The formatted name is the last name, a space, then the first name: last name B and first
        // name A give "B A".
        vcard.setFormattedName(formatedName);

        // extra fields

        if ((person.getEventID() != null && person.getEventID().trim().length() > 0) ||
            (eventID != null && eventID.trim().length() > 0))
        {
            // The person's own event ID wins when it is non-blank; otherwise the record's eventID
            // is used. parse reads this property back by name, ignoring case.
            ExtendedType eventId = new ExtendedType("x-myFair-eventID", person.getEventID() != null && person.getEventID().trim().length() > 0 ? person.getEventID() : eventID);
            vcard.addExtendedType(eventId);
        }

        // adr

        if (person.getCountry() != null && person.getCountry().trim().length() > 0
                || person.getPostCode() != null && person.getPostCode().trim().length() > 0
                || person.getAddress1() != null && person.getAddress1().trim().length() > 0
                || person.getState() != null && person.getState().trim().length() > 0
                || person.getCity() != null && person.getCity().trim().length() > 0)
        {
            // One address is written when any of the five fields is non-blank. Blank or null
            // fields are still passed to the setters, and the address is tagged WORK.
            AddressType adr = new AddressType();
            adr.setCountryName(person.getCountry());
            adr.setPostalCode(person.getPostCode());
            adr.setStreetAddress(person.getAddress1());
            adr.setRegion(person.getState());
            adr.setLocality(person.getCity());
            adr.addAddressParameterType(AddressParameterType.WORK);
            vcard.addAddress(adr);
        }

        // tel

        if (person.getPhone() != null && person.getPhone().trim().length() > 0)
        {
            // Each phone kind is tagged WORK, CELL or FAX, and parse maps numbers back to fields
            // by these tags.
            TelephoneType tel = new TelephoneType(person.getPhone(), TelephoneParameterType.WORK);
            vcard.addTelephoneNumber(tel);
        }
        if (person.getMobile() != null && person.getMobile().trim().length() > 0)
        {
            TelephoneType tel = new TelephoneType(person.getMobile(), TelephoneParameterType.CELL);
            vcard.addTelephoneNumber(tel);
        }
        if (person.getFax() != null && person.getFax().trim().length() > 0)
        {
            TelephoneType tel = new TelephoneType(person.getFax(), TelephoneParameterType.FAX);
            vcard.addTelephoneNumber(tel);
        }

        // email

        if (person.getEmail() != null && person.getEmail().trim().length() > 0)
        {
            EmailType email = new EmailType(person.getEmail());
            // Email is tagged WORK, but parse keeps only the last email whatever its tag.
            email.addEmailParameterType(EmailParameterType.WORK);
            vcard.addEmail(email);
        }

        // url

        if (person.getUrl() != null && person.getUrl().trim().length() > 0)
        {
            URLType url = new URLType(person.getUrl());
            vcard.addURL(url);
        }

        // title

        if (person.getTitle() != null && person.getTitle().trim().length() > 0)
        {
            TitleType title = new TitleType(person.getTitle());
            vcard.setTitle(title);
        }

        // org
        if (person.getCompanyName() != null && person.getCompanyName().trim().length() > 0)

        {
            OrganizationType organization = new OrganizationType(person.getCompanyName());
            // The department becomes the second organization value, or an empty string when null.
            // parse takes the first value as company and the second as department.
            organization.addOrganization(person.getDepartment() != null ? person.getDepartment().trim() : "");
            vcard.setOrganizations(organization);
        }

        vcard.setEnd(new EndType());

        // Serialized as vCard 3.0.
        VCardWriter vWriter = new VCardWriter(VCardVersion.V3_0);
        vWriter.setVCard(vcard);

        String vCardString = vWriter.buildVCardString();
        // Prints the full vCard, including contact details, to standard output.
        System.out.println(vCardString);

        // Stays null if the encoding name is not supported, in which case null is returned as the
        // payload.
        byte[] bytes = null;
        try
        {
            bytes = vCardString.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Returns null when the engine cannot parse the text. Otherwise it returns a Person holding
     * the properties getPayload writes, and properties missing from the payload stay unset.
     */
    public static Person parse(byte[] vCardPayload)
    {
        String vCardString = "";
        try
        {
            // Always decodes as UTF-8; if that fails, the empty string is parsed instead.
            vCardString = new String(vCardPayload, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        Person p = null;

        VCardEngine parseEngine = new VCardEngine();
        VCard vCard = null;
        try
        {
            vCard = parseEngine.parse(vCardString);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (vCard != null)
        {
            Iterator<String> organization = null;
            // Any exception while reading organizations is caught, leaving company and department
            // null.
            try
            {
                organization = vCard.getOrganizations().getOrganizations();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
            
            String companyName = null;
            String department = null;
            
            if(organization != null && organization.hasNext()) 
            {
                companyName = organization.next();
            }
            
            if(organization != null && organization.hasNext())
            {
                department = organization.next();
            }

            // Constructor arguments are UID, given name, family name and company; a missing UID
            // becomes null.
            p = new Person(vCard.getUID() != null ? vCard.getUID().getUID() : null, vCard.getName().getGivenName(), vCard.getName().getFamilyName(), companyName);

            p.setDepartment(department);

            NameFeature name = vCard.getName();
            // Several prefixes are joined with single spaces and trimmed, so "Dr" and "Prof"
            // become "Dr Prof".
            if (name.hasHonorificPrefixes())
            {
                Iterator<String> prefixesIterator = name.getHonorificPrefixes();
                StringBuilder prefixes = new StringBuilder();
                while (prefixesIterator.hasNext())
                {
                    String prefix = prefixesIterator.next();
                    prefixes.append(prefix);
                    prefixes.append(" ");
                }

                p.setPrefix(prefixes.toString().trim());
            }

            if (name.hasHonorificSuffixes())
            {
                Iterator<String> suffixesIterator = name.getHonorificSuffixes();
                StringBuilder suffixes = new StringBuilder();
                while (suffixesIterator.hasNext())
                {
                    String suffix = suffixesIterator.next();
                    suffixes.append(suffix);
                    suffixes.append(" ");
                }

                p.setSuffix(suffixes.toString().trim());
            }
            // Additional names are joined the same way into the middle name.
            if (name.hasAdditionalNames())
            {
                Iterator<String> additionalNamesIterator = name.getAdditionalNames();
                StringBuilder additionalNames = new StringBuilder();
                while (additionalNamesIterator.hasNext())
                {
                    String additionalName = additionalNamesIterator.next();
                    additionalNames.append(additionalName);
                    additionalNames.append(" ");
                }

                p.setMiddleName(additionalNames.toString().trim());
            }

            // address

            if (vCard.hasAddresses())
            {
                // Only the first address is read, whatever its parameter types.
                AddressFeature address = (AddressFeature) vCard.getAddresses().next();
                p.setAddress1(address.getStreetAddress());
                p.setCity(address.getLocality());
                p.setCountry(address.getCountryName());
                p.setPostCode(address.getPostalCode());
                p.setState(address.getRegion());
            }

            // tel.

            if (vCard.hasTelephoneNumbers())
            {
                Iterator<TelephoneFeature> telephones = vCard.getTelephoneNumbers();
                while (telephones.hasNext())
                {
                    TelephoneFeature telNumber = telephones.next();
                    // A number carrying several tags fills several fields, and when two numbers
                    // share a tag the later one wins.
                    if (telNumber.getTelephoneParameterTypesList().contains(TelephoneParameterType.CELL))
                    {
                        p.setMobile(telNumber.getTelephone());
                    }
                    if (telNumber.getTelephoneParameterTypesList().contains(TelephoneParameterType.FAX))
                    {
                        p.setFax(telNumber.getTelephone());
                    }
                    if (telNumber.getTelephoneParameterTypesList().contains(TelephoneParameterType.WORK))
                    {
                        p.setPhone(telNumber.getTelephone());
                    }
                }
            }

            // extended types

            if (vCard.hasExtendedTypes())
            {

                Iterator<ExtendedFeature> extendedPropsIterator = vCard.getExtendedTypes();
                while (extendedPropsIterator.hasNext())
                {
                    ExtendedFeature ef = extendedPropsIterator.next();
                    // Matched case-insensitively against the property name getPayload writes.
                    if (ef.getExtensionName().equalsIgnoreCase("x-myFair-eventID"))
                    {
                        p.setEventID(ef.getExtensionData());
                    }
                }
            }

            if (vCard.hasTitle())
            {
                p.setTitle(vCard.getTitle().getTitle());
            }

            if (vCard.hasEmails())
            {
                Iterator<EmailFeature> emails = vCard.getEmails();
                // Each email overwrites the previous one, so the last email in the card is kept.
                while (emails.hasNext())
                {
                    p.setEmail(emails.next().getEmail());
                }
            }

            if (vCard.hasURLs())
            {
                Iterator<URLFeature> urls = vCard.getURLs();
                // As with emails, the last URL wins, and it is taken in raw form.
                while (urls.hasNext())
                {
                    p.setUrl(urls.next().getRawURL());
                }
            }

        }

        return p;
    }

}
