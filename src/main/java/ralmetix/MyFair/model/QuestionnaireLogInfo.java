/*
 * Summarises one answered questionnaire for a log: the holder's full name and numeric id, the date
 * it was answered, and the numeric id of its answer set.
 */
package ralmetix.MyFair.model;

import java.util.Date;

public class QuestionnaireLogInfo {
    private String fullName;
    private long holderID;
    private Date dateAnswered;
    private long answerSetID;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public long getHolderID() {
        return holderID;
    }

    public void setHolderID(long holderID) {
        this.holderID = holderID;
    }

    public Date getDateAnswered() {
        return dateAnswered;
    }

    public void setDateAnswered(Date dateAnswered) {
        this.dateAnswered = dateAnswered;
    }

    public long getAnswerSetID() {
        return answerSetID;
    }

    public void setAnswerSetID(long answerSetID) {
        this.answerSetID = answerSetID;
    }

    public QuestionnaireLogInfo(){}

    /**
     * Sets all four fields at once. The no-argument constructor instead leaves both ids at zero
     * and the name and date null.
     */
    public QuestionnaireLogInfo(String name, long holderID,
                                Date answeredOn, long answersetID){
        this.fullName = name;
        this.holderID = holderID;
        this.dateAnswered = answeredOn;
        this.answerSetID = answersetID;
    }
}
