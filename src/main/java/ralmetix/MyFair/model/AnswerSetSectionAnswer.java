/*
 * Holds one section's answers inside an answer set: the section reference, its item references,
 * question descriptors and answers, plus an answered flag. It carries them through Gson JSON and
 * Android parcels. writeToParcel first hands off to the AnswerSetItem base, then appends the
 * section, the three arrays and the flag. readFromParcel reads back in exactly that order, so the
 * two methods must change together. The Parcel constructor and CREATOR rebuild instances from that
 * stream.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.UUID;

public class AnswerSetSectionAnswer extends AnswerSetItem implements Parcelable
{
	@Expose private Info<UUID> Section;
	@Expose private Info<UUID>[] Items;
	@Expose private QuestionInfo[] Questions;
	@Expose private AnswerSetAnswer[] Answers;
	/**
	 * Defaults to true for objects built by either constructor; on the parcel path it is then
	 * overwritten with the stored value.
	 */
	@Expose private boolean isAnswered = true;
	
	public AnswerSetSectionAnswer()
	{
		super();
	}
	
	public AnswerSetSectionAnswer(int responseTypeID, Info<UUID> section, Info<UUID>[] items, QuestionInfo[] questions, AnswerSetAnswer[] answers)
	{
		super(responseTypeID);
		Section = section;
		Items = items;
		Questions = questions;
		Answers = answers;
	}
	
	public AnswerSetSectionAnswer(Parcel source)
	{
		// Field initializers run before this call, so isAnswered starts as true and is then
		// replaced by the parcelled value.
		readFromParcel(source);
	}
	
	public Info<UUID> getSection()
	{
		return Section;
	}

	public void setSection(Info<UUID> section)
	{
		Section = section;
	}

	public Info<UUID>[] getItems()
	{
		return Items;
	}

	public void setItems(Info<UUID>[] items)
	{
		Items = items;
	}

	public QuestionInfo[] getQuestions()
	{
		return Questions;
	}

	public void setQuestions(QuestionInfo[] questions)
	{
		Questions = questions;
	}

	public AnswerSetAnswer[] getAnswers()
	{
		return Answers;
	}

	public void setAnswers(AnswerSetAnswer[] answers)
	{
		Answers = answers;
	}
	
	public boolean isAnswered()
	{
		return isAnswered;
	}

	public void setAnswered(boolean isAnswered)
	{
		this.isAnswered = isAnswered;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeParcelable(getSection(), flags);
		dest.writeParcelableArray(getItems(), flags);
		dest.writeParcelableArray(getQuestions(), flags);
		dest.writeParcelableArray(getAnswers(), flags);
		// Stored as the text "true" or "false"; readFromParcel turns it back with
		// Boolean.parseBoolean.
		dest.writeString(String.valueOf(isAnswered()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readFromParcel(Parcel source)
	{
		// The base class state must be read first because writeToParcel wrote it first.
		super.readFromParcel(source);
		
		setSection((Info<UUID>)source.readParcelable(Info.class.getClassLoader()));
		// readParcelableArray returns a Parcelable[], which cannot be cast to Info[], so each
		// block copies into a typed array; a null array in the parcel leaves the field as it was.
		Parcelable[] tempItems = source.readParcelableArray(Info.class.getClassLoader());
		if (tempItems != null)
		{
			Items = new Info[tempItems.length];
			System.arraycopy(tempItems, 0, Items, 0, Items.length);
		}
		
		Parcelable[] tempQuestions = source.readParcelableArray(QuestionInfo.class.getClassLoader());
		if (tempQuestions != null)
		{
			Questions = new QuestionInfo[tempQuestions.length];
			System.arraycopy(tempQuestions, 0, Questions, 0, Questions.length);
		}
		
		Parcelable[] tempAnswers = source.readParcelableArray(AnswerSetAnswer.class.getClassLoader());
		if (tempAnswers != null)
		{
			Answers = new AnswerSetAnswer[tempAnswers.length];
			System.arraycopy(tempAnswers, 0, Answers, 0, Answers.length);
		}
		
		// parseBoolean returns true only for "true" in any letter case, so a null or any other
		// string yields false.
		setAnswered(Boolean.parseBoolean(source.readString()));
	}
	
	public static final Parcelable.Creator<AnswerSetSectionAnswer> CREATOR = new Parcelable.Creator<AnswerSetSectionAnswer>()
	{
		@Override
		public AnswerSetSectionAnswer createFromParcel(Parcel source)
		{
			return new AnswerSetSectionAnswer(source);
		}

		@Override
		public AnswerSetSectionAnswer[] newArray(int size)
		{
			return new AnswerSetSectionAnswer[size];
		}
	};
}
