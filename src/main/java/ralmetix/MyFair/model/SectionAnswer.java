/*
 * Extends QuestionnaireAnswer with the answers given inside one section: the section id and an
 * array of per-item answers. In both directions the parent writes or reads its own fields first,
 * then the section id and the answer array follow, so the parent-then-child order must stay the
 * same on both sides.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class SectionAnswer extends QuestionnaireAnswer implements Parcelable {
    @Expose
    private UUID SectionID;
    @Expose
    private QuestionItemAnswers[] Answers;
    /**
     * Gson writes this field under the key "__type". As a field initializer it is set on every
     * instance, including those built from a parcel, even though it is never parceled itself.
     */
    @Expose
    @SerializedName("__type")
    private String typeName = "SectionAnswer:#Ralmetix.Questionnaires.Model.Clients";

    public SectionAnswer() {
        setType(1);
    }

    public SectionAnswer(Parcel source) {
        readFromParcel(source);
    }

    public UUID getSectionID() {
        return SectionID;
    }

    public void setSectionID(UUID sectionID) {
        SectionID = sectionID;
    }

    public QuestionItemAnswers[] getAnswers() {
        return Answers;
    }

    public void setAnswers(QuestionItemAnswers[] answers) {
        Answers = answers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.getSectionID());
        dest.writeParcelableArray(this.getAnswers(), flags);
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        this.setSectionID((UUID) source.readSerializable());
        // readParcelableArray returns a Parcelable[], which cannot be cast to
        // QuestionItemAnswers[], so the elements are copied into a new typed array. When the array
        // was null, Answers keeps its previous value.
        Parcelable[] temp = source.readParcelableArray(QuestionItemAnswers.class.getClassLoader());
        if (temp != null) {
            this.Answers = new QuestionItemAnswers[temp.length];
            System.arraycopy(temp, 0, this.Answers, 0, this.Answers.length);
        }
    }

    public static final Parcelable.Creator<SectionAnswer> CREATOR
            = new Parcelable.Creator<SectionAnswer>() {
        @Override
        public SectionAnswer createFromParcel(Parcel in) {
            return new SectionAnswer(in);
        }

        @Override
        public SectionAnswer[] newArray(int size) {
            return new SectionAnswer[size];
        }
    };
}
