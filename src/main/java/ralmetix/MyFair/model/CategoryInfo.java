package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A content category, stored by ORMLite keyed by CategoryID (ContentCategory's foreign key) and
 * received inside ContentInfo's "Categories". ContentInfo stores and parcels its categories as a
 * serialized array, so the class is Serializable too.
 */
@DatabaseTable
public class CategoryInfo implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	@Expose @DatabaseField(id = true) private int CategoryID;
	@Expose @DatabaseField private String Title;

	public CategoryInfo()
	{
	}

	public CategoryInfo(Parcel source)
	{
		CategoryID = source.readInt();
		Title = source.readString();
	}

	public int getCategoryID()
	{
		return CategoryID;
	}

	public String getTitle()
	{
		return Title;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(CategoryID);
		dest.writeString(Title);
	}

	public static final Creator<CategoryInfo> CREATOR = new Creator<CategoryInfo>()
	{
		public CategoryInfo[] newArray(int size)
		{
			return new CategoryInfo[size];
		}

		public CategoryInfo createFromParcel(Parcel source)
		{
			return new CategoryInfo(source);
		}
	};
}
