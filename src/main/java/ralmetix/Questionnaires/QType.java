/*
 * Integer codes for question kinds, spaced in steps of ten from 10 to 120, so no kind uses 0 and
 * an int field left at its default matches none of them.
 */
package ralmetix.Questionnaires;

public class QType {
    public static final int TEXT = 10;
    public static final int NUMBER = 20;
    public static final int MULTIPLE = 30;
    public static final int PHOTO = 40;
    public static final int DATE = 50;
    public static final int BOOLEAN = 60;
    public static final int SOUND_CLIP = 70;
    public static final int TOP_3 = 80;
    public static final int TOP_5 = 90;
    public static final int TOP_N = 100;
    public static final int MULTIPLE_PHOTO = 110;
    public static final int CATEGORY_GROUP = 120;
}
