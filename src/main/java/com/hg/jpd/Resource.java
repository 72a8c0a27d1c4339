package com.hg.jpd;

import java.util.HashMap;

/**
 * 查看器的资源.
 */
public class Resource {

	/**
	 * 当前语言的文本, 由Messages.setLocale设置.
	 */
	private static HashMap res = new HashMap();

	/** A locale without a bundle (null) leaves no texts, so getText gives the keys' last parts. */
	public static void setRes(HashMap bundle) {
		res = bundle == null ? new HashMap() : bundle;
	}

	/**
	 * The text of the key, or the part after its last dot when the key has none.
	 */
	public static String getText(String key) {
		Object text = res.get(key);
		return text != null ? text.toString() : key.substring(key.lastIndexOf('.') + 1);
	}
}
