package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Type and model of the NFC tag a lead was read from. It travels inside ScanInfo as "TagDetails"
 * and is sent with the lead as the cdt and cm query values.
 */
public class TagInfo implements Parcelable {

	@Expose
	private String TagType;
	@Expose
	private String TagModel;

	public TagInfo() {
	}

	public TagInfo(String tagType, String tagModel) {
		TagType = tagType;
		TagModel = tagModel;
	}

	public TagInfo(Parcel source) {
		TagType = source.readString();
		TagModel = source.readString();
	}

	public String getTagType() {
		return TagType;
	}

	public String getTagModel() {
		return TagModel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(TagType);
		dest.writeString(TagModel);
	}

	public static final Parcelable.Creator<TagInfo> CREATOR = new Parcelable.Creator<TagInfo>() {
		public TagInfo createFromParcel(Parcel source) {
			return new TagInfo(source);
		}

		public TagInfo[] newArray(int size) {
			return new TagInfo[size];
		}
	};
}
