/*
 * Holds a date and time that travels as eight bytes: seconds, minutes, hours, day of week, day of
 * month, month and a two-byte year. The stream constructor reads that layout, and toBytes writes
 * it back in the same order. parseDate fills the fields from a Date, and toDate converts back
 * through text parsing in the default time zone. Months are 1-based in both directions.
 */
package gr.ralmetix.btagcommunicationapi.commands.data;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BLiveTagTimeStamp {

	private int seconds;
	private int minutes;
	private int hours;
	private int dayOfWeek;
	private int dayOfMonth;
	private int month;
	private int year; 

	public BLiveTagTimeStamp(){

	}

	public BLiveTagTimeStamp(InputStream rawInput){

		byte[] seconds = new byte[1];
		byte[] minutes = new byte[1];
		byte[] hours = new byte[1];
		byte[] dayOfWeek = new byte[1];
		byte[] dayOfMonth = new byte[1];
		byte[] month = new byte[1];
		byte[] year = new byte[2];

		// Each field has its own try block, so an IOException on one read is printed and the
		// following fields are still read. At end of stream read returns -1 and leaves that array
		// unfilled.
		try {
			rawInput.read(seconds);
			this.seconds = ConversionHelper.byteArrayToIntCompleteBytes(seconds);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			rawInput.read(minutes);
			this.minutes = ConversionHelper.byteArrayToIntCompleteBytes(minutes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			rawInput.read(hours);
			this.hours = ConversionHelper.byteArrayToIntCompleteBytes(hours);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			rawInput.read(dayOfWeek);
			this.dayOfWeek = ConversionHelper.byteArrayToIntCompleteBytes(dayOfWeek);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			rawInput.read(dayOfMonth);
			this.dayOfMonth = ConversionHelper.byteArrayToIntCompleteBytes(dayOfMonth);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			rawInput.read(month);
			this.month = ConversionHelper.byteArrayToIntCompleteBytes(month);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			rawInput.read(year);
			this.year = ConversionHelper.byteArrayToIntCompleteBytes(year);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Uses a GregorianCalendar in the default time zone and locale, and DAY_OF_WEEK follows
	 * Calendar numbering, from 1 for Sunday to 7 for Saturday. Returns this so the call can be
	 * chained after the empty constructor.
	 */
	public BLiveTagTimeStamp parseDate(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		
		setSeconds(cal.get(Calendar.SECOND));
		setMinutes(cal.get(Calendar.MINUTE));
		setHours(cal.get(Calendar.HOUR_OF_DAY));
		setDayOfMonth(cal.get(Calendar.DAY_OF_MONTH)); 
        setMonth(cal.get(Calendar.MONTH)+1); // Calendar months are zero-based
        setYear(cal.get(Calendar.YEAR));
        setDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
        
        return this;
	}

	public Date toDate(){
		
		// Uses the raw year field, so getYear's mapping of 0 to 1 does not apply here; the month
		// and day getters return their fields unchanged.
		String dateString = String.format("%1$s-%2$s-%3$s %4$s:%5$s:%6$s",this.year,this.getMonth(),this.getDayOfMonth(), this.hours, this.minutes, this.seconds); 
		
		Date date = null;
		
		// SimpleDateFormat is lenient by default, so out-of-range values roll over (month 13
		// becomes the first month of the next year), and unpadded numbers such as "5" still parse.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
			// A parse failure returns the current time instead of null.
			date = new Date();
		} 
		
		
		return date;
		
	}
	
	public int getYear() {
		// A stored year of 0 is reported as 1.
		return (year==0)?1:year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public int getDayOfMonth() {
		return dayOfMonth;
	}
	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}
	public int getDayOfWeek() {
		return dayOfWeek;
	}
	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
	public int getHours() {
		return hours;
	}
	public void setHours(int hours) {
		this.hours = hours;
	}
	public int getMinutes() {
		return minutes;
	}
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	public int getSeconds() {
		return seconds;
	}
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public byte[] toBytes(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
		
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, so each field becomes
		// one byte; a value of 300, for example, is written as 44.
		baos.write(this.seconds);
		baos.write(this.minutes);
		baos.write(this.hours);
		baos.write(this.dayOfWeek);
		baos.write(this.dayOfMonth);
		baos.write(this.month);
		
		// The year is written as the last two bytes of int2byte's array, giving the same two-byte
		// width that the stream constructor reads.
		byte[] yearBytes = ConversionHelper.int2byte(this.year);
		baos.write(yearBytes[2]);
		baos.write(yearBytes[3]);
		
		return baos.toByteArray();
	}
}
