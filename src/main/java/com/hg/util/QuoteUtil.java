package com.hg.util;

/**
 * 引号辅助类
 */
public class QuoteUtil {

	/**
	 * An HTML attribute value in double quotes: title=QuoteUtil.quote("a \"b\"") gives
	 * title="a &quot;b&quot;". Null gives an empty value.
	 */
	public static String quote(String s) {
		return "\"" + StringUtil.escapeHtml(s) + "\"";
	}
}
