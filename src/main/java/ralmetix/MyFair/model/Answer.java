/*
 * Models one stored answer to a question, holding the question and item ids, typed values (text,
 * number, date, boolean, chosen options, rankings), timing data and photo or binary data. It is an
 * ORMLite table row linked to an AnswerSetInfo, a Gson object through the @Expose fields, and a
 * Parcelable that extends the parceled state of QuestionnaireAnswer. Some fields sit in only one
 * of these forms: photo names and binaryValue are exposed but not stored, photoComment is only
 * parceled, and AnswerID and the answer set are stored and parceled but not exposed. writeToParcel
 * and readFromParcel both handle the superclass first and then the same fields in the same order.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;
import java.util.Vector;

@DatabaseTable
public class Answer extends QuestionnaireAnswer implements Parcelable {
	
	/**
	 * Android uses this to recreate Answers through the Parcel constructor and to allocate typed
	 * arrays.
	 */
	public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
		public Answer createFromParcel(Parcel in) {
			return new Answer(in);
		}

		public Answer[] newArray(int size) {
			return new Answer[size];
		}
	};

	/**
	 * The database assigns this key on insert, so a new Answer keeps 0 until it is saved.
	 */
	@DatabaseField(generatedId = true)
	private int AnswerID;
	
	/**
	 * Column AnswerSetID holds the foreign key; foreignAutoRefresh makes ORMLite load the whole
	 * AnswerSetInfo when an Answer is queried, not just its id.
	 */
	@DatabaseField(columnName="AnswerSetID", foreign=true, foreignAutoRefresh = true)
	private AnswerSetInfo answerSetInfo; 
	
	/**
	 * Gson writes this fixed string under the JSON key "__type"; it is neither stored nor
	 * parceled.
	 */
	@Expose @SerializedName("__type")
	private String AAAAtype = "Answer:#Ralmetix.Questionnaires.Model.Clients";

	@Expose @DatabaseField
	private UUID QuestionID;

	@Expose @DatabaseField
	private UUID ItemID;

	@Expose @DatabaseField
	private String TextValue;

	@Expose @DatabaseField
	private Double NumericValue;

	@Expose @DatabaseField
	private Date DateValue;

	@Expose @DatabaseField
	private Date StartedTime;

	@Expose @DatabaseField
	private Date EndedTime;

	@Expose @DatabaseField
	private Long Duration;

	@Expose @DatabaseField
	private Boolean BooleanValue;

	/**
	 * SERIALIZABLE stores the whole array as Java-serialized bytes in a single column, so its
	 * elements cannot be queried individually.
	 */
	@Expose @DatabaseField(dataType = DataType.SERIALIZABLE, format="UTF-8")
	private UUID[] OptionalAnswersIDs;

	@Expose @DatabaseField(dataType = DataType.SERIALIZABLE, format="UTF-8")
	private double[] Rankings;

	/**
	 * Exposed to JSON and parceled, but not stored in the table, so a row loaded from the database
	 * has it unset.
	 */
	@Expose
	private String photoFileName;
	
	/**
	 * Starts as an empty string; it is neither exposed nor stored, so only the parcel carries it.
	 */
	private String photoComment = "";
	
	@Expose
	private Vector<String> photoFileNames;
	
	@DatabaseField(dataType = DataType.BYTE_ARRAY, format="UTF-8")
	private String BinaryValue;
	
	/**
	 * The bytes Gson sends; it is separate from the BinaryValue column, and nothing here copies
	 * one into the other.
	 */
	@Expose
	private byte[] binaryValue;
	
	public Answer(){
		super();
		// Gives a new Answer the inherited type 0; the Parcel constructor skips this and takes
		// whatever the inherited parcel read restores.
		this.setType(0);
	}
	
	public Answer(Parcel source) {
		this.readFromParcel(source);
	}

	public int getAnswerID() {
		return this.AnswerID;
	}
	
	public void setAnswerID(int answerID) {
		this.AnswerID = answerID;
	}
	
	public AnswerSetInfo getAnswerSet() {
		return this.answerSetInfo;
	}
	
	public void setAnswerSet(AnswerSetInfo answerSetInfo) {
		this.answerSetInfo = answerSetInfo;
	}
	
	public String getTextValue() {
		return TextValue;
	}

	public void setTextValue(String textValue) {
		TextValue = textValue;
	}

	public Double getNumericValue() {
		return NumericValue;
	}

	public void setNumericValue(Double numericValue) {
		NumericValue = numericValue;
	}

	public Date getDateValue() {
		return DateValue;
	}

	public void setDateValue(Date dateValue) {
		DateValue = dateValue;
	}
	
	public Boolean getBooleanValue() {
		return BooleanValue;
	}

	public void setBooleanValue(Boolean booleanValue) {
		BooleanValue = booleanValue;
	}

	public Date getStartedTime() {
		return StartedTime;
	}

	public void setStartedTime(Date startedTime) {
		StartedTime = startedTime;
	}

	public Date getEndedTime() {
		return EndedTime;
	}

	public void setEndedTime(Date endedTime) {
		EndedTime = endedTime;
	}

	public Long getDuration() {
		return Duration;
	}

	public void setDuration(Long duration) {
		Duration = duration;
	}

	public UUID[] getOptionalAnswersIDs() {
		return OptionalAnswersIDs;
	}

	public void setOptionalAnswersIDs(UUID[] optionalAnswersIDs) {
		OptionalAnswersIDs = optionalAnswersIDs;
	}
	
	public double[] getRankings() {
		return this.Rankings;
	}
	
	public void setRankings(double[] rankings) {
		this.Rankings = rankings;
	}

	public void setQuestionID(UUID questionID) {
		this.QuestionID = questionID;
	}

	public UUID getQuestionID() {
		return QuestionID;
	}

	public UUID getItemID() {
		return ItemID;
	}

	public void setItemID(UUID itemID) {
		ItemID = itemID;
	}
	
	public void setPhotoFileName(String photo)
	{
		photoFileName = photo;
	}
	
	public String getPhotoFileName()
	{
		return photoFileName;
	}
	
	public void setBinaryValue(byte[] binary)
	{
		binaryValue = binary;
	}

	public byte[] getBinaryValue()
	{
		return binaryValue;
	}
	
	public void setPhotoComment(String comment)
	{
		photoComment = comment;
	}
	
	public String getPhotoComment()
	{
		return photoComment;
	}
	
	public Vector<String> getPhotoFileNames()
	{
		return photoFileNames;
	}
	
	public void setPhotoFileNames(Vector<String> photoFiles)
	{
		photoFileNames = photoFiles;
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass state goes first, so readFromParcel must also call its superclass before
		// reading any Answer field.
		super.writeToParcel(dest, flags);
		dest.writeInt(this.getAnswerID());
		// The linked AnswerSetInfo is parceled in full, so the receiver gets a separate instance
		// instead of a shared reference.
		dest.writeParcelable(this.getAnswerSet(), flags);
		// writeSerializable accepts null, and readSerializable returns null for it, so unset boxed
		// values, ids and dates round-trip as null.
		dest.writeSerializable(this.getQuestionID());
		dest.writeSerializable(this.getItemID());
		dest.writeString(this.getTextValue());
		dest.writeSerializable(this.getNumericValue());
		dest.writeSerializable(this.getDateValue());
		dest.writeSerializable(this.getStartedTime());
		dest.writeSerializable(this.getEndedTime());
		dest.writeSerializable(this.getDuration());
		dest.writeSerializable(this.getBooleanValue());
		dest.writeArray(this.getOptionalAnswersIDs());
		dest.writeDoubleArray(this.getRankings());
		dest.writeString(this.getPhotoFileName());
		dest.writeByteArray(this.getBinaryValue());
		dest.writeString(this.getPhotoComment());
		dest.writeSerializable(this.getPhotoFileNames());
	}

	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		this.setAnswerID(source.readInt());
		this.setAnswerSet((AnswerSetInfo) source.readParcelable(AnswerSetInfo.class.getClassLoader()));
		this.setQuestionID((UUID) source.readSerializable());
		this.setItemID((UUID) source.readSerializable());
		this.setTextValue(source.readString());
		this.setNumericValue((Double) source.readSerializable());
		this.setDateValue((Date) source.readSerializable());
		this.setStartedTime((Date) source.readSerializable());
		this.setEndedTime((Date) source.readSerializable());
		this.setDuration((Long) source.readSerializable());
		this.setBooleanValue((Boolean) source.readSerializable());
		// readArray gives back Object[], which cannot be cast to UUID[], so the elements are
		// copied into a typed array; a null array leaves the field as it was.
		Object[] temp = source.readArray(null);
		if (temp != null) {
			this.OptionalAnswersIDs = new UUID[temp.length];
			System.arraycopy(temp, 0, this.OptionalAnswersIDs, 0, this.OptionalAnswersIDs.length);
		}		
		// createDoubleArray returns null when a null array was written, which keeps unset rankings
		// unset.
		this.setRankings(source.createDoubleArray());
		this.setPhotoFileName(source.readString());
		this.setBinaryValue(source.createByteArray());
		this.setPhotoComment(source.readString());
		// Unchecked cast: the Vector was written with writeSerializable, so its element type is
		// not checked on reading.
		this.setPhotoFileNames((Vector<String>)source.readSerializable());
	}

}
