package com.hg.doc;

/**
 * Link values of the parts of an element.
 */
public class IdUtil {

	/**
	 * The link of a part of the element named name. A link value is read as "href[\ntarget
	 * [\nmethod]]" by the exporters, so the part's href is kept as it is and the name adds nothing.
	 */
	public static String qualify(String href, String name) {
		return href;
	}
}
