package ralmetix.Questionnaires;

/**
 * Questionnaire kind codes start at 1, so 0 matches neither constant.
 */
public class QuestionnaireType {
    public static final int PRIMARY_QUESTIONNAIRE = 1;
    public static final int ORDER_QUESTIONNAIRE = 2;

}
