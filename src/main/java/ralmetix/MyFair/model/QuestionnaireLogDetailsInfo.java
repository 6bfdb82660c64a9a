/*
 * Bundles the details behind one questionnaire log entry: the section and its items as Info<UUID>
 * values, the question, and the answer-set answers given to it. It is a plain holder with getters
 * and setters, without Parcelable support or @Expose markings.
 */
package ralmetix.MyFair.model;

import java.util.UUID;

public class QuestionnaireLogDetailsInfo {
    private Info<UUID> Section;
    private QuestionInfo Question;
    private Info<UUID>[] Items;
    private AnswerSetAnswer[] Answers;

    public Info<UUID> getSection() {
        return Section;
    }

    public void setSection(Info<UUID> section) {
        Section = section;
    }

    public QuestionInfo getQuestion() {
        return Question;
    }

    public void setQuestion(QuestionInfo question) {
        Question = question;
    }

    public Info<UUID>[] getItems() {
        return Items;
    }

    public void setItems(Info<UUID>[] items) {
        Items = items;
    }

    public AnswerSetAnswer[] getAnswers() {
        return Answers;
    }

    public void setAnswers(AnswerSetAnswer[] answers) {
        Answers = answers;
    }
}
