/*
 * Holds one completed questionnaire run: which questionnaire it was, who answered it, start and
 * end times with a duration, the answers given and the questions skipped, plus identifiers for the
 * event, scan, chip and activation code. Every field is marked @Expose for Gson, and ID is the
 * only ORMLite field, serving as the primary key. Values pass through plain getters and setters
 * with no checks. Duration is stored as given and is not computed from the two times.
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.UUID;

public class QuestionnaireAnswers {

    /**
     * Neither constructor assigns the key, so it stays null until setID or deserialization fills
     * it.
     */
    @DatabaseField(id = true)
    @Expose
    private UUID ID;
    @Expose
    private UUID QuestionnaireID;
    @Expose
    private Date StartedTime;
    @Expose
    private Date EndedTime;
    @Expose
    private Double Duration;
    @Expose
    private QuestionnaireAnswer[] Answers;
    @Expose
    private SkippedQuestion[] SkippedQuestions;
    @Expose
    private UUID EmployeeID;
    @Expose
    private String BCardChip;
    @Expose
    private String EventID;
    @Expose
    private String ScanID;
    @Expose
    private String ActivationCode;

    public UUID getID() {
        return ID;
    }

    public void setID(UUID ID) {
        this.ID = ID;
    }

    public UUID getQuestionnaireID() {
        return QuestionnaireID;
    }

    public void setQuestionnaireID(UUID questionnaireID) {
        QuestionnaireID = questionnaireID;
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

    public Double getDuration() {
        return Duration;
    }

    public void setDuration(Double duration) {
        Duration = duration;
    }

    public QuestionnaireAnswer[] getAnswers() {
        return Answers;
    }

    public void setAnswers(QuestionnaireAnswer[] answers) {
        Answers = answers;
    }

    public SkippedQuestion[] getSkippedQuestions() {
        return SkippedQuestions;
    }

    public void setSkippedQuestions(SkippedQuestion[] skippedQuestions) {
        SkippedQuestions = skippedQuestions;
    }

    public UUID getEmployeeID() {
        return EmployeeID;
    }

    public void setEmployeeID(UUID employeeID) {
        EmployeeID = employeeID;
    }

    public String getBCardChip() {
        return BCardChip;
    }

    public void setBCardChip(String BCardChip) {
        this.BCardChip = BCardChip;
    }

    public String getEventID() {
        return EventID;
    }

    public void setEventID(String eventID) {
        EventID = eventID;
    }

    public String getScanID() {
        return ScanID;
    }

    public void setScanID(String scanID) {
        ScanID = scanID;
    }

    public String getActivationCode() {
        return ActivationCode;
    }

    public void setActivationCode(String activationCode) {
        ActivationCode = activationCode;
    }

    /**
     * The no-argument constructor leaves every field null, which lets Gson and ORMLite build
     * instances reflectively.
     */
    public QuestionnaireAnswers(){}

    /**
     * Fills the questionnaire, times, duration, answers and employee. ID, SkippedQuestions and the
     * event, scan, chip and activation fields stay null and have to be set through their setters.
     */
    public QuestionnaireAnswers(UUID questionnaireID, Date startTime,
                                Date endTime, Double duration, Answer[] answers, UUID employeeID){
        this.QuestionnaireID = questionnaireID;
        this.StartedTime = startTime;
        this.EndedTime = endTime;
        this.Duration = duration;
        this.Answers = answers;
        this.EmployeeID = employeeID;
    }
}
