/*
 * Holds a static millisecond offset from the device clock to the database server clock and adds it
 * to the current time.
 */
package ralmetix.MyFair;

import java.util.Date;

public class GlobalVariables
{
	/*
	 * Global variables
	 */
	private static long TimeDifference;

	/*
	 * Global variables filler
	 */
	public static void FillGlobalVariables()
	{		
		// Time
		PopulateDBServerDateTimeValue();
	}

    /*
     * Global variables getters
     */
    public static Date GetCurrentDBTime()
    {
        Date CurrentMobileDate = new Date();

        Date CurrentServerDate = new Date();
        // An offset of 5000 turns a device time of 12:00:00 into 12:00:05.
        CurrentServerDate.setTime(CurrentMobileDate.getTime() + TimeDifference);

        return CurrentServerDate;
    }

    private static void PopulateDBServerDateTimeValue()
    {

    }
}
