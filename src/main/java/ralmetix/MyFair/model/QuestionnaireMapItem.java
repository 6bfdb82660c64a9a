/*
 * Places a question on the questionnaire map by pairing it with its section and its position. As a
 * Parcelable, writeToParcel emits the section, then the question, then the position.
 * readFromParcel consumes them in that same order, and CREATOR routes through the Parcel
 * constructor.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class QuestionnaireMapItem implements Parcelable {
    private Info<UUID> SectionInfo;
    private Question Question;
    private int Position;

    public Info<UUID> getSectionInfo() {
        return SectionInfo;
    }

    public void setSectionInfo(Info<UUID> sectionInfo) {
        SectionInfo = sectionInfo;
    }

    public Question getQuestion() {
        return Question;
    }

    public void setQuestion(Question question) {
        Question = question;
    }

    public int getPosition() {
        return Position;
    }

    public void setPosition(int position) {
        Position = position;
    }

    public QuestionnaireMapItem() {

    }

    public QuestionnaireMapItem(Info<UUID> sectionInfo, Question question, int position) {
        SectionInfo = sectionInfo;
        Question = question;
        Position = position;
    }

    public QuestionnaireMapItem(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both objects go through writeParcelable, which records their class names so
        // readParcelable can recreate the right types. A null section or question is written as
        // null and read back as null.
        dest.writeParcelable(getSectionInfo(),flags);
        dest.writeParcelable(getQuestion(), flags);
        dest.writeInt(getPosition());
    }

    public void readFromParcel(Parcel source) {

        // The cast to Info<UUID> is unchecked: the generic type is not stored in the parcel, so
        // the UUID parameter is only assumed.
        this.setSectionInfo((Info<UUID>) source.readParcelable(Info.class.getClassLoader()));
        this.setQuestion((Question) source.readParcelable(QuestionnaireMapItem.class.getClassLoader()));
        this.setPosition(source.readInt());
    }

    public static final Parcelable.Creator<QuestionnaireMapItem> CREATOR
            = new Parcelable.Creator<QuestionnaireMapItem>() {
        @Override
        public QuestionnaireMapItem createFromParcel(Parcel in) {
            return new QuestionnaireMapItem(in);
        }

        @Override
        public QuestionnaireMapItem[] newArray(int size) {
            return new QuestionnaireMapItem[size];
        }
    };
}
