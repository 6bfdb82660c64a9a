package ralmetix.Questionnaires;

/**
 * Tells a standalone question (0) from a section (1).
 */
public class QuestionnaireItemType {
    public static final int QUESTION = 0;
    public static final int SECTION = 1;
}
