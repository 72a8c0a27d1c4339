package com.hg.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for dealing with date and time objects.
 */
public class DateUtil {
  public static String datePattern = "yyyy-MM-dd";
  public static String timePattern = "HH:mm:ss";
  public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
  
  
  /**
   * Formats the provided date according to the given pattern.
   * 
   * @param date
   * The date to format.
   * @param pattern
   * The pattern string.
   * @return The date as string
   */
  public static String format2(Date date, String pattern) {
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    return formatter.format(date);
  }
  
  
  /**
   * Returns a date as string without time.
   * 
   * @param date
   * The date to format.
   * @return The date as string
   */
  public static String formatDate(Date date) {
    return format2(date, datePattern);
  }
  
  
  /**
   * Returns a time as string without date.
   * 
   * @param time
   * The time to format.
   * @return The time as string
   */
  public static String formatTime(Date time) {
    return format2(time, timePattern);
  }
  
  
  /**
   * Returns a date and time as string.
   * 
   * @param date
   * The date to format.
   * @return The date as string
   */
  public static String formatDateTime(Date date) {
    return format2(date, dateTimePattern);
  }
  
  
  /**
   * Transforms a string to a Date object.<br>
   * <em>Note that this method is not 100% ISO conform!</em><br>
   * Valid representations are:<br>
   * + yyyy<br>
   * + yyyy-MM<br>
   * + yyyyMM<br>
   * + yyyyMMdd<br>
   * + yyyy-MM-dd<br>
   * + yyyy-MM-dd&nbsp;HH<br>
   * + yyyy-MM-dd&nbsp;HH:mm<br>
   * + yyyy-MM-dd&nbsp;HH:mm:ss<br>
   * + HH:mm:ss<br>
   * + HH:mm<br>
   * Note that <code>parse</code> returns <code><b>now</b></code> if one
   * of the above formats could not be matched.
   * 
   * @param str The input date as string
   * @return The parsed date element
   */
  public static Date parseDateTime(String str) {
    return parseDateAuto(str, (Date)null);
  }
  
  
  /**
   * Transforms a string to a Date object applying the passed date
   * pattern (see <code>SimpleDateFormat</code> for details). If the input
   * string cannot get parsed, this function returns the current
   * date.
   * 
   * @param str
   * The input date as string.
   * @param pattern
   * String defining the date pattern.
   * @return The input data as date object.
   */
  public static Date parseDate(String str, String pattern) {
    return parseWithPattern(str, pattern, (Date)null);
  }
  
  
  /**
   * Transforms a string to a Date object.<br>
   * <em>Note that this method is not 100% ISO conform!</em><br>
   * The pattern is chosen by the length of the string:<br>
   * + HH:mm<br>
   * + HH:mm:ss<br>
   * + yyyy<br>
   * + yyyyMM<br>
   * + yyyy-MM<br>
   * + yyyyMMdd<br>
   * + <b>yyyy-MM-dd</b><br>
   * + yyyy-MM-dd&nbsp;HH<br>
   * + yyyy-MM-dd&nbsp;HH:mm<br>
   * + yyyy-MM-dd&nbsp;HH:mm:ss<br>
   * If the string could not be parsed, <code>defVal</code> gets
   * returned, or the current date if <code>defVal</code> is null.
   * 
   * @param str The input date string
   * @param defVal The value to take if parse error occurs.
   * @return The parsed date object.
   */
  public static Date parseDateAuto(String str, Date defVal) {
    String pattern;
    int len = str.length();
    if      (len == 4) pattern = "yyyy";
    else if (len == 5) pattern = "HH:mm";
    else if (len == 6) pattern = "yyyyMM";	
    else if (len == 7) pattern = "yyyy-MM";	
    else if (len == 8) pattern = str.indexOf(':') >= 0 ? "HH:mm:ss" : "yyyyMMdd";	
    else if (len == 9) pattern = "HH:mm:ss";	
    else if (len == 13) pattern = "yyyy-MM-dd HH";	
    else if (len == 16) pattern = "yyyy-MM-dd HH:mm";	
    else if (len == 19) pattern = "yyyy-MM-dd HH:mm:ss";	
    else pattern = "yyyy-MM-dd";
    return parseWithPattern(str, pattern, defVal);
  }
		
  
  /**
   * Attempts to parse a date object from the given
   * string according to the passed pattern.
   * If the parsing process fails, <code>defVal</code> gets
   * returned, or the current date if <code>defVal</code> is null.
   * 
   * @param str The input date string
   * @param pattern The date pattern to use
   * @param defVal default value, is returned, if parsing fails.
   * @return The parsed date object.
   */
  public static Date parseWithPattern(String str, String pattern, Date defVal) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      return sdf.parse(str);
    } catch (Exception e) {
      return defVal != null ? defVal : new java.util.Date();
    }
  }
  
  
  /**
   * Returns the current date.
   * 
   * @return A String representation of the current date.
   */
  public static String nowDate() {
    return formatDate(new Date());
  }
  
  
  /**
   * Returns the current time.
   * 
   * @return A String representation of the current time.
   */
  public static String nowTime() {
    return formatTime(new Date());
  }
  
  
  /**
   * Returns the current date and time.
   * 
   * @return A String representation of the current date and time.
   */
  public static String now() {
    return formatDateTime(new Date());
  }
  
  
  /**
   * Calculates the difference between 2 date objects in milliseconds.
   * 
   * @param d1
   * The first date to compare.
   * @param d2
   * The second date to compare.
   * @return The difference in milliseconds
   */
  public static long diffMillis(Date d1, Date d2) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(d1);
    long d1_mill = cal.getTimeInMillis();
    cal.setTime(d2);
    long d2_mill = cal.getTimeInMillis();
    return d1_mill-d2_mill;
  }
  
    
  /**
   * Calculates the difference between 2 date strings in milliseconds.
   * 
   * @param d1
   * The first date string to compare.
   * @param d2
   * The second date string to compare.
   * @return The difference in milliseconds
   */
  public static long diffMillis(String d1, String d2) {
    return DateUtil.diffMillis(parseDateTime(d1), parseDateTime(d2));
  }
  
  
  /**
   * Converts the date to the valid http format.
   * 
   * @param date
   * The date to convert.
   * @return The date as http string.
   */
  public static String formatHttpDate(Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH); 
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(date);
  }
  
  
}
