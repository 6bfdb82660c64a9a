/*
 * Represents one entry in a questionnaire with an id, a numeric type and a position, plus
 * navigation state: the stored answer, an edited answer and the index of the previous question. It
 * can be passed between Android components as a Parcelable. writeToParcel and readFromParcel
 * handle the same six values in the same order, and CREATOR rebuilds an item through the Parcel
 * constructor. Only ID, type and position carry @Expose, so a Gson instance that excludes
 * unexposed fields serializes just those three.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.UUID;

public class QuestionnaireItem implements Parcelable {

    @Expose
    protected UUID ID;
    @Expose
    private int type;
    @Expose
    private int position;
    protected QuestionnaireAnswer AnswerOfQuestion;
    /**
     * Boxed Integer, so the absence of a previous question can be expressed as null.
     */
    protected Integer previousQuestionIndex;
    protected QuestionnaireAnswer EditedAnswer;

    public QuestionnaireItem() {

    }

    public QuestionnaireItem(UUID iD, int type) {
        ID = iD;
        this.type = type;
    }

    public QuestionnaireItem(UUID iD) {
        ID = iD;
    }

    public QuestionnaireItem(Parcel source) {
        readFromParcel(source);
    }

    public UUID getID() {
        return ID;
    }

    public void setID(UUID iD) {
        ID = iD;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public QuestionnaireAnswer getAnswerOfQuestion() {
        return AnswerOfQuestion;
    }

    public void setAnswerOfQuestion(QuestionnaireAnswer answerOfQuestion) {
        this.AnswerOfQuestion = answerOfQuestion;
    }

    public Integer getPreviousQuestionIndex() {
        return previousQuestionIndex;
    }

    public void setPreviousQuestionIndex(Integer previousQuestionIndex) {
        this.previousQuestionIndex = previousQuestionIndex;
    }

    public QuestionnaireAnswer getEditedAnswer() {
        return EditedAnswer;
    }

    public void setEditedAnswer(QuestionnaireAnswer editedAnswer) {
        this.EditedAnswer = editedAnswer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order fixes the parcel layout, and readFromParcel must read in exactly this order
        // or values land in the wrong fields. ID and previousQuestionIndex go through
        // writeSerializable, which carries null intact, unlike writeInt.
        dest.writeSerializable(this.getID());
        dest.writeInt(this.getType());
        dest.writeInt(this.getPosition());
        dest.writeParcelable(this.getAnswerOfQuestion(),flags);
        dest.writeSerializable(this.getPreviousQuestionIndex());
        dest.writeParcelable(this.getEditedAnswer(), flags);
    }

    public void readFromParcel(Parcel source) {

        this.setID((UUID)source.readSerializable());
        this.setType(source.readInt());
        this.setPosition(source.readInt());
        // The QuestionnaireAnswer class loader is passed so that the concrete class of the
        // parceled answer can be resolved when unparceling.
        this.setAnswerOfQuestion((QuestionnaireAnswer) source.readParcelable(QuestionnaireAnswer.class.getClassLoader()));
        this.setPreviousQuestionIndex((Integer)source.readSerializable());
        this.setEditedAnswer((QuestionnaireAnswer) source.readParcelable(QuestionnaireAnswer.class.getClassLoader()));
    }

    public static final Parcelable.Creator<QuestionnaireItem> CREATOR
            = new Parcelable.Creator<QuestionnaireItem>() {
        @Override
        public QuestionnaireItem createFromParcel(Parcel in) {
            return new QuestionnaireItem(in);
        }

        @Override
        public QuestionnaireItem[] newArray(int size) {
            return new QuestionnaireItem[size];
        }
    };
}
