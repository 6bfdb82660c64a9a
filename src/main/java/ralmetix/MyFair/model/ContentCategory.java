/*
 * Links one content item to one category as an ORMLite table row, and can also be passed in
 * parcels. The database stores the two links as the ContentID and CategoryID foreign-key columns.
 * The parcel methods write the row ID, then both nested objects.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ContentCategory implements Parcelable
{
	/**
	 * generatedId lets the database assign the key on insert, so a new object keeps 0 until it is
	 * created.
	 */
	@DatabaseField(generatedId = true)
	private int ID;
	/**
	 * Only the linked object's ID is stored in each foreign column; foreignAutoRefresh loads the
	 * full ContentInfo or CategoryInfo when a row is queried.
	 */
	@DatabaseField(columnName = "ContentID", foreign = true, foreignAutoRefresh = true)
	private ContentInfo Content;
	@DatabaseField(columnName = "CategoryID", foreign = true, foreignAutoRefresh = true)
	private CategoryInfo Category;
	
	/**
	 * ORMLite needs a no-argument constructor to build objects from rows.
	 */
	public ContentCategory()
	{
		super();
	}
	
	public ContentCategory(ContentInfo info, CategoryInfo category)
	{
		super();
		this.Content = info;
		this.Category = category;
	}
	
	public ContentCategory(Parcel source)
	{
		readFromParcel(source);
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int iD)
	{
		ID = iD;
	}

	public ContentInfo getContent()
	{
		return Content;
	}
	public void setContent(ContentInfo info)
	{
		Content = info;
	}
	public CategoryInfo getCategory()
	{
		return Category;
	}
	public void setCategory(CategoryInfo category)
	{
		Category = category;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(getID());
		dest.writeParcelable(getContent(), flags);
		dest.writeParcelable(getCategory(), flags);
	}
	
	public void readFromParcel(Parcel source)
	{
		setID(source.readInt());
		// Each nested object is read with its own class loader, in the same order it was written.
		setContent((ContentInfo)source.readParcelable(ContentInfo.class.getClassLoader()));
		setCategory((CategoryInfo)source.readParcelable(CategoryInfo.class.getClassLoader()));
	}

	public static final Creator<ContentCategory> CREATOR = new Creator<ContentCategory>()
	{
		public ContentCategory[] newArray(int size)
		{
			return new ContentCategory[size];
		}
		
		public ContentCategory createFromParcel(Parcel source)
		{
			return new ContentCategory(source);
		}
	};
}
