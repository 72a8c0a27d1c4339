package com.hg.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.hg.util.HgException;
import com.hg.util.MapUtil;

/**
 * Options of conversions and exports, and copying elements into another document.
 */
public class ConvertOptions {
	/** the licence grant of this installation; exports name it, "" when none */
	public static String grant = "";
	/** attributes a layout template does not pass on to the element it styles */
	public static final String[] ignoredKeys = {"name", "left", "top", "width", "height", "row", "col", "rowSpan", "colSpan", "content"};

	/**
	 * Logging in asks for a key while no licence is granted.
	 */
	public static boolean needsKey() {
		return grant.length() == 0;
	}

	/**
	 * Whether an import only reads the beginning of its source (option "_demo"): the first
	 * paragraphs, slide or page.
	 */
	public static boolean isLimited(Map options) {
		return options != null && MapUtil.getBoolean(options, "_demo", false);
	}

	/**
	 * The name of the form field that carries the current document.
	 */
	public static String current() {
		return "_xdoc";
	}

	/**
	 * A copy of the element and its content, built in doc.
	 */
	public static Element3 convert(Document2 doc, Element3 e) {
		try {
			return Element3.copyTree(doc, e);
		} catch (HgException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The tables of the document in content order, nested ones after their holder.
	 */
	public static List getTables(Document2 doc) {
		List tables = new ArrayList();
		for (int i = 0; i < doc.paragraphs.size(); i++)
			collect((Element3) doc.paragraphs.get(i), tables);
		for (int i = 0; i < doc.elements.size(); i++)
			collect((Element3) doc.elements.get(i), tables);
		return tables;
	}

	private static void collect(Element3 e, List tables) {
		if (e instanceof TableElement)
			tables.add(e);
		for (int i = 0; i < e.children.size(); i++)
			collect((Element3) e.children.get(i), tables);
	}
}
