/*
 * Stores one answer to a questionnaire question as a row of the QuestionnaireAnswer table through
 * ORMLite, and links the answer to its QuestionnaireQuestion and its AnswerSetInfo. It can also be
 * passed between Android components as a Parcelable. The database works through the annotated
 * fields, while parceling goes through writeToParcel and readFromParcel. Those two methods must
 * keep one field order: ID, question, answer set, content, created date, updated date.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "QuestionnaireAnswer")
public class DBQuestionnaireAnswer implements Parcelable {

    /**
     * Primary key. It is marked id rather than generatedId, so the UUID must be set before the row
     * is created.
     */
    @DatabaseField(id = true)
    private UUID questionnaireAnswerID;

    public UUID getQuestionnaireAnswerID() {
        return questionnaireAnswerID;
    }

    public void setQuestionnaireAnswerID(UUID questionnaireAnswerID) {
        this.questionnaireAnswerID = questionnaireAnswerID;
    }

    /**
     * Only the question's id is kept in the QuestionnaireQuestionID column. foreignAutoRefresh
     * makes ORMLite load the full question whenever this answer is queried.
     */
    @DatabaseField(columnName = "QuestionnaireQuestionID", foreign = true, foreignAutoRefresh = true)
    private QuestionnaireQuestion questionnaireQuestion;

    public QuestionnaireQuestion getQuestionnaireQuestion() {
        return questionnaireQuestion;
    }

    public void setQuestionnaireQuestion(QuestionnaireQuestion questionnaireQuestion) {
        this.questionnaireQuestion = questionnaireQuestion;
    }

    /**
     * Handled the same way as the question: AnswerSetID holds the key, and the whole answer set is
     * fetched when the answer is loaded.
     */
    @DatabaseField(columnName = "AnswerSetID", foreign = true, foreignAutoRefresh = true)
    private AnswerSetInfo answerSet;

    public AnswerSetInfo getAnswerSet() {
        return answerSet;
    }

    public void setAnswerSet(AnswerSetInfo answerSet) {
        this.answerSet = answerSet;
    }

    @DatabaseField
    private String questionnaireAnswerContent;

    public String getQuestionnaireAnswerContent() {
        return questionnaireAnswerContent;
    }

    public void setQuestionnaireAnswerContent(String questionnaireAnswerContent) {
        this.questionnaireAnswerContent = questionnaireAnswerContent;
    }

    @DatabaseField
    private Date dateCreated;

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @DatabaseField
    private Date dateUpdated;

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    /**
     * ORMLite needs this no-argument constructor to build instances from rows.
     */
    public DBQuestionnaireAnswer() {
    }

    public static final Parcelable.Creator<DBQuestionnaireAnswer> CREATOR = new Parcelable.Creator<DBQuestionnaireAnswer>() {
        public DBQuestionnaireAnswer createFromParcel(Parcel in) {
            return new DBQuestionnaireAnswer(in);
        }

        public DBQuestionnaireAnswer[] newArray(int size) {
            return new DBQuestionnaireAnswer[size];
        }
    };

    /**
     * Rebuilds an instance by reading the fields back in the order writeToParcel wrote them.
     */
    public DBQuestionnaireAnswer(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // UUID and Date go through writeSerializable, so a null value survives the round trip and
        // comes back as null.
        dest.writeSerializable(getQuestionnaireAnswerID());
        // Nested objects are written by their own writeToParcel. A null reference is written as
        // null and read back as null.
        dest.writeParcelable(getQuestionnaireQuestion(), flags);
        dest.writeParcelable(getAnswerSet(), flags);
        dest.writeString(getQuestionnaireAnswerContent());
        dest.writeSerializable(getDateCreated());
        dest.writeSerializable(getDateUpdated());
    }

    public void readFromParcel(Parcel source) {
        setQuestionnaireAnswerID((UUID) source.readSerializable());
        // Passing the nested types' class loaders lets readParcelable find their CREATOR objects.
        setQuestionnaireQuestion((QuestionnaireQuestion) source.readParcelable(QuestionnaireQuestion.class.getClassLoader()));
        setAnswerSet((AnswerSetInfo) source.readParcelable(AnswerSetInfo.class.getClassLoader()));
        setQuestionnaireAnswerContent(source.readString());
        setDateCreated((Date)source.readSerializable());
        setDateUpdated((Date)source.readSerializable());
    }

}
