package com.hg.doc;

/**
 * Link values of the parts of an element.
 */
public class IdUtil {

	/**
	 * The link of a part: its href, followed on a second line by the name of the element it
	 * belongs to (exporters use the first line only). Without a name the href alone.
	 */
	public static String qualify(String href, String name) {
		if (name == null || name.length() == 0)
			return href;
		return href + "\n" + name;
	}
}
