/*
 * Integer codes for the comparison operators of branch rules, numbered densely from 0 to 14 with
 * ELSE as 0. These are plain int constants rather than an enum, so nothing in the type limits a
 * stored operator value to this range.
 */
package ralmetix.Questionnaires;

public class BranchRuleOperator {
    public static final int ELSE = 0;
    public static final int NOT_ANSWERED = 1;
    public static final int EQUALS = 2;
    public static final int NOT_EQUALS = 3;
    public static final int LESS_THAN = 4;
    public static final int MORE_THAN = 5;
    public static final int LESS_THAN_EQUAL = 6;
    public static final int MORE_THAN_EQUAL = 7;
    public static final int IN_RANGE = 8;
    public static final int NOT_IN_RANGE = 9;
    public static final int IN_RANGE_INCLUSIVE = 10;
    public static final int NOT_IN_RANGE_INCLUSIVE = 11;
    public static final int CONTAINS = 12;
    public static final int STARTS_WITH = 13;
    public static final int ENDS_WITH = 14;
}
