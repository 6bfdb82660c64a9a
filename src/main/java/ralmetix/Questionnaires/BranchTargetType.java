/*
 * Integer codes for where a branch leads, numbered 0 through 3.
 */
package ralmetix.Questionnaires;

public class BranchTargetType {
    public static final int QUESTION = 0;
    public static final int SECTION = 1;
    public static final int NEXT_IN_ORDER = 2;
    public static final int FINISH_QUESTIONNAIRE = 3;
}
