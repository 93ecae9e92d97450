/*
 * Formats and parses java.util.Date values with SimpleDateFormat patterns, shifts between local
 * wall-clock time and UTC, tests time-of-day windows, and builds Calendars offset by days or
 * years. The format and parse helpers turn failures into null rather than throwing, so callers
 * must check for null. All methods work in the JVM default time zone. The Calendar helpers rely on
 * lenient field overflow to carry extra days into the next month or year.
 */
package com.norvivel.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * A new SimpleDateFormat per call means no instance is shared between threads; unlike format,
	 * an invalid pattern throws IllegalArgumentException here.
	 */
	public static String formatNow(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date());
	}

	public static String format(Date date, String format) {
		try {
			// A null date yields the placeholder "---" instead of an exception, while an invalid
			// pattern is caught below and gives null.
			return date == null ? "---" : new SimpleDateFormat(format).format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String formatUs(Date date, String format) {
		try {
			// Locale.US makes month and weekday names English whatever the device locale; a null
			// date or bad pattern is caught and gives null.
			return new SimpleDateFormat(format,Locale.US).format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getAmPm(Date date) {
		// getHours returns the local hour 0 to 23. Hours 18 to 23 and 0 to 5 share the evening
		// label, 13 to 17 give afternoon, 11 to 12 noon and 6 to 10 morning.
		int hour = date.getHours();
		ServiceConfig.log("AmPm-->" + hour);
		if (hour >= 18)
			return "晚上";
		else if (hour >= 13)
			return "下午";
		else if (hour >= 11)
			return "中午";
		else if (hour >= 6)
			return "早上";
		else if (hour >= 0)
			return "晚上";
		return "";
	}

	public static String formatDay(Date date) {
		return format(date, "yyyyMMdd");
	}

	public static String formatCompact(Date date) {
		return format(date, "yyyyMMddHHmmss");
	}

	public static String formatDateTime(Date date) {
		return format(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatShortDateTime(Date date) {
		return format(date, "MM/dd HH:mm");
	}

	public static Date parseDateTime(String date) {
		return parse(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static Date parse(String date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		Date d = null;
		try {
			// Unparseable text is printed and returns null, so every parse-based helper here can
			// return null.
			d = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	public static Date parseCompact(String date) {
		return parse(date, "yyyyMMddHHmmss");
	}

	public static Date parseMillis(String millis) {
		Date date = new Date();
		date.setTime(Long.parseLong(millis));
		return date;
	}


	public static Date parseDay(String date) {
		return parse(date, "yyyyMMdd");
	}

	public static Date parseWithZoneOffset(String date, String pattern) {
		Date d = parse(date, pattern);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		// Adding the zone and DST offsets reads the text as UTC: in a UTC+8 zone, "00:00" parsed
		// as local midnight becomes local 08:00, the same instant as 00:00 UTC. Text that fails to
		// parse leaves d null, and setTime then throws.
		calendar.add(Calendar.MILLISECOND,
				calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
		return new Date(calendar.getTimeInMillis());
	}

	public static String formatUtc(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// This is the inverse of parseWithZoneOffset: local 08:00 in UTC+8 prints as 00:00 UTC,
		// with the DST offset taken at the given date.
		calendar.add(Calendar.MILLISECOND,
				-(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));
		return  format(new Date(calendar.getTimeInMillis()), "yyyy-MM-dd HH:mm:ss") + " UTC";
	}

	public static boolean isAfter(Date first, Date second) {
		Calendar f = Calendar.getInstance();
		f.setTime(first);
		Calendar s = Calendar.getInstance();
		s.setTime(second);
		return f.after(s);
	}

	/**
	 * 判断时间是否在start到end（HH:mm）之间，end早于start时视为跨天
	 */
	public static boolean isInTimeRange(Date time, String start, String end) {
		boolean result = false;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);

		// Times are compared as minutes since midnight, so 16:53 becomes 1013 and 08:30 becomes
		// 510; seconds are ignored.
		int currentPoint = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);

		String startHourStr = StringUtils.substringBefore(start, ":");
		String startMinuteStr = StringUtils.substringAfter(start, ":");
		int startHour = 0;
		int startMinute = 0;
		// A missing or non-numeric part counts as 0, and a one-digit hour such as "6:00" parses as
		// 6.
		if (NumberUtils.isNumeric(startHourStr))
			startHour = Integer.parseInt(startHourStr);
		if (NumberUtils.isNumeric(startMinuteStr))
			startMinute = Integer.parseInt(startMinuteStr);
		int startPoint = startHour * 60 + startMinute;

		String endHourStr = StringUtils.substringBefore(end, ":");
		String endMinuteStr = StringUtils.substringAfter(end, ":");
		int endHour = 0;
		int endMinute = 0;
		if (NumberUtils.isNumeric(endHourStr))
			endHour = Integer.parseInt(endHourStr);
		if (NumberUtils.isNumeric(endMinuteStr))
			endMinute = Integer.parseInt(endMinuteStr);
		int endPoint = endHour * 60 + endMinute;

		// An end earlier than start means the window crosses midnight. With 08:30 to 03:00, 16:53
		// (1013) is after start and matches, 01:53 (113) is at or before end (180) and matches,
		// and 07:53 (473) matches neither.
		if (endPoint < startPoint) {
			if (startPoint < currentPoint) {
				if (currentPoint >= startPoint) {
					result = true;
				} else {
					result = false;
				}
			} else {
				if (currentPoint > endPoint) {
					result = false;
				} else {
					result = true;
				}
			}

		} else {
			if (currentPoint >= startPoint && currentPoint <= endPoint) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	public static void main(String[] args) {
		// The seven checks should print true, true, false, false, true, false, true.
		System.out.println(isInTimeRange(parse("2014-11-29 16:53:00",
				"yyyy-MM-dd HH:mm:ss"), "08:30", "20:00"));
		System.out.println(isInTimeRange(parse("2014-11-29 16:53:00",
				"yyyy-MM-dd HH:mm:ss"), "08:30", "03:00"));
		System.out.println(isInTimeRange(parse("2014-11-29 07:53:00",
				"yyyy-MM-dd HH:mm:ss"), "08:30", "20:00"));
		System.out.println(isInTimeRange(parse("2014-11-29 07:53:00",
				"yyyy-MM-dd HH:mm:ss"), "08:30", "03:00"));
		System.out.println(isInTimeRange(parse("2014-11-30 01:53:00",
				"yyyy-MM-dd HH:mm:ss"), "08:30", "03:00"));
		System.out.println(isInTimeRange(parse("2014-11-30 01:53:00",
				"yyyy-MM-dd HH:mm:ss"), "08:30", "20:00"));

		System.out.println(isInTimeRange(parse("2014-11-30 01:53:00",
				"yyyy-MM-dd HH:mm:ss"), "01:30", "6:00"));
	}

	/**
	 * 获取指定日期的下一天仅保留年月日得到日历
	 */
	public static Calendar getNextDayStart(Date date) {
		Calendar result = Calendar.getInstance();
		// clear() zeroes every field, so the result is 00:00:00.000 in the default zone.
		result.clear();
		Calendar source = Calendar.getInstance();
		source.setTime(date);
		// Day plus one may exceed the month length, and lenient resolution rolls it: day 31 of a
		// 31-day month becomes day 1 of the next month.
		result.set(Calendar.DAY_OF_MONTH,
				source.get(Calendar.DAY_OF_MONTH) + 1);
		result.set(Calendar.MONTH,
				source.get(Calendar.MONTH));
		result.set(Calendar.YEAR,
				source.get(Calendar.YEAR));
		return result;
	}
	/**
	 * 获取指定日期偏移day天仅保留年月日得到日历
	 */
	public static Calendar getDayOffset(Date date, int day) {
		Calendar result = Calendar.getInstance();
		result.clear();
		Calendar source = Calendar.getInstance();
		source.setTime(date);
		// A negative day works the same way: day 1 with offset -1 becomes day 0, which resolves to
		// the last day of the previous month.
		result.set(Calendar.DAY_OF_MONTH,
				source.get(Calendar.DAY_OF_MONTH) + day);
		result.set(Calendar.MONTH,
				source.get(Calendar.MONTH));
		result.set(Calendar.YEAR,
				source.get(Calendar.YEAR));
		return result;
	}
	/**
	 * 获取指定日期的下day天
	 */
	public static Calendar addDays(Date date, int day) {
		Calendar start = Calendar.getInstance();
		start.setTime(date);
		// Unlike getDayOffset, the time of day from date is kept.
		start.set(Calendar.DAY_OF_MONTH,
				start.get(Calendar.DAY_OF_MONTH) + day);
		return start;
	}

	/**
	 * 获取指定日期偏移offset年仅保留年月日得到日历
	 */
	public static Calendar getYearOffset(Date date, int offset) {
		Calendar result = Calendar.getInstance();
		result.clear();
		Calendar source = Calendar.getInstance();
		source.setTime(date);
		result.set(Calendar.DAY_OF_MONTH,
				source.get(Calendar.DAY_OF_MONTH));
		result.set(Calendar.MONTH,
				source.get(Calendar.MONTH));
		// February 29 with offset 1 lands in a non-leap year and resolves to March 1.
		result.set(Calendar.YEAR,
				source.get(Calendar.YEAR) + offset);
		return result;
	}
}
