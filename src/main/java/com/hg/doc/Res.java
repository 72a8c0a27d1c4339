package com.hg.doc;

import java.io.InputStream;

/**
 * Anchor of the resources that ship with com.hg.doc (conf/..., docx/...).
 */
public class Res {

	/**
	 * The resource at the path relative to this package, or null when it is not there.
	 */
	public static InputStream getResStream(String name) {
		return Res.class.getResourceAsStream(name);
	}

	public static Class getResClass() {
		return Res.class;
	}
}
