/*
 * Integer type codes for answer-set items, switched on by QnAManager.
 */
package ralmetix.Questionnaires;

public class AnswerSetItemType {

    public static final int ANSWERSET_ANSWER = 0;
    public static final int ANSWERSET_SECTION_ANSWER = 1;

}
