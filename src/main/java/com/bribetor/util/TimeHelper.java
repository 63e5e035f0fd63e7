/*
 * Formats and parses date strings with a fresh SimpleDateFormat on every call, so callers need no
 * locking, and does date arithmetic with Calendar. Every parse goes through convertDateTime, and
 * the methods that use a null result from a bad string throw NullPointerException.
 */
package com.bribetor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具类
 * 日期格式 yyyy-MM-dd，时间格式 yyyy-MM-dd HH:mm:ss；解析失败时打印异常并返回null
 * 
 */
public class TimeHelper {

	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String TIME_FORMAT2 = "yyyy-MM-dd HH:mm";

	/**
	 * 当前日期 yyyy-MM-dd
	 */
	public static String getCurrentDate() {
		return getCurrentDateTimeForFormat(DATE_FORMAT);
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentTime() {
		return getCurrentDateTimeForFormat(TIME_FORMAT);
	}

	/**
	 * 按指定格式取当前时间
	 */
	public static String getCurrentDateTimeForFormat(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * 日期加减天数
	 * @param date yyyy-MM-dd
	 * @param days 正数向后，负数向前
	 * @return yyyy-MM-dd
	 */
	public static String addDay(String date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(convertToDate(date));
		// Adding to the day field rolls over months and years, e.g. addDay("2013-12-30", 3) gives
		// "2014-01-02".
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(DATE_FORMAT).format(c.getTime());
	}

	/**
	 * 比较两个时间
	 * @return 大于0：a晚于b；0：相等；小于0：a早于b
	 */
	public static int compareToDate(String a, String b, String format) {
		// If either string fails to parse, the null result makes this throw NullPointerException.
		return convertDateTime(format, a).compareTo(convertDateTime(format, b));
	}

	/**
	 * 按指定格式解析时间
	 */
	public static Date convertDateTime(String format, String value) {
		try {
			return new SimpleDateFormat(format).parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解析日期 yyyy-MM-dd（宽松解析：超出当月的日子顺延，如2013-02-31为2013-03-03）
	 */
	public static Date convertToDate(String date) {
		return convertDateTime(DATE_FORMAT, date);
	}

	/**
	 * 解析时间 yyyy-MM-dd HH:mm
	 */
	public static Date convertToTime2(String time) {
		return convertDateTime(TIME_FORMAT2, time);
	}

	/**
	 * 日期格式转换，只取日期部分（yyyy-MM-dd，其后内容忽略）
	 * @param date 如 2013-12-01 或 2013-12-01 10:00:00
	 * @param format 输出格式
	 */
	public static String formatDate(String date, String format) {
		return new SimpleDateFormat(format).format(convertToDate(date));
	}

	/**
	 * 毫秒数按指定格式输出
	 */
	public static String getDateFormatForString(long millis, String format) {
		return new SimpleDateFormat(format).format(new Date(millis));
	}

	/**
	 * 某年某月的天数
	 * @param month 1-12
	 */
	public static int getMaxDayByYearMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		// Clearing drops the current time and other leftover fields; month - 1 converts to
		// Calendar's zero-based months, e.g. (2012, 2) gives 29.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 由年月日得到日期（零点）
	 * @param month 1-12
	 */
	public static Date parseDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// The calendar is lenient, so day 0 gives the last day of the previous month.
		c.set(year, month - 1, day);
		return c.getTime();
	}

	/**
	 * 解析日期 yyyy-MM-dd
	 */
	public static Date parseDate(String date) {
		return convertToDate(date);
	}
}
