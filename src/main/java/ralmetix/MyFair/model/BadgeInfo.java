/*
 * Describes a scanned badge: badge and scan identifiers, scan time, device, event, activation code
 * and the holder's name parts. Gson sees every field through @Expose. The parcel methods carry
 * badge ID, last-name part, scan ID, scan date, first name and last name, in that order.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

public class BadgeInfo implements Parcelable
{
	@Expose private String ActivationCode;
	@Expose private String BadgeID;
	@Expose private String DeviceName;
	@Expose private String EventID;
	@Expose private UUID ScanID;
	@Expose private Date ScanDate;
	@Expose private String FirstName;
	@Expose private String LastName;
	@Expose private String LastNamePart;
	
	public String getBadgeID()
	{
		return BadgeID;
	}
	public void setBadgeID(String badgeID)
	{
		BadgeID = badgeID;
	}
	public String getLastNamePart()
	{
		return LastNamePart;
	}
	public void setLastNamePart(String lastNamePart)
	{
		LastNamePart = lastNamePart;
	}
	public UUID getScanID()
	{
		return ScanID;
	}
	public void setScanID(UUID scanID)
	{
		ScanID = scanID;
	}
	public Date getScanDate()
	{
		return ScanDate;
	}
	public void setScanDate(Date scanDate)
	{
		ScanDate = scanDate;
	}
	public String getFirstName()
	{
		return FirstName;
	}
	public void setFirstName(String firstName)
	{
		FirstName = firstName;
	}
	public String getLastName()
	{
		return LastName;
	}
	public void setLastName(String lastName)
	{
		LastName = lastName;
	}
	public String getEventID()
	{
		return EventID;
	}
	public void setEventID(String eventID)
	{
		EventID = eventID;
	}
	public String getDeviceName()
	{
		return DeviceName;
	}
	public void setDeviceName(String deviceName)
	{
		DeviceName = deviceName;
	}
	public String getActivationCode()
	{
		return ActivationCode;
	}
	public void setActivationCode(String activationCode)
	{
		ActivationCode = activationCode;
	}
	/**
	 * A public no-arg constructor lets callers create an empty instance and fill it through the
	 * setters.
	 */
	public BadgeInfo()
	{
		super();
	}
	
	public BadgeInfo(Parcel source)
	{
		readFromParcel(source);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(getBadgeID());
		dest.writeString(getLastNamePart());
		// UUID and Date use Java serialization, so a null value survives the round trip as null.
		dest.writeSerializable(getScanID());
		dest.writeSerializable(getScanDate());
		dest.writeString(getFirstName());
		dest.writeString(getLastName());
	}

	/**
	 * Reads must follow the exact order of writeToParcel, since a Parcel holds no field names;
	 * swapping the two final readString calls, for example, would silently exchange first and last
	 * names.
	 */
	public void readFromParcel(Parcel source)
	{
		setBadgeID(source.readString());
		setLastNamePart(source.readString());
		setScanID((UUID)source.readSerializable());
		setScanDate((Date)source.readSerializable());
		setFirstName(source.readString());
		setLastName(source.readString());
	}
	
	/**
	 * Android looks up this static CREATOR field by name to rebuild instances and arrays from a
	 * parcel.
	 */
	public static final Creator<BadgeInfo> CREATOR = new Creator<BadgeInfo>()
	{
		public BadgeInfo[] newArray(int size)
		{
			return new BadgeInfo[size];
		}
		
		public BadgeInfo createFromParcel(Parcel source)
		{
			return new BadgeInfo(source);
		}
	};
}
