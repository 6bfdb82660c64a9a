/*
 * Represents one selectable answer of a question, stored as an ORMLite row keyed by its UUID, sent
 * as JSON through its @Expose fields and passed between components as a Parcel. The two value
 * constructors build two shapes: a stored option with id, title and owning question id, or an
 * in-memory boolean option with only a bit value and a title.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable
		
public class OptionalAnswer  implements Parcelable {
	public OptionalAnswer()
	{
		
	}
	
	public OptionalAnswer(Parcel source)
	{
		this.readFromParcel(source);
	}
	
	public OptionalAnswer(UUID id, String text, UUID questionId) 
	{
		ID = id;
		Title = text;
		QuestionID = questionId;
	}
	
	public OptionalAnswer(boolean value, String text) 
	{
		bitValue = value;
		Title = text;
	}
	
	// @formatter:off
	@Expose
	@DatabaseField(id = true)
	private UUID ID;
	
	public UUID getID() { return ID; }
	public void setID(UUID iD) { ID = iD; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	@DatabaseField
	private String Title;
	
	public String getTitle() { return Title; }
	public void setTitle(String title) { Title = title; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	@DatabaseField
	private boolean IsDefault;
	
	public boolean getIsDefault() { return IsDefault; }
	public void setIsDefault(boolean isDefault) { IsDefault = isDefault; }
	// @formatter:on
	
	// @formatter:off
	private boolean bitValue;
	public boolean getBitValue() { return bitValue; }
	// @formatter:on

	// @formatter:off
	@DatabaseField(columnName="QuestionID")
	private UUID QuestionID;
	public UUID getQuestionID() { return QuestionID; }
	public void setQuestionID(UUID questionID) { QuestionID = questionID; }
	// @formatter:on

	public void setBitValue(boolean bitValue) { this.bitValue=bitValue; }
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(getID());
		dest.writeString(getTitle());
		dest.writeSerializable(getQuestionID());
		// The boolean is autoboxed to Boolean here and unboxed in readFromParcel, so it can never
		// come back null.
		dest.writeSerializable(getIsDefault());
		
	}

	public void readFromParcel(Parcel source) {
		setID((UUID)source.readSerializable());
		setTitle(source.readString());
		setQuestionID((UUID)source.readSerializable());	
		setIsDefault((Boolean)source.readSerializable());
	}
	
	public static final Parcelable.Creator<OptionalAnswer> CREATOR = new Parcelable.Creator<OptionalAnswer>(){

		@Override
		public OptionalAnswer createFromParcel(Parcel source) {
			return new OptionalAnswer(source);
		}

		@Override
		public OptionalAnswer[] newArray(int size) {
			return new OptionalAnswer[size];
		}
		
	};
}
