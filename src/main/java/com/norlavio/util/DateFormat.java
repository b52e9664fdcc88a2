/*
 * Each call builds its own SimpleDateFormat, so concurrent requests share no formatter state; the
 * JVM's default time zone applies.
 */
package com.norlavio.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateFormat {

	// yyyy-MM-dd
	public static String getStringDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	// yyyy-MM-dd HH:mm:ss
	public static String getStringTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
