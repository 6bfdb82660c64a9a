/*
 * Holds a duration as separate day, hour, minute and second counts, built from a millisecond span
 * or from the four parts, and shifts a Date by it. The fromSeconds, fromMinutes and fromHours
 * factories scale to milliseconds and delegate to the span constructor, which drops the sign and
 * any sub-second rest; the four-part constructor stores values unnormalized, and
 * getDurationInSeconds sums whatever is stored.
 */
package ralmetix.AndroidHelper.lang;

import java.util.Date;

/**
 * Timeduration models a Duration and allows <br/>
 * easy ways to construct it.<br/>
 *
 *
 */
public class TimeDuration {
	private long days;
	private long hours;
	private long minutes;
	private long seconds;	

	public void setDays(long days) {
		this.days = days;
	}

	public long getDays() {
		return days;
	}

	public void setHours(long hours) {
		this.hours = hours;
	}

	public long getHours() {
		return hours;
	}

	public void setMinutes(long minutes) {
		this.minutes = minutes;
	}

	public long getMinutes() {
		return minutes;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	public long getSeconds() {
		return seconds;
	}
	

	public TimeDuration(long timeDifference) {

		// wandeln in einen positiven Wert
		if (timeDifference < 0) 
			timeDifference *= -1;
		
		// Example: 90061000 ms gives 1 day, 1 hour, 1 minute, 1 second; each unit is the truncated
		// total modulo the next larger unit, while days keep the unbounded quotient.
		if (timeDifference > 0) {
			days = timeDifference / 1000 / 60 / 24 / 60;
			hours = (timeDifference / 1000 / 60 / 60) % 24;
			minutes = (timeDifference / 1000 / 60) % 60;
			seconds = (timeDifference / 1000) % 60;
		} else {
			days = 0;
			hours = 0;
			minutes = 0;
			seconds = 0;
		}		
		

	}
	

    public TimeDuration(long days, long hours, long minutes, long seconds) {
    	
        setDays(days);
        setHours(hours);
        setMinutes(minutes);
        setSeconds(seconds);    
    }	
	
	public static TimeDuration fromSeconds(long seconds)
	{
		return new TimeDuration(1000 * seconds);
	}
	

	public static TimeDuration fromMinutes(long minutes)
	{
		return new TimeDuration(60 * minutes * 1000);
	}
	
	public static TimeDuration fromHours(long hours)
	{
		return new TimeDuration(hours * 60 * 60 * 1000);
	}	
	
	
	/**
	 * Sub-second parts were already dropped, so addToDate and subtractFromDate move dates in whole
	 * seconds only.
	 */
	public long getDurationInSeconds()
	{
		long durationInSeconds 
		= seconds
		+ minutes * 60
		+ hours * 60 * 60
		+ days * 24 * 60 * 60;
		
		return durationInSeconds;
	}

    public Date addToDate(Date baseDate)
    {
    	if(baseDate == null)
    	{
            throw new IllegalArgumentException("The date must not be null");    		
    	}
         
    	Date result = new Date(baseDate.getTime() + (getDurationInSeconds() * 1000) );     	
    	
    	return result;
    }	
	
    public Date subtractFromDate(Date baseDate)
    {
    	if(baseDate == null)
    	{
            throw new IllegalArgumentException("The date must not be null");    		
    	}
         
    	Date result = new Date(baseDate.getTime() - (getDurationInSeconds() * 1000) );     	

    	return result;
    }		
	
    
    
    

}
