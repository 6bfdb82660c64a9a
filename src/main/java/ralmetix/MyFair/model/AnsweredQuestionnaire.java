/*
 * Records that an employee answered a questionnaire: who, when, which answer set, and the
 * questionnaire title, plus a card-chip string. Gson handles the four @Expose fields. The parcel
 * methods write and read all five fields in one fixed order, and readFromParcel must keep matching
 * it.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

public class AnsweredQuestionnaire implements Parcelable
{
	@Expose private Info<UUID> Employee;
	@Expose private Date DateAnswered;
	@Expose private UUID AnswerSetID;
	@Expose private String QuestionnaireTitle;
	private String BCardChip;
	
	public Info<UUID> getEmployee()
	{
		return Employee;
	}
	public void setEmployee(Info<UUID> merchandiser)
	{
		this.Employee = merchandiser;
	}
	
	public Date getDateAnswered()
	{
		return DateAnswered;
	}

	public void setDateAnswered(Date dateAnswered)
	{
		this.DateAnswered = dateAnswered;
	}

	public UUID getAnswerSetID()
	{
		return AnswerSetID;
	}

	public void setAnswerSetID(UUID answerSetID)
	{
		this.AnswerSetID = answerSetID;
	}
	
	public String getQuestionnaireTitle()
	{
		return QuestionnaireTitle;
	}
	public void setQuestionnaireTitle(String title)
	{
		this.QuestionnaireTitle = title;
	}
	public String getBCardChip()
	{
		return BCardChip;
	}
	public void setBCardChip(String bCardChip)
	{
		BCardChip = bCardChip;
	}
	public AnsweredQuestionnaire()
	{
		super();
	}
	
	/**
	 * With this constructor the title and chip stay null.
	 */
	public AnsweredQuestionnaire(Info<UUID> merchandizer, Date answeredOn, UUID answerSetID)
	{
		super();
		this.Employee = merchandizer;
		this.DateAnswered = answeredOn;
		this.AnswerSetID = answerSetID;
	}
	
	public AnsweredQuestionnaire(Parcel source)
	{
		readFromParcel(source);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(getEmployee(), flags);
		// Date and UUID go through Java serialization, so a null value comes back as null.
		dest.writeSerializable(getDateAnswered());
		dest.writeSerializable(getAnswerSetID());
		dest.writeString(getQuestionnaireTitle());
		dest.writeString(getBCardChip());
	}

	public void readFromParcel(Parcel source)
	{
		// The unchecked cast is needed because readParcelable cannot restore the Info generic type
		// argument.
		setEmployee((Info<UUID>)source.readParcelable(Info.class.getClassLoader()));
		setDateAnswered((Date)source.readSerializable());
		setAnswerSetID((UUID)source.readSerializable());
		setQuestionnaireTitle(source.readString());
		setBCardChip(source.readString());
	}
	
	public static final Parcelable.Creator<AnsweredQuestionnaire> CREATOR = new Parcelable.Creator<AnsweredQuestionnaire>()
	{
		@Override
		public AnsweredQuestionnaire createFromParcel(Parcel source)
		{
			return new AnsweredQuestionnaire(source);
		}

		@Override
		public AnsweredQuestionnaire[] newArray(int size)
		{
			return new AnsweredQuestionnaire[size];
		}
	};
}
