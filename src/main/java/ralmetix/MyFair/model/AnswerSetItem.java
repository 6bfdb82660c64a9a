package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Base of AnswerSetAnswer (type 0) and AnswerSetSectionAnswer (type 1), the items of an answer
 * set as the server returns it. The type travels as "Type", which GsonUtils reads to pick the
 * subclass. Subclasses write their values after the type and read them back the same way.
 */
public class AnswerSetItem implements Parcelable {

	@Expose
	private int type;

	public AnswerSetItem() {
	}

	public AnswerSetItem(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
	}

	public void readFromParcel(Parcel source) {
		type = source.readInt();
	}
}
