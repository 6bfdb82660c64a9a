/*
 * Identifies a skipped question by its section id and question id, both marked @Expose for Gson.
 * As a Parcelable it writes the two UUIDs with writeSerializable, section first, and reads them
 * back in that order, which keeps null ids as null.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.UUID;

public class SkippedQuestion implements Parcelable {
    @Expose
    private UUID SectionID;
    @Expose
    private UUID QuestionID;

    public UUID getSectionID() {
        return SectionID;
    }

    public void setSectionID(UUID sectionID) {
        SectionID = sectionID;
    }

    public UUID getQuestionID() {
        return QuestionID;
    }

    public void setQuestionID(UUID questionID) {
        QuestionID = questionID;
    }

    public SkippedQuestion(){}

    /**
     * Sets both ids. The no-argument constructor leaves them null.
     */
    public SkippedQuestion(UUID sectionID, UUID questionID){
        SectionID = sectionID;
        QuestionID = questionID;
    }

    /**
     * CREATOR calls this constructor. It reads both ids straight from the parcel, so the parcel
     * must have been written by writeToParcel.
     */
    public SkippedQuestion(Parcel source){
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.getSectionID());
        dest.writeSerializable(this.getQuestionID());
    }

    public void readFromParcel(Parcel source){
        this.setSectionID((UUID) source.readSerializable());
        this.setQuestionID((UUID)source.readSerializable());

    }

    public static final Parcelable.Creator<SkippedQuestion> CREATOR
            = new Parcelable.Creator<SkippedQuestion>() {
        @Override
        public SkippedQuestion createFromParcel(Parcel in) {
            return new SkippedQuestion(in);
        }

        @Override
        public SkippedQuestion[] newArray(int size) {
            return new SkippedQuestion[size];
        }
    };
}
