/*
 * Integer codes that PrintRecord.print switches on: a label, a short form, or one of three long
 * forms that differ in which survey answers they list.
 */
package com.garvavia.bcardreader;

/**
 * Print levels for questionnaire
 */
public class PrintStyle  {
    public static final int LABEL_FORM = 0;
    public static final int SHORT_FORM = 1;
    public static final int LONG_FORM_NO_QUALIFIERS = 2;
    public static final int LONG_FORM_WITH_QUALIFIERS = 3;
    public static final int LONG_FORM_ALL_QUALIFIERS = 4;
}
