/*
 * Null-safe helpers for request text; blankness is judged after trimming, so "  " counts as empty.
 */
package com.norlavio.util;

/**
 * 空值判断与转换
 */
public class DataFormat {

	// 输出调试信息
	public static void Out(String str) {
		System.out.println(str);
	}

	// null转为空串,并去掉首尾空格
	public static String stringCheckNull(String str) {
		return str == null ? "" : str.trim();
	}

	// null转为空串,不去空格
	public static String stringCheckNullNoTrim(String str) {
		return str == null ? "" : str;
	}

	// null或空串时返回默认值
	public static String stringCheckNullNoTrim(String str, String def) {
		// Because checkNull trims, ("  ", "x") returns "x".
		return checkNull(str) ? def : str;
	}

	public static String objectCheckNull(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	// null或空串时为true
	public static boolean checkNull(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean booleanCheckNull(Object obj) {
		// The check works on toString, so 0 is not blank but " " is.
		return obj == null || checkNull(obj.toString());
	}
}
