package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.UUID;

/**
 * The question an answer-set answer belongs to: id, text and question type (40 photo, 110
 * several photos). It has its own CREATOR, so a parcel gives back a QuestionInfo, not an Info.
 */
public class QuestionInfo extends Info<UUID> {

	@Expose
	private int QuestionType;

	public QuestionInfo() {
	}

	public QuestionInfo(UUID id, String text, int questionType) {
		super(id, text);
		QuestionType = questionType;
	}

	public QuestionInfo(Parcel source) {
		super(source);
		QuestionType = source.readInt();
	}

	public int getQuestionType() {
		return QuestionType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(QuestionType);
	}

	public static final Parcelable.Creator<QuestionInfo> CREATOR = new Parcelable.Creator<QuestionInfo>() {
		public QuestionInfo createFromParcel(Parcel source) {
			return new QuestionInfo(source);
		}

		public QuestionInfo[] newArray(int size) {
			return new QuestionInfo[size];
		}
	};
}
