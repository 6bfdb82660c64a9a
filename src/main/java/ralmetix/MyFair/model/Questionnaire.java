/*
 * Models a questionnaire as an ORMLite row keyed by UUID, with title, code, branching flag,
 * display mode and created and updated dates as columns. Its items travel as a JSON array and in
 * Parcels but are not columns. The QuestionnaireQuestions rows are loaded eagerly through a
 * foreign collection. Parcels carry id, title, code, items, branching flag, display mode and both
 * dates, in the same order on both sides.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

@DatabaseTable
public class Questionnaire implements Parcelable {
	
	public Questionnaire() 
	{
		
	}
	
	/**
	 * The items array and the date are stored by reference, and DateUpdated, HasBranching and
	 * DisplayMode stay null.
	 */
	public Questionnaire(UUID id, String title, String code, QuestionnaireItem[] questions, Date createdOn) 
	{
		ID = id;
		Title = title;
		Code = code;
		QuestionnaireItems = questions;
		DateCreated = createdOn;
	}
	
	public Questionnaire(Parcel source) 
	{
		this.readFromParcel(source);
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
	private String Code;
	
	public String getCode() { return Code; }
	public void setCode(String code) { Code = code; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	private QuestionnaireItem[] QuestionnaireItems;
	public QuestionnaireItem[] getQuestionnaireItems() { return QuestionnaireItems; }
	public void setQuestionnnaireItems(QuestionnaireItem[] questions) { this.QuestionnaireItems = questions; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	@DatabaseField
	private Boolean HasBranching;
	
	public Boolean getHasBranching() { return HasBranching; }
	public void setHasBranching(Boolean hasBranching) { HasBranching = hasBranching; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	@DatabaseField
	private Integer DisplayMode;
	public Integer getDisplayMode() { return DisplayMode; }
	public void setDisplayMode(Integer displayMode) { DisplayMode = displayMode; }
	// @formatter:on
	
	// @formatter:off
	@ForeignCollectionField(columnName="QuestionnaireQuestions", eager = true)
	private Collection<QuestionnaireQuestion> QuestionnaireQuestions;
	/**
	 * eager = true makes ORMLite load the linked rows together with the questionnaire, so the
	 * collection can be read without further queries.
	 */
	public Collection<QuestionnaireQuestion> getQuestionnaireQuestions() { return QuestionnaireQuestions; }
	/**
	 * Type erasure means the cast is not checked at run time, so a collection of another element
	 * type fails only when its elements are used.
	 */
	@SuppressWarnings("unchecked")
	public void setQuestionnaireQuestions(ForeignCollection<?> questionnaireQuestions) { QuestionnaireQuestions = (Collection<QuestionnaireQuestion>) questionnaireQuestions; }
	// @formatter:on
	
	// @formatter:off
	@DatabaseField
	private Date DateCreated;
	
	public Date getDateCreated() { return DateCreated; }
	public void setDateCreated(Date dateCreated) { DateCreated = dateCreated; }
	// @formatter:on
	
	// @formatter:off
	@DatabaseField
	private Date DateUpdated;
	
	public Date getDateUpdated() { return DateUpdated; }
	public void setDateUpdated(Date dateUpdated) { DateUpdated = dateUpdated; }
	// @formatter:on

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(getID());
		dest.writeString(getTitle());
		dest.writeString(getCode());
		dest.writeParcelableArray(getQuestionnaireItems(), flags);
		// HasBranching and DisplayMode are boxed types written as serializables, so null values
		// survive the round trip.
		dest.writeSerializable(getHasBranching());
		dest.writeSerializable(getDisplayMode());
		dest.writeSerializable(getDateCreated());
		dest.writeSerializable(getDateUpdated());
	}

	public void readFromParcel(Parcel source) {
		setID((UUID)source.readSerializable());
		setTitle(source.readString());
		setCode(source.readString());
		
		// The items are copied into a Question[], so every parcelled item must be a Question or
		// arraycopy throws ArrayStoreException. A null array leaves QuestionnaireItems unchanged.
		Parcelable[] temp = source.readParcelableArray(Questionnaire.class.getClassLoader());
		if (temp != null) {
			QuestionnaireItems = new Question[temp.length];
			System.arraycopy(temp, 0, QuestionnaireItems, 0, QuestionnaireItems.length);
		}
		
		setHasBranching((Boolean)source.readSerializable());
		setDisplayMode((Integer) source.readSerializable());
		setDateCreated((Date) source.readSerializable());
		setDateUpdated((Date) source.readSerializable());
	}
	
	public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>(){

		@Override
		public Questionnaire createFromParcel(Parcel source) {
			return new Questionnaire(source);
		}

		@Override
		public Questionnaire[] newArray(int size) {
			return new Questionnaire[size];
		}
		
	};
	
	/**
	 * Returns an empty string instead of null when no title is set.
	 */
	@Override
	public String toString() { return Title != null ? Title : ""; }
}
