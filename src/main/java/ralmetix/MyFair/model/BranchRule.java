/*
 * Describes one branching rule of a questionnaire. It holds a position, a target type, and where
 * to go next (a question, a section or an index). It also holds a comparison operator and the
 * answer values that comparison uses: text, numeric and date ranges, a boolean, or an
 * optional-answer ID. The class only stores these values and has no evaluation logic. Gson maps
 * the @Expose fields to JSON, and the parcel methods carry all thirteen fields in one fixed order.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

public class BranchRule implements Parcelable
{
	@Expose private int Position;
	@Expose private int BranchTargetTypeID;
	@Expose private UUID NextQuestionID;
	@Expose private UUID NextSectionID;
	/**
	 * Boxed so the value can be absent; JSON uses the key NextIndexID, while the accessors are
	 * named getNextIndexNumber and setNextIndexNumber.
	 */
	@Expose private Integer NextIndexID;
	@Expose private int OperatorID;
	@Expose private String AnswerValueText;
	/**
	 * The boxed Double, Boolean and Date fields allow each of these answer values to be null.
	 */
	@Expose private Double AnswerValueNumericMin;
	@Expose private Double AnswerValueNumericMax;
	@Expose private Boolean AnswerValueBit;
	@Expose private Date AnswerValueDateMin;
	@Expose private Date AnswerValueDateMax;
	@Expose private UUID OptionalAnswerID;
	
	public int getPosition()
	{
		return Position;
	}
	public void setPosition(int position)
	{
		Position = position;
	}
	public int getBranchTargetTypeID()
	{
		return BranchTargetTypeID;
	}
	public void setBranchTargetTypeID(int branchTargetTypeID)
	{
		BranchTargetTypeID = branchTargetTypeID;
	}
	public UUID getNextQuestionID()
	{
		return NextQuestionID;
	}
	public void setNextQuestionID(UUID nextQuestionID)
	{
		NextQuestionID = nextQuestionID;
	}
	public UUID getNextSectionID()
	{
		return NextSectionID;
	}
	public void setNextSectionID(UUID nextSectionID)
	{
		NextSectionID = nextSectionID;
	}
	public Integer getNextIndexNumber()
	{
		return NextIndexID;
	}
	public void setNextIndexNumber(Integer nextIndexNumber)
	{
		NextIndexID = nextIndexNumber;
	}
	public int getOperatorID()
	{
		return OperatorID;
	}
	public void setOperatorID(int operatorID)
	{
		OperatorID = operatorID;
	}
	public String getAnswerValueText()
	{
		return AnswerValueText;
	}
	public void setAnswerValueText(String answerValueText)
	{
		AnswerValueText = answerValueText;
	}
	public Double getAnswerValueNumericMin()
	{
		return AnswerValueNumericMin;
	}
	public void setAnswerValueNumericMin(Double answerValueNumericMin)
	{
		AnswerValueNumericMin = answerValueNumericMin;
	}
	public Double getAnswerValueNumericMax()
	{
		return AnswerValueNumericMax;
	}
	public void setAnswerValueNumericMax(Double answerValueNumericMax)
	{
		AnswerValueNumericMax = answerValueNumericMax;
	}
	public Boolean getAnswerValueBit()
	{
		return AnswerValueBit;
	}
	public void setAnswerValueBit(Boolean answerValueBit)
	{
		AnswerValueBit = answerValueBit;
	}
	public Date getAnswerValueDateMin()
	{
		return AnswerValueDateMin;
	}
	public void setAnswerValueDateMin(Date answerValueDateMin)
	{
		AnswerValueDateMin = answerValueDateMin;
	}
	public Date getAnswerValueDateMax()
	{
		return AnswerValueDateMax;
	}
	public void setAnswerValueDateMax(Date answerValueDateMax)
	{
		AnswerValueDateMax = answerValueDateMax;
	}
	public UUID getOptionalAnswerID()
	{
		return OptionalAnswerID;
	}
	public void setOptionalAnswerID(UUID optionalAnswerID)
	{
		OptionalAnswerID = optionalAnswerID;
	}
	public BranchRule()
	{
		super();
	}
	
	public BranchRule(Parcel source)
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
		// Primitive ints use writeInt, while every nullable value uses writeSerializable so that a
		// null is kept; writeInt could not carry a null Integer.
		dest.writeInt(getPosition());
		dest.writeInt(getBranchTargetTypeID());
		dest.writeSerializable(getNextQuestionID());
		dest.writeSerializable(getNextSectionID());
		// For example, a NextIndexID of 3 is written as a serialized Integer and read back as 3,
		// and null is read back as null rather than 0.
		dest.writeSerializable(getNextIndexNumber());
		dest.writeInt(getOperatorID());
		dest.writeString(getAnswerValueText());
		dest.writeSerializable(getAnswerValueNumericMin());
		dest.writeSerializable(getAnswerValueNumericMax());
		dest.writeSerializable(getAnswerValueBit());
		dest.writeSerializable(getAnswerValueDateMin());
		dest.writeSerializable(getAnswerValueDateMax());
		dest.writeSerializable(getOptionalAnswerID());
	}

	/**
	 * This sequence mirrors writeToParcel call for call; adding a field to one method but not the
	 * other would shift every later read.
	 */
	public void readFromParcel(Parcel source)
	{
		setPosition(source.readInt());
		setBranchTargetTypeID(source.readInt());
		setNextQuestionID((UUID)source.readSerializable());
		setNextSectionID((UUID)source.readSerializable());
		// Each cast relies on the slot holding the type written there; if the order drifts, a
		// mismatched slot throws ClassCastException here.
		setNextIndexNumber((Integer)source.readSerializable());
		setOperatorID(source.readInt());
		setAnswerValueText(source.readString());
		setAnswerValueNumericMin((Double)source.readSerializable());
		setAnswerValueNumericMax((Double)source.readSerializable());
		setAnswerValueBit((Boolean)source.readSerializable());
		setAnswerValueDateMin((Date)source.readSerializable());
		setAnswerValueDateMax((Date)source.readSerializable());
		setOptionalAnswerID((UUID)source.readSerializable());
	}
	
	/**
	 * Android finds this CREATOR by name to rebuild rules from a parcel.
	 */
	public static final Parcelable.Creator<BranchRule> CREATOR = new Parcelable.Creator<BranchRule>()
	{
		@Override
		public BranchRule createFromParcel(Parcel source)
		{
			return new BranchRule(source);
		}

		@Override
		public BranchRule[] newArray(int size)
		{
			return new BranchRule[size];
		}
	};
}
