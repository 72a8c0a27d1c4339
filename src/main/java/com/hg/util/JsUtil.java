/*
 * Builds JavaScript string literals.
 */
package com.hg.util;

/**
 * JavaScript辅助类
 */
public class JsUtil {

	/**
	 * A JavaScript string literal in double quotes; null gives an empty one.
	 */
	public static String quote(String s) {
		// The opening quote is appended before the null check, so null still yields a pair of
		// quotes.
		StringBuffer sb = new StringBuffer("\"");
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					// Control characters below space with no short escape get a four-hex-digit
					// unicode escape, so character 1 becomes a backslash, then u, then 0001.
					if (c < ' ') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
		}
		return sb.append('"').toString();
	}
}
