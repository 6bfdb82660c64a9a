/*
 * Describes one questionnaire question through three groups of fields. Persisted columns include
 * title, code, type id and the compulsory and multiple-answer flags. JSON-only data covers top-N,
 * group number, branch rules, optional answers and category flags, and the sighting times exist
 * only at run time. writeToParcel and readFromParcel each handle the superclass part first, then
 * this class's fields in one fixed order. Booleans travel as the strings "true" or "false", and
 * the two arrays are rebuilt into typed arrays on reading.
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
public class Question extends QuestionnaireItem {
	public Question() {

	}

	/**
	 * readFromParcel is overridden here, so this constructor reads the superclass data and then
	 * this class's fields in one pass.
	 */
	public Question(Parcel source) {
		this.readFromParcel(source);
	}

	public static final int QuestionnaireItemType = 1;

	@Override
	public UUID getID() {
		return ID;
	}

	@Override
	public void setID(UUID iD) {
		ID = iD;
	}

	// @formatter:off

	@Expose
	@DatabaseField
	private String Title;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	// @formatter:on

	// @formatter:off

	@Expose
	@DatabaseField
	private String Code;

	public String getCode() {
		return Code;
	}

	public void setCode(String code) {
		this.Code = code;
	}

	// @formatter:on

	// @formatter:off

	@Expose
	@DatabaseField
	private int QuestionTypeID;

	public int getQuestionTypeID() {
		return QuestionTypeID;
	}

	public void setQuestionTypeID(int questionTypeID) {
		this.QuestionTypeID = questionTypeID;
	}

	// @formatter:on

	// @formatter:off
	@Expose
	@DatabaseField
	private String Description;

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		this.Description = description;
	}

	// @formatter:on

	// @formatter:off
	@Expose
	@DatabaseField
	private boolean IsCompulsory;

	public boolean getIsCompulsory() {
		return IsCompulsory;
	}

	public void setIsCompulsory(boolean isCompulsory) {
		this.IsCompulsory = isCompulsory;
	}

	// @formatter:on

	// @formatter:off
	@Expose
	@DatabaseField
	private boolean AcceptsMultipleAnswers;

	public boolean getAcceptsMultipleAnswers() {
		return AcceptsMultipleAnswers;
	}

	public void setAcceptsMultipleAnswers(boolean acceptsMultipleAnswers) {
		this.AcceptsMultipleAnswers = acceptsMultipleAnswers;
	}

	// @formatter:on

	// @formatter:off
	@Expose
	private Integer topN;

	public Integer getTopN() {
		return topN;
	}

	public void setTopN(Integer topN) {
		this.topN = topN;
	}

	// @formatter:on

	// @formatter:off
	@Expose
	private Integer groupNumber;

	/**
	 * A null group is reported as -1, so callers never unbox null. writeToParcel also sends -1, so
	 * a null group comes back as -1 after parcelling.
	 */
	public Integer getGroupNumber() {
		return groupNumber == null ? -1 : groupNumber;
	}

	public void setGroupNumber(Integer groupNumber) {
		this.groupNumber = groupNumber;
	}

	// @formatter:on

	// @formatter:off
	private Date firstSighting = null;
	public void setFirstSighting(Date firstSighting) {
		this.firstSighting = firstSighting;
	}
	public Date getFirstSighting() {
		return firstSighting;
	}
	// @formatter:on

	// @formatter:off
	private Date lastSighting = null;
	public void setLastSighting(Date lastSighting) {
		this.lastSighting = lastSighting;
	}
	public Date getLastSighting() {
		return lastSighting;
	}
	// @formatter:on

	// @formatter:off
	private long sightingDuration = 0;
	public void setSightingDuration(long sightingDuration) { this.sightingDuration = sightingDuration; }
	public long getSightingDuration() { return this.sightingDuration; }
	// @formatter:on


	// @formatter:off
	@Expose
	private BranchRule[] BranchRules;
	public BranchRule[] getBranchRules() {
	  return BranchRules;
	}

	public void setBranchRules(BranchRule[] branchRules) { BranchRules = branchRules; }
	// @formatter:on

	// @formatter:off
	@Expose
	private OptionalAnswer[] OptionalAnswers;
	public OptionalAnswer[] getOptionalAnswers() {
		return OptionalAnswers;
	}

	public void setOptionalAnswers(OptionalAnswer[] listOfAnswers) {
		OptionalAnswers = listOfAnswers;
	}

	// @formatter:on

	// @formatter:off
	@Expose
	private boolean IsCategoryLeaf;
	/**
	 * IsCategoryLeaf and IsCategoryRoot are exposed to JSON but are not stored as columns.
	 */
	public boolean getIsCategoryLeaf() { return IsCategoryLeaf; }
	public void setIsCategoryLeaf(boolean isCategoryLeaf) { IsCategoryLeaf = isCategoryLeaf; }
	// @formatter:on

	// @formatter:off
	@Expose
	private boolean IsCategoryRoot;
	public boolean isCategoryRoot() { return IsCategoryRoot; }
	public void setIsCategoryRoot(boolean isCategoryRoot) { IsCategoryRoot = isCategoryRoot; }
	// @formatter:on

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(getTitle());

		dest.writeString(getCode());
		dest.writeString(getDescription());
		// Booleans are sent as "true" or "false" strings, and Boolean.parseBoolean on the reading
		// side turns any other or null string into false.
		dest.writeString(String.valueOf(getIsCompulsory()));
		dest.writeInt(getQuestionTypeID());
		dest.writeString(String.valueOf(getAcceptsMultipleAnswers()));
		// writeSerializable keeps a null topN as null, unlike groupNumber, whose getter has
		// already swapped null for -1.
		dest.writeSerializable(getTopN());
		dest.writeSerializable(getGroupNumber());
		// A null array is written as a null marker, which readParcelableArray later returns as
		// null.
		dest.writeParcelableArray(getBranchRules(), flags);

		dest.writeSerializable(getFirstSighting());
		dest.writeSerializable(getLastSighting());
		dest.writeLong(getSightingDuration());

		dest.writeParcelableArray(getOptionalAnswers(), flags);
		dest.writeString(String.valueOf(getIsCategoryLeaf()));
		dest.writeString(String.valueOf(isCategoryRoot()));
	}

	@Override
	public void readFromParcel(Parcel source) {
		// Reads in exactly the order writeToParcel writes, starting with the superclass part,
		// because each value's position depends only on what came before it.
		super.readFromParcel(source);
		setTitle(source.readString());
		setCode(source.readString());
		setDescription(source.readString());
		setIsCompulsory(Boolean.parseBoolean(source.readString()));
		setQuestionTypeID(source.readInt());
		setAcceptsMultipleAnswers(Boolean.parseBoolean(source.readString()));
		setTopN((Integer)source.readSerializable());
		setGroupNumber((Integer)source.readSerializable());

		// readParcelableArray yields a Parcelable[], so the elements are copied into a new
		// BranchRule[] rather than cast; casting the array itself would throw ClassCastException.
		Parcelable[] brTemp = source.readParcelableArray(BranchRule.class.getClassLoader());
		if(brTemp != null){ // null when no branch rules were written
			BranchRules = new BranchRule[brTemp.length];
			System.arraycopy(brTemp, 0, BranchRules, 0, BranchRules.length);
		}

		setFirstSighting((Date)source.readSerializable());
		setLastSighting((Date)source.readSerializable());
		setSightingDuration(source.readLong());

		Parcelable[] temp = source.readParcelableArray(OptionalAnswer.class.getClassLoader());
		// If the array is null, OptionalAnswers keeps whatever it held before, which is null on a
		// freshly constructed instance.
		if (temp != null) {
			OptionalAnswers = new OptionalAnswer[temp.length];
			System.arraycopy(temp, 0, OptionalAnswers, 0, OptionalAnswers.length);
		}
		setIsCategoryLeaf(Boolean.parseBoolean(source.readString()));
		setIsCategoryRoot(Boolean.parseBoolean(source.readString()));
	}

	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>(){

		@Override
		public Question createFromParcel(Parcel source) {
			return new Question(source);
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}

	};
}
