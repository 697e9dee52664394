/*
 * Produces second-based Unix timestamps, compares dates by calendar day relative to today, and
 * formats times for chat lists and for general use. formatChatTime relies on isSameDayAfterDays to
 * choose a today, yesterday or day-before label, and otherwise falls back to a month/day format.
 * Every SimpleDateFormat and Calendar here is created without a locale or zone, so all output
 * follows the device defaults.
 */
package com.obvovik.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	// 当前时间戳
	public static int getCurrentTimestamp() {
		// 10位，秒级
		return (int) (new Date().getTime() / 1000);
	}

	// 当前分钟时间戳
    public static int getCurrentMinuteTimestamp() {
        int timestamp = getCurrentTimestamp();
		// Rounds down to the start of the minute; for example 125 becomes 120.
		return timestamp - (timestamp % 60);
    }

	/**
	 * 判断日期是否与今天相差指定天数的那天为同一天
	 *
	 * @param dateDiff
	 *            相差天数
	 */
	public static Boolean isSameDayAfterDays(Date date, int dateDiff) {
		Calendar today = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		Calendar given = Calendar.getInstance();
		Date now = new Date();
		given.setTime(date);
		today.setTime(now);

		// 设置要比较的时间为今天加上相差天数
		target.setTimeInMillis(today.getTimeInMillis() + dateDiff * 24 * 60 * 60 * 1000);

		// 获取年月日的信息
		int targetYear = target.get(Calendar.YEAR);
		int targetMonth = target.get(Calendar.MONTH);
		int targetDay = target.get(Calendar.DAY_OF_MONTH);

		int givenYear = given.get(Calendar.YEAR);
		int givenMonth = given.get(Calendar.MONTH);
		int givenDay = given.get(Calendar.DAY_OF_MONTH);

		// Only year, month and day are compared; the time of day is ignored.
		if (targetYear == givenYear && targetMonth == givenMonth && targetDay == givenDay) {
			return true;
		} else {
			return false;
		}
	}

	public static String formatChatTime(Date date, boolean shortChat) {
		String displayTime = "";
		if (date == null) {
			return displayTime;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdfW = new SimpleDateFormat("HH:mm EEEE");
		// With shortChat, today shows a label plus the time, and yesterday and the day before show
		// their label plus the time and weekday. Without it, today shows only the time, and the
		// other two show only their label. Older dates show month, day and time, or only MM/dd.
		if (isSameDayAfterDays(date, 0)) {
			displayTime = (shortChat ? "今天 " : "") + sdf.format(date);
		} else if (isSameDayAfterDays(date, -1)) {
			displayTime = "昨天 " + (shortChat ? sdfW.format(date) + " " : "");
		} else if (isSameDayAfterDays(date, -2)) {
			displayTime = "前天 " + (shortChat ? sdfW.format(date) + " " : "");
		} else if (shortChat) {
			displayTime = new SimpleDateFormat("MM月dd日 HH:mm").format(date);
		} else {
			displayTime = new SimpleDateFormat("MM/dd").format(date);
		}
		return displayTime;
	}
	
	// 当前时间字符串
	public static String getCurrentTimeString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(new Date());
	}

	/**
	 * format is a SimpleDateFormat pattern; an invalid pattern throws IllegalArgumentException.
	 */
	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

}
