package com.hg.util;

/**
 * 字符串辅助类
 */
public class StrUtil {

	// Encoded settings (such as doc.sextele) are not decoded: the caller falls back to its default.
	public static byte[] decodeBytes(String text) throws HgException {
		throw new HgException("Encoded settings are not supported");
	}

	/**
	 * An English caption from a name: "barCode" gives "Bar Code", "qr_code" gives "Qr code".
	 */
	public static String toCaption(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i == 0) {
				sb.append(Character.toUpperCase(c));
			} else if (c == '_' || c == '-') {
				sb.append(' ');
			} else {
				if (Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1))) {
					sb.append(' ');
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
