/*
 * Groups the answers given to one question with that question's id and title, for JSON through
 * @Expose and for Parcels between components. The Parcel layout is id, answer array, then title,
 * and readFromParcel must follow the same order.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.UUID;

public class QuestionItemAnswers implements Parcelable {
	public QuestionItemAnswers() {

	}

	public QuestionItemAnswers(Parcel source) {
		this.readFromParcel(source);
	}

	// @formatter:off
	@Expose private UUID QuestionID;

	public UUID getQuestionID() {
		return QuestionID;
	}

	public void setQuestionID(UUID questionID) {
		QuestionID = questionID;
	}

	// @formatter:on

	// @formatter:off
	@Expose private Answer[] Answers;

	public Answer[] getAnswers() {
		return Answers;
	}

	public void setAnswers(Answer[] answers) {
		Answers = answers;
	}

	// @formatter:on

	// @formatter:off
	@Expose private String QuestionTitle;

	public String getQuestionTitle() {
		return QuestionTitle;
	}

	public void setQuestionTitle(String questionTitle) {
		QuestionTitle = questionTitle;
	}

	// @formatter:on

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(getQuestionID());
		// Each element is written with its class name, so readParcelableArray can find its CREATOR
		// through Answer's class loader.
		dest.writeParcelableArray(getAnswers(), flags);
		dest.writeString(getQuestionTitle());
	}

	public void readFromParcel(Parcel source) {
		setQuestionID((UUID) source.readSerializable());

		// The read returns a Parcelable[], so the elements are copied into a new Answer[]. A null
		// array leaves Answers untouched, which is null for a new instance.
		Parcelable[] temp = source.readParcelableArray(Answer.class.getClassLoader());
		if (temp != null) {
			Answers = new Answer[temp.length];
			System.arraycopy(temp, 0, Answers, 0, Answers.length);
		}

		setQuestionTitle(source.readString());
	}

	public static final Parcelable.Creator<QuestionItemAnswers> CREATOR = new Parcelable.Creator<QuestionItemAnswers>() {

		@Override
		public QuestionItemAnswers createFromParcel(Parcel source) {
			return new QuestionItemAnswers(source);
		}

		@Override
		public QuestionItemAnswers[] newArray(int size) {
			return new QuestionItemAnswers[size];
		}

	};
}
