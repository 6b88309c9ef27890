package com.zenvetia.ppbasicsupport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A class contains some method which is wrapped for Date and Time
 *
 */
public class DateTimeUtil {
	private static final String TAG = "DateTimeUtil";
	
	//==============================================Get DateTime Function =========================================
	/**
	 * Get current system unix time(millisecond).
	 *
	 * @return The current time in millisecond.
	 */
	public static long getCurrentUnixTime(){
		return System.currentTimeMillis();
	}
	
	/**
	 * Get current system time string.
	 *
	 * @param sPattern the pattern that want to show
	 * @param timeZone the time zone that want to base on the convert
	 */
	public static String getCurrentDate(String sPattern, TimeZone timeZone){		
		// Locale.US keeps digits and month names fixed whatever the device language. A new
		// formatter is made per call because SimpleDateFormat is not thread-safe and these methods
		// are static.
		SimpleDateFormat dateFormat = new SimpleDateFormat(sPattern, Locale.US);
		dateFormat.setTimeZone(timeZone);
		return dateFormat.format(new Date().getTime());
	}

	/**
	 * Get current system time string with UTC time zone.
	 *
	 * @param sPattern the pattern that want to show
	 */
	public static String getCurrentDate(String sPattern){		
		// Uses UTC, not the device zone. At 07:00 in a UTC+8 zone, "yyyyMMdd" still gives the
		// previous day.
		return getCurrentDate(sPattern, TimeZone.getTimeZone("UTC"));
	}
	
	//==============================================Parser Or Convert Function=======================================
	/**
	 * Change date string format to new format.
	 *
	 * @param sDate the Date string that you want to change format
	 * @param sPattern the original pattern that you want to change
	 * @param srcTimeZone the original time zone that with the src date string
	 * @param newPattern the new pattern that you want to change to
	 * @param newTimeZone the new time zone that you want to convert to 
	 */
	public static String changeDateFormat(String sDate, String sPattern, TimeZone srcTimeZone, String newPattern, TimeZone newTimeZone) throws ParseException {		
		// Parses in srcTimeZone and formats in newTimeZone, so the clock time shifts by the offset
		// difference; "10:00" from UTC to UTC+8 becomes "18:00". Throws ParseException if the
		// start of sDate does not match sPattern, and text after the match is ignored.
		SimpleDateFormat sdf = new SimpleDateFormat(sPattern, Locale.US);
		sdf.setTimeZone(srcTimeZone);
		SimpleDateFormat sdfNewPattern = new SimpleDateFormat(newPattern,Locale.US);
		sdfNewPattern.setTimeZone(newTimeZone);
		Date dateObj = sdf.parse(sDate);
		return sdfNewPattern.format(dateObj);
	}

	/**
	 * Change date string format to new format.
	 *
	 * @param sDate the Date string that you want to change format
	 * @param sPattern the original pattern that you want to change
	 * @param newPattern the new pattern that you want to change to
	 */
	public static String changeDateFormat(String sDate, String sPattern, String newPattern) throws ParseException {		
		return changeDateFormat(sDate, sPattern, TimeZone.getTimeZone("UTC"), newPattern, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Convert a UTC date string to unix time (millisecond).
	 *
	 * @param date the date data that you want to change to unix time
	 * @param sPattern the original pattern that you want to change
	 */
	public static long convertStringToUnixTime(String date, String sPattern) throws ParseException {
		
		// The result is milliseconds since the epoch. With "yyyyMMdd" it is that day's midnight in
		// UTC.
		SimpleDateFormat dateFormat = new SimpleDateFormat(sPattern, Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateObject = dateFormat.parse(date);
		if(dateObject == null){
			return 0;
		}
		
		return dateObject.getTime();
	}

	/**
	 * Convert a date object to the date string with spefic pattern.
	 *
	 * @param date the Date object that you want to format
	 * @param sPattern the new pattern that you want to change to
	 * @param newTimeZone the new time zone that you want to convert to
	 */
	public static String convertDateToString(Date date, String sPattern, TimeZone newTimeZone){
		SimpleDateFormat sdf = new SimpleDateFormat(sPattern, Locale.US);
		sdf.setTimeZone(newTimeZone);
		return sdf.format(date);
	}

	/**
	 * Convert a date object to the date string with spefic pattern.
	 *
	 * @param date the Date object that you want to format
	 * @param sPattern the new pattern that you want to change to
	 */
	public static String convertDateToString(Date date, String sPattern){
		return convertDateToString(date, sPattern, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Convert unix time to string with pattern and time zone.
	 *
	 * @param unixTime the unix time that want to convert to display string
	 * @param sPattern the pattern that want to convert to
	 * @param displayTimeZone the time zone that want to base the convert
	 */
	public static String convertUnixTimeToString(long unixTime, String sPattern, TimeZone displayTimeZone){
		// unixTime is in milliseconds, and a seconds value would print a time near the epoch. One
		// day is 86,400,000.
		Date date = new Date(unixTime);
		return convertDateToString(date, sPattern, displayTimeZone);
	}

	/**
	 * Convert unix time to string with pattern and UTC time zone.
	 *
	 * @param unixTime the unix time that want to convert to display string
	 * @param sPattern the pattern that want to convert to
	 */
	public static String convertUnixTimeToString(long unixTime, String sPattern){
		return convertUnixTimeToString(unixTime, sPattern, TimeZone.getTimeZone("UTC"));
	}
	
}
