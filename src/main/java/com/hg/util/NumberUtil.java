package com.hg.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Lenient conversions of values read from attributes, maps and fields.
 * Null, blank or unreadable text gives the default.
 */
public class NumberUtil {

	/**
	 * Whole part of a number: "12" gives 12, "1.5" gives 1, "" or "abc" gives 0.
	 */
	public static int toInt(Object value) {
		return toInt(value, 0);
	}

	public static int toInt(Object value, int defValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String s = asString(value).trim();
		if (s.length() == 0) {
			return defValue;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return defValue;
			}
		}
	}

	public static double parseDouble(Object value) {
		return parseDouble(value, 0);
	}

	public static double parseDouble(Object value, double defValue) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String s = asString(value).trim();
		if (s.length() == 0) {
			return defValue;
		}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static float toFloat(Object value) {
		return (float) parseDouble(value, 0);
	}

	public static long asLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = asString(value).trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) parseDouble(s, 0);
		}
	}

	public static boolean toBoolean(Object value) {
		return toBoolean(value, false);
	}

	/**
	 * "true", "yes", "on", "y" and "1" (any case) and non-zero numbers are true; other text is
	 * false; null or blank gives the default.
	 */
	public static boolean toBoolean(Object value, boolean defValue) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = asString(value).trim();
		if (s.length() == 0) {
			return defValue;
		}
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on")
				|| s.equalsIgnoreCase("y") || s.equals("1");
	}

	/**
	 * Text of a value; null gives "".
	 */
	public static String asString(Object value) {
		return asString(value, "");
	}

	public static String asString(Object value, String defValue) {
		return value == null ? defValue : value.toString();
	}

	/**
	 * A Date, a number of milliseconds or text DateUtil can read; otherwise null.
	 */
	public static Date asDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		if (value == null) {
			return null;
		}
		return DateUtil.parseDateAuto(value.toString().trim(), null);
	}

	/**
	 * Display text: whole doubles lose their ".0" (2.0 gives "2"), null gives "".
	 */
	public static String format(Object value) {
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < Long.MAX_VALUE) {
				return String.valueOf((long) d);
			}
		}
		return asString(value);
	}

	/**
	 * A List as is, another collection or an array as a list, any other value as a one-item list.
	 */
	public static List toList(Object value) {
		if (value instanceof List) {
			return (List) value;
		}
		if (value instanceof Collection) {
			return new ArrayList((Collection) value);
		}
		if (value instanceof Object[]) {
			return new ArrayList(Arrays.asList((Object[]) value));
		}
		List list = new ArrayList();
		list.add(value);
		return list;
	}
}
