/*
 * Carries one answer inside an answer set as received through Gson, together with its QuestionInfo
 * and typed values, and passes it between Android components as a Parcelable built on
 * AnswerSetItem. Binary data arrives as Base64 text in BinaryValue, and getBinaryValue decodes it
 * into the binaryValue byte cache on first use; the parcel carries only those bytes. Both Boolean
 * fields are parceled as strings, so a null BooleanValue comes back as false.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

public class AnswerSetAnswer extends AnswerSetItem implements Parcelable {

	public static final Parcelable.Creator<AnswerSetAnswer> CREATOR = new Parcelable.Creator<AnswerSetAnswer>() {
		public AnswerSetAnswer createFromParcel(Parcel in) {
			return new AnswerSetAnswer(in);
		}

		public AnswerSetAnswer[] newArray(int size) {
			return new AnswerSetAnswer[size];
		}
	};

	@Expose
	private QuestionInfo Question;

	@Expose
	private UUID ItemID;

	@Expose
	private String TextValue;

	@Expose
	private Double NumericValue;

	@Expose
	private Date DateValue;

	@Expose
	private String[] MultipleChoices;

	/**
	 * Base64 text from JSON; read it through getBinaryValue, never directly.
	 */
	@Expose
	private String BinaryValue;

	@Expose
	private Boolean BooleanValue;
	
	@Expose
	private double[] Rankings;
	
	@Expose
	private Integer NumberOfPhotos;
	
	/**
	 * Defaults to true, so an answer counts as answered unless JSON or setAnswered says otherwise.
	 */
	@Expose
	private boolean isAnswered = true;
	
	/**
	 * Not exposed: it caches the bytes decoded from BinaryValue, or holds bytes set directly.
	 */
	private byte[] binaryValue;

	public AnswerSetAnswer() {
	}
	
	/**
	 * The bytes go into the binaryValue cache while BinaryValue stays null, so getBinaryValue
	 * returns them without decoding.
	 */
	public AnswerSetAnswer(int type, QuestionInfo question, UUID itemId,
			String textValue, Double numericValue, Date dateValue,
			String[] multipleChoices, byte[] sb, Boolean booleanValue) {
		super(type);
		this.Question = question;
		this.ItemID = itemId;
		this.TextValue = textValue;
		this.NumericValue = numericValue;
		this.DateValue = dateValue;
		this.MultipleChoices = multipleChoices;
		this.setBinaryValue(sb);
		this.BooleanValue = booleanValue;
	}

	public AnswerSetAnswer(Parcel source) {
		this.readFromParcel(source);
	}

	public QuestionInfo getQuestion() {
		return Question;
	}

	public void setQuestion(QuestionInfo question) {
		Question = question;
	}

	public UUID getItemID() {
		return ItemID;
	}

	public void setItemID(UUID itemID) {
		ItemID = itemID;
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

	public String[] getMultipleChoices() {
		return MultipleChoices;
	}

	public void setMultipleChoices(String[] multipleChoices) {
		MultipleChoices = multipleChoices;
	}
	
	/**
	 * Decodes only when the cache is empty and Base64 text exists; for example, text "AQI=" gives
	 * {1, 2}, which is cached for later calls. Malformed text makes Base64.decode throw, so the
	 * stack trace is printed and null is returned while the cache stays empty, and the next call
	 * tries again.
	 */
	public byte[] getBinaryValue(){
		try {
			if(this.binaryValue == null && this.BinaryValue != null)
			{
				this.binaryValue = Base64.decode(BinaryValue, Base64.DEFAULT);
			}
			return this.binaryValue;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * This does not clear BinaryValue, so setting null makes the next getBinaryValue decode the
	 * Base64 text again.
	 */
	public void setBinaryValue(byte[] binaryVal){
		this.binaryValue = binaryVal;
	}

	public Boolean getBooleanValue() {
		return BooleanValue;
	}

	public void setBooleanValue(Boolean booleanValue) {
		BooleanValue = booleanValue;
	}
	
	public double[] getRankings() {
		return Rankings;
	}
	
	public void setRankings(double[] rankings) {
		Rankings = rankings;
	}
	
	public Integer getNumberOfPhotos() {
		return NumberOfPhotos;
	}
	
	public void setNumberOfPhotos(Integer numberOfPhotos) {
		this.NumberOfPhotos = numberOfPhotos;
	}
	
	
	public boolean isAnswered() {
		return isAnswered;
	}

	public void setAnswered(boolean isAnswered) {
		this.isAnswered = isAnswered;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.getQuestion(), flags);
		dest.writeSerializable(this.getItemID());
		dest.writeString(this.getTextValue());
		dest.writeSerializable(this.getNumericValue());
		dest.writeSerializable(this.getDateValue());
		dest.writeStringArray(this.getMultipleChoices());
		// Goes through the getter so Base64 text from JSON is parceled as decoded bytes; the
		// receiver finds them in binaryValue, since BinaryValue itself is never written.
		dest.writeByteArray(this.getBinaryValue());
		// String.valueOf turns a null Boolean into "null", and Boolean.parseBoolean("null") is
		// false, so null reads back as false, not null.
		dest.writeString(String.valueOf(this.getBooleanValue()));
		dest.writeDoubleArray(this.getRankings());
		dest.writeSerializable(this.getNumberOfPhotos());
		dest.writeString(String.valueOf(this.isAnswered()));
	}

	@Override
	public void readFromParcel(Parcel source) {
		// The superclass is read first to match the order used in writeToParcel; every read below
		// depends on this sequence.
		super.readFromParcel(source);
		this.setQuestion((QuestionInfo) source.readParcelable(QuestionInfo.class.getClassLoader()));
		this.setItemID((UUID) source.readSerializable());
		this.setTextValue(source.readString());
		this.setNumericValue((Double) source.readSerializable());
		this.setDateValue((Date) source.readSerializable());
		this.setMultipleChoices(source.createStringArray());
		this.setBinaryValue(source.createByteArray());
		this.setBooleanValue(Boolean.parseBoolean(source.readString()));
		this.setRankings(source.createDoubleArray());
		this.setNumberOfPhotos((Integer) source.readSerializable());
		this.setAnswered(Boolean.parseBoolean(source.readString()));
	}

}
