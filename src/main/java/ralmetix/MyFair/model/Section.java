package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Questionnaire item of type 1: a grid of questions asked for each of its items. It is stored as
 * JSON inside the questionnaire item, so every field is exposed. The parcel holds the base
 * fields first, then title, questions and items.
 */
public class Section extends QuestionnaireItem {

	@Expose
	private String Title;
	@Expose
	private Question[] Questions;
	@Expose
	private Item[] Items;

	public Section() {
	}

	public Section(Parcel source) {
		this.readFromParcel(source);
	}

	public String getTitle() {
		return Title;
	}

	public Question[] getQuestions() {
		return Questions;
	}

	public Item[] getItems() {
		return Items;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(Title);
		dest.writeParcelableArray(Questions, flags);
		dest.writeParcelableArray(Items, flags);
	}

	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		Title = source.readString();
		// readParcelableArray gives a Parcelable[], so the elements are copied into typed arrays.
		Parcelable[] questions = source.readParcelableArray(Question.class.getClassLoader());
		if (questions != null) {
			Questions = new Question[questions.length];
			System.arraycopy(questions, 0, Questions, 0, questions.length);
		}
		Parcelable[] items = source.readParcelableArray(Item.class.getClassLoader());
		if (items != null) {
			Items = new Item[items.length];
			System.arraycopy(items, 0, Items, 0, items.length);
		}
	}

	public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
		public Section createFromParcel(Parcel source) {
			return new Section(source);
		}

		public Section[] newArray(int size) {
			return new Section[size];
		}
	};
}
