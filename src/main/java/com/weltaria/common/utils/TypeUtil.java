/*
 * Lenient conversions from Object to String, numbers and dates that return a default instead of
 * throwing on null or unparsable input. Each numeric method converts a Number directly; anything
 * else goes through ObjectToString, is trimmed and then parsed.
 */
package com.weltaria.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description: 类型转换：空值与非法值给默认值
 */
public class TypeUtil {

	public static String ObjectToString(Object obj) {
		return obj == null ? "" : String.valueOf(obj);
	}

	public static int ObjectToInt(Object obj) {
		return ObjectToIntDef(obj, 0);
	}

	/**
	 * A Number is narrowed with intValue, so 3.9 gives 3; " 42 " parses to 42, while null or "4.5"
	 * fails the parse and returns def.
	 */
	public static int ObjectToIntDef(Object obj, int def) {
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		try {
			return Integer.parseInt(ObjectToString(obj).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long ObjectToLongDef(Object obj, long def) {
		if (obj instanceof Number)
			return ((Number) obj).longValue();
		try {
			return Long.parseLong(ObjectToString(obj).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double ObjectToDoubleDef(Object obj, double def) {
		if (obj instanceof Number)
			return ((Number) obj).doubleValue();
		try {
			return Double.parseDouble(ObjectToString(obj).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Returns null both for null input and for text the pattern cannot parse; each call builds its
	 * own SimpleDateFormat, and an invalid pattern throws from its constructor uncaught.
	 */
	public static Date parseDate(String str, String pattern) {
		if (str == null)
			return null;
		try {
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDate(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}
}
