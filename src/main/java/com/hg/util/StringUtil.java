package com.hg.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 字符串辅助类
 */
public class StringUtil {

	private static final String CN_DIGITS = "〇一二三四五六七八九";
	private static final String[] CN_WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};

	/**
	 * Replaces every occurrence of a literal text.
	 */
	public static String replace(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		return s.replace(from, to == null ? "" : to);
	}

	/**
	 * Replaces each from[i] by to[i], one pair after the other.
	 */
	public static String replace(String s, String[] from, String[] to) {
		for (int i = 0; i < from.length && i < to.length; i++) {
			s = replace(s, from[i], to[i]);
		}
		return s;
	}

	/**
	 * Replaces ${name} by the value of name in the map; unknown names stay.
	 */
	public static String replaceVariables(String s, Map values) {
		if (s == null || s.indexOf("${") < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		int start;
		while ((start = s.indexOf("${", pos)) >= 0) {
			int end = s.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			String name = s.substring(start + 2, end);
			sb.append(s.substring(pos, start));
			if (values.containsKey(name)) {
				sb.append(NumberUtil.asString(values.get(name)));
			} else {
				sb.append(s.substring(start, end + 1));
			}
			pos = end + 1;
		}
		sb.append(s.substring(pos));
		return sb.toString();
	}

	/**
	 * Pads on the left with the pad text up to the length; longer text is kept whole.
	 */
	public static String pad(String s, int length, String pad) {
		StringBuffer sb = new StringBuffer();
		while (sb.length() + s.length() < length) {
			sb.append(pad);
		}
		return sb.append(s).toString();
	}

	/**
	 * Pads on the right with the pad text up to the length; longer text is kept whole.
	 */
	public static String padRight(String s, int length, String pad) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < length) {
			sb.append(pad);
		}
		return sb.toString();
	}

	public static String repeat(String s, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	public static String join(String[] items, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(items[i] == null ? "" : items[i]);
		}
		return sb.toString();
	}

	/**
	 * Comma-separated names, trimmed; null or blank text gives none.
	 */
	public static String[] split(String s) {
		if (s == null || s.trim().length() == 0) {
			return new String[0];
		}
		String[] items = s.split(",");
		normalize(items);
		return items;
	}

	/**
	 * Trims every item in place; null array or items are left alone.
	 */
	public static void normalize(String[] items) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i] = items[i].trim();
			}
		}
	}

	/**
	 * Pieces of the given size; the last one may be shorter.
	 */
	public static String[] chunk(String s, int size) {
		String[] pieces = new String[(s.length() + size - 1) / size];
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = s.substring(i * size, Math.min(s.length(), (i + 1) * size));
		}
		return pieces;
	}

	public static String trimStart(String s) {
		int i = 0;
		while (i < s.length() && isSpace(s.charAt(i))) {
			i++;
		}
		return s.substring(i);
	}

	public static String trimEnd(String s) {
		int i = s.length();
		while (i > 0 && isSpace(s.charAt(i - 1))) {
			i--;
		}
		return s.substring(0, i);
	}

	private static boolean isSpace(char c) {
		return c <= ' ' || Character.isWhitespace(c) || c == '\u00A0';
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Plain decimal number, optionally signed, with fraction and exponent: "-1.5", "2e3".
	 */
	public static boolean isNumber(String s) {
		return s != null && s.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	}

	public static boolean equalsNumber(double d, String s) {
		return isNumber(s) && Double.parseDouble(s.trim()) == d;
	}

	public static boolean equalsText(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * ASCII digit.
	 */
	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * A letter of an alphabetic script (Latin, Greek, Cyrillic...). CJK characters are not
	 * letters here, so each one stays a piece of its own when text is split into words.
	 */
	public static boolean isLetter(char c) {
		return c < '\u3000' && Character.isLetter(c);
	}

	/**
	 * URL encoding (UTF-8); null gives "".
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * URL decoding (UTF-8); null gives "", malformed text comes back unchanged.
	 */
	public static String decode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Line breaks in the text are ignored.
	 */
	public static byte[] decodeBase64(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	/**
	 * Lower-case hex, two digits per byte.
	 */
	public static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(data[i] & 0xf, 16));
		}
		return sb.toString();
	}

	public static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 32 hex digits, usable as a file name, an element id or a boundary.
	 */
	public static String uniqueId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * "1023 B", "1.5 KB", "2 MB"...
	 */
	public static String formatFileSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size / 1024.0;
		int u = 0;
		while (value >= 1024 && u < units.length - 1) {
			value /= 1024;
			u++;
		}
		return new DecimalFormat("0.#").format(value) + " " + units[u];
	}

	/**
	 * "cd": the date in Chinese numerals, e.g. 二〇二六年十二月十七日; "cld": the same followed by the
	 * weekday (星期四). Any other format is a SimpleDateFormat pattern.
	 */
	public static String formatDate(String date, String format) {
		Date d = DateUtil.parseDateAuto(date, null);
		if (!format.equals("cd") && !format.equals("cld")) {
			return DateUtil.format2(d, format);
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		StringBuffer sb = new StringBuffer();
		String year = String.valueOf(cal.get(Calendar.YEAR));
		for (int i = 0; i < year.length(); i++) {
			sb.append(CN_DIGITS.charAt(year.charAt(i) - '0'));
		}
		sb.append('年').append(cnNumber(cal.get(Calendar.MONTH) + 1)).append('月');
		sb.append(cnNumber(cal.get(Calendar.DAY_OF_MONTH))).append('日');
		if (format.equals("cld")) {
			sb.append("星期").append(CN_WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]);
		}
		return sb.toString();
	}

	// 1..99 in Chinese numerals: 十, 十七, 二十, 三十一
	private static String cnNumber(int n) {
		String s = "";
		if (n >= 10) {
			s = (n >= 20 ? String.valueOf(CN_DIGITS.charAt(n / 10)) : "") + "十";
		}
		if (n % 10 != 0 || n < 10) {
			s += CN_DIGITS.charAt(n % 10);
		}
		return s;
	}

	/**
	 * CSV text to a list of rows, each a list of String cells. Quoted cells may hold commas,
	 * doubled quotes and line breaks. A final line break adds no row.
	 */
	public static List parseCsv(String text) {
		List rows = new ArrayList();
		if (text == null || text.length() == 0) {
			return rows;
		}
		List row = new ArrayList();
		StringBuffer cell = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
						cell.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					cell.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				row.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				row.add(cell.toString());
				cell.setLength(0);
				rows.add(row);
				row = new ArrayList();
			} else {
				cell.append(c);
			}
		}
		char last = text.charAt(text.length() - 1);
		if (last != '\n' && last != '\r') {
			row.add(cell.toString());
			rows.add(row);
		}
		return rows;
	}

	/**
	 * A CSV cell: quoted, with quotes doubled, when it holds a comma, a quote or a line break.
	 * Null gives "".
	 */
	public static String quoteCsv(String s) {
		if (s == null) {
			return "";
		}
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
			return s;
		}
		return "\"" + replace(s, "\"", "\"\"") + "\"";
	}

	/**
	 * "a=1,b=2" with separators "," and "=" gives the lines "a=1\nb=2"; an item without the pair
	 * separator maps to itself ("a" gives "a=a").
	 */
	public static String parsePairs(String s, String itemSep, String pairSep) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String[] items = s.split(java.util.regex.Pattern.quote(itemSep));
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(item);
			if (item.indexOf(pairSep) < 0) {
				sb.append(pairSep).append(item);
			}
		}
		return sb.toString();
	}
}
