package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Base of Answer (type 0) and SectionAnswer (type 1). The type travels as "Type", which
 * GsonUtils reads to pick the subclass. It holds no ORMLite field, because Answer's table would
 * take it as a column. Subclasses write their values after the type and read them back the same
 * way.
 */
public class QuestionnaireAnswer implements Parcelable {

	@Expose
	private int type;

	public QuestionnaireAnswer() {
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
