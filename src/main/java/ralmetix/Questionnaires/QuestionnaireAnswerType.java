package ralmetix.Questionnaires;

/**
 * Codes for plain versus section answers, with the same values as AnswerSetItemType's
 * ANSWERSET_ANSWER and ANSWERSET_SECTION_ANSWER.
 */
public class QuestionnaireAnswerType {

    public static final int ANSWER = 0;
    public static final int SECTION_ANSWER = 1;

}
