/*
 * Describes a content item, keyed by ContentID, that serves as an ORMLite table row and as a Gson
 * and parcel model. Server fields carry @Expose, while FilePath and EventID are database-only
 * columns. Selected and Header are neither stored nor exposed but still travel in parcels.
 * writeToParcel and readFromParcel share one field order that must stay in step.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

@DatabaseTable
public class ContentInfo implements Parcelable
{
	/**
	 * ContentID is the primary key, so saving two items with the same UUID targets a single row.
	 */
	@Expose @DatabaseField(id = true, unique = true) private UUID ContentID;
	@Expose @DatabaseField private String DisplayName;
	@Expose @DatabaseField private String ContentUrl;
	@Expose @DatabaseField private int ContentItemTypeID;
	@Expose @DatabaseField private String FileType;
	@Expose @DatabaseField private Date DateModified;
	/**
	 * The whole array is stored as one serialized column rather than as a related table.
	 */
	@Expose @DatabaseField(dataType = DataType.SERIALIZABLE) private CategoryInfo[] Categories;
	/**
	 * Without annotations these two flags live only in memory and in parcels.
	 */
	private boolean Selected;
	private boolean Header;
	@DatabaseField private String FilePath;
	@DatabaseField private String EventID;
	
	public ContentInfo()
	{
		super();
	}
	
	public ContentInfo(Parcel source)
	{
		readFromParcel(source);
	}
	
	public UUID getContentID()
	{
		return ContentID;
	}
	public void setContentID(UUID contentID)
	{
		ContentID = contentID;
	}
	public String getDisplayName()
	{
		return DisplayName;
	}
	public void setDisplayName(String displayName)
	{
		DisplayName = displayName;
	}
	public String getContentUrl()
	{
		return ContentUrl;
	}
	public void setContentUrl(String contentUrl)
	{
		ContentUrl = contentUrl;
	}
	public int getContentItemTypeID()
	{
		return ContentItemTypeID;
	}
	public void setContentItemTypeID(int contentItemTypeID)
	{
		ContentItemTypeID = contentItemTypeID;
	}
	public String getFileType()
	{
		return FileType;
	}
	public void setFileType(String fileType)
	{
		FileType = fileType;
	}
	public Date getDateModified()
	{
		return DateModified;
	}
	public void setDateModified(Date dateModified)
	{
		DateModified = dateModified;
	}
	public CategoryInfo[] getCategories()
	{
		return Categories;
	}
	public void setCategories(CategoryInfo[] categories)
	{
		Categories = categories;
	}
	public String getFilePath()
	{
		return FilePath;
	}
	public void setFilePath(String filePath)
	{
		FilePath = filePath;
	}
	public String getEventID()
	{
		return EventID;
	}
	public void setEventID(String eventID)
	{
		EventID = eventID;
	}
	public boolean isSelected()
	{
		return Selected;
	}
	public void setSelected(boolean selected)
	{
		Selected = selected;
	}
	public boolean isHeader()
	{
		return Header;
	}
	public void setHeader(boolean header)
	{
		Header = header;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeSerializable(getContentID());
		dest.writeString(getDisplayName());
		dest.writeString(getContentUrl());
		dest.writeInt(getContentItemTypeID());
		dest.writeString(getFileType());
		dest.writeSerializable(getDateModified());
		// The array is written as a single serializable object and cast back to CategoryInfo[] on
		// read; a null array comes back as null.
		dest.writeSerializable(getCategories());
		dest.writeString(getFilePath());
		dest.writeString(getEventID());
		// Booleans travel as "true" or "false" strings; parseBoolean restores them and turns a
		// null string into false.
		dest.writeString(String.valueOf(isSelected()));
		dest.writeString(String.valueOf(isHeader()));
	}
	
	public void readFromParcel(Parcel source)
	{
		setContentID((UUID)source.readSerializable());
		setDisplayName(source.readString());
		setContentUrl(source.readString());
		setContentItemTypeID(source.readInt());
		setFileType(source.readString());
		setDateModified((Date)source.readSerializable());
		setCategories((CategoryInfo[])source.readSerializable());
		setFilePath(source.readString());
		setEventID(source.readString());
		setSelected(Boolean.parseBoolean(source.readString()));
		setHeader(Boolean.parseBoolean(source.readString()));
	}

	/**
	 * Android finds this CREATOR by name to rebuild items and arrays from a parcel.
	 */
	public static final Creator<ContentInfo> CREATOR = new Creator<ContentInfo>()
	{
		public ContentInfo[] newArray(int size)
		{
			return new ContentInfo[size];
		}
		
		public ContentInfo createFromParcel(Parcel source)
		{
			return new ContentInfo(source);
		}
	};
}
