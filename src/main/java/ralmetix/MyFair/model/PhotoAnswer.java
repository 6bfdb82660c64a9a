/*
 * Records a photo answer: the answer set and question it belongs to, a creation date and a file
 * name, persisted by ORMLite and exposed to Gson. The database generates the int ID on insert.
 * ActivationCode is only exposed and parcelled and is never stored as a column. writeToParcel and
 * readFromParcel must keep the same six-field order.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

@DatabaseTable
public class PhotoAnswer implements Parcelable {
	public PhotoAnswer()
	{
		
	}
	
	public PhotoAnswer(Parcel source)
	{
		this.readFromParcel(source);
	}
	
	/**
	 * Leaves ID at 0; ORMLite assigns the generated key when the row is created.
	 */
	public PhotoAnswer(UUID answerSetID, UUID questionID, Date createdOn, String filename)
	{
		AnswerSetID = answerSetID;
		QuestionID = questionID;
		CreateDate = createdOn;
		FileName = filename;
	}
	
	// @formatter:off
	@DatabaseField(generatedId = true)
	private int ID;
	public int getID() { return ID; }
	public void setID(int iD) { ID = iD; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	@DatabaseField
	private UUID AnswerSetID;
	public UUID getAnswerSetID() { return AnswerSetID; }
	public void setAnswerSetID(UUID answerSetID) { AnswerSetID = answerSetID; }
	// @formatter:on

	// @formatter:off
	@Expose
	@DatabaseField
	private UUID QuestionID;
	public UUID getQuestionID() { return QuestionID; }
	public void setQuestionID(UUID questionID) { QuestionID = questionID; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	@DatabaseField
	private Date CreateDate;
	public Date getCreateDate() { return CreateDate; }
	public void setCreateDate(Date createDate) { CreateDate = createDate; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	@DatabaseField
	private String FileName;
	public String getFileName() { return FileName; }
	public void setFileName(String fileName) { FileName = fileName; }
	// @formatter:on
	
	// @formatter:off

	@Expose
	private String ActivationCode;
	public String getActivationCode() { return ActivationCode; }
	public void setActivationCode(String activationCode) { ActivationCode = activationCode; }
	// @formatter:on


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The int id goes first because readFromParcel reads it with readInt before any
		// serializable field; moving it on either side shifts every value after it.
		dest.writeInt(ID);
		dest.writeSerializable(AnswerSetID);
		dest.writeSerializable(QuestionID);
		dest.writeSerializable(CreateDate);
		dest.writeString(FileName);
		dest.writeString(ActivationCode);
		
	}

	public void readFromParcel(Parcel source) {
		setID(source.readInt());
		setAnswerSetID((UUID)source.readSerializable());
		setQuestionID((UUID)source.readSerializable());	
		setCreateDate((Date)source.readSerializable());
		setFileName(source.readString());
		setActivationCode(source.readString());
	}
	
	public static final Parcelable.Creator<PhotoAnswer> CREATOR = new Parcelable.Creator<PhotoAnswer>(){

		@Override
		public PhotoAnswer createFromParcel(Parcel source) {
			return new PhotoAnswer(source);
		}

		@Override
		public PhotoAnswer[] newArray(int size) {
			return new PhotoAnswer[size];
		}
		
	};
	
}
