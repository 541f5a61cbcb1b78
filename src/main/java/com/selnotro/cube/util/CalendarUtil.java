/*
 * Converts between Date, Calendar and fixed-pattern strings, and shifts dates by whole days or
 * minutes. Parsing and formatting go through shared static SimpleDateFormat instances, which use
 * the device's default time zone and locale. isDayBefore and isDayAfter first cut the reference
 * date down to its local midnight by formatting it as yyyy-MM-dd and parsing it back. They then
 * compare against a boundary placed 5 seconds inside the edge of that day.
 */
package com.selnotro.cube.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {
	public final static String dfyyyy_MM_dd_HH_mm_Str = "yyyy-MM-dd HH:mm"; 
	public final static String dfyyyy_MM_dd_Str = "yyyy-MM-dd"; 
	public final static String dfyyyyMMdd_Str = "yyyyMMdd"; 
	public final static String dfyyyyMMddHHmmss_Str = "yyyyMMddHHmmss"; 
	public final static String dfMM_dd_EEE_Str = "MM.dd EEE"; 

	
	public static SimpleDateFormat dfyyyyMMdd = new SimpleDateFormat(dfyyyyMMdd_Str);
	public static SimpleDateFormat dfyyyy_MM_dd = new SimpleDateFormat(dfyyyy_MM_dd_Str);
	public static SimpleDateFormat dfyyyy_MM_dd_HH_mm = new SimpleDateFormat(dfyyyy_MM_dd_HH_mm_Str);
	public static SimpleDateFormat dfyyyyMMddHHmmss = new SimpleDateFormat(dfyyyyMMddHHmmss_Str);
	
	/**
	 * 给某个时间加上n天
	 * @param priDate
	 * @param day n days
	 * @return
	 */
	public static Date addDay(Date priDate,int day) {
		// Calendar.add carries into the month and year, so adding 3 days to the 30th of a 31-day
		// month lands on the 2nd of the next month; a negative count moves backwards.
		Calendar ca = Calendar.getInstance();
		ca.setTime(priDate);
		ca.add(Calendar.DAY_OF_MONTH, day);
		return ca.getTime();
	}
	
	/**
	 * 给某个时间加上n分钟
	 * @param priDate
	 * @param min n minutes
	 * @return
	 */
	public static Date addMin(Date priDate,int min) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(priDate);
		ca.add(Calendar.MINUTE, min);
		return ca.getTime();
	}
	
	public static Calendar getCalendar4yyyy_MM_dd(String yyyy_MM_dd_dateStr) {
		Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails, the stack trace is printed and the returned calendar still holds
			// the current time.
			calendar.setTime(dfyyyy_MM_dd.parse(yyyy_MM_dd_dateStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar;
	}
	
	public static boolean isDayBefore(Date dayBeTest , Date day) {
		Calendar dayCalendar = Calendar.getInstance();
		try {
			// Formatting and then reparsing drops the time of day, leaving local midnight at the
			// start of the given day; on a parse failure the calendar stays at the current time.
			dayCalendar.setTime(dfyyyy_MM_dd.parse(dfyyyy_MM_dd.format(day)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Going back one day and then forward 23:59:55 puts the boundary at 23:59:55 on the
		// previous day, so only instants before that count as "before".
		dayCalendar.add(Calendar.DATE, -1);
		dayCalendar.add(Calendar.HOUR, 23);
		dayCalendar.add(Calendar.MINUTE, 59);
		dayCalendar.add(Calendar.SECOND, 55);
		Log.d("cube","isDayBefore dayBeTest="+dayBeTest+" day="+day+" dayCalendar="+dayCalendar);
		return dayBeTest.before(dayCalendar.getTime());
	}
	
	public static boolean isDayAfter(Date dayBeTest , Date day) {
		Calendar dayCalendar = Calendar.getInstance();
		try {
			dayCalendar.setTime(dfyyyy_MM_dd.parse(dfyyyy_MM_dd.format(day)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The boundary is 23:59:55 on the given day itself, so only instants after that, including
		// the last 5 seconds of the day, count as "after".
		dayCalendar.add(Calendar.DATE, 1);
		dayCalendar.add(Calendar.SECOND, -5);
		Log.d("cube","isDayAfter dayBeTest="+dayBeTest+" day="+day+" dayCalendar="+dayCalendar);
		return dayBeTest.after(dayCalendar.getTime());
	}
	
	public static String correctyyyy_MM_ddDate(String yyyyMMdd_mayBeNotCorrectDateStr) {
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over, for
			// example month 13 parses into January of the next year; any exception, including one
			// from null input, returns the argument unchanged.
			Date date = dfyyyyMMdd.parse(yyyyMMdd_mayBeNotCorrectDateStr);
			Calendar ca = Calendar.getInstance();
			ca.setTime(date);
			return dfyyyy_MM_dd.format(ca.getTime());
		} catch (Exception e) {
			return yyyyMMdd_mayBeNotCorrectDateStr;
		}
	}
	
	public static String getTodayStr(){
		// Returns the current device date in the compact yyyyMMdd form, without separators.
		return dfyyyyMMdd.format(new Date());
	}
	public static String getTodayyyyyMMddHHmmssStr(){
		return dfyyyyMMddHHmmss.format(new Date());
	}
}
