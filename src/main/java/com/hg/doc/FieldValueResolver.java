/*
 * Resolves a field's format string against the field's document: a braced expression is evaluated,
 * otherwise the upper-cased text is split on dots and its first part picks a parameter, attribute,
 * row set, list query, heading page or, by default, a named element.
 */
package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

/**
 * A helper class to get value from a field.
 *
 */
public class FieldValueResolver {
	
	public Object resolveField(DbConnection conn, TextRun2 field, String format)
		throws HgException {
		Document2 doc = field.context;
		if (doc == null) {
			return "";
		}
		if (format.startsWith("{") && format.endsWith("}")) {
			return Iterators.evaluate(conn, format.substring(1,
				format.length() - 1));
		}
		char sep = '.';
		String ucFormat = format.toUpperCase();
		// split into up to four parts
		String[] items = ucFormat.split("\\" + sep);
		// Missing parts stay "" and parts past the fourth are dropped: "A.TITLE" gives {"A",
		// "TITLE", "", ""}.
		String[] itemAr = new String[] {"", "", "", ""};
		itemAr[0] = items[0];
		if (items.length > 1) {
			itemAr[1] = items[1];
		}
		if (items.length > 2) {
			itemAr[2] = items[2];
		}
		if (items.length > 3) {
			itemAr[3] = items[3];
		}
		if (ucFormat.startsWith("P" + sep)) {
			return NumberUtil.format(MapUtil.getObject(doc.paramMap, MapUtil.findKeyIgnoreCase(doc.paramMap, itemAr[1]
				.toLowerCase()), itemAr[2]));
		}
		else if (ucFormat.startsWith("A" + sep)) {
			// attribute of the named element, "text" by default
			Element3 e = doc.findByName(itemAr[1].toLowerCase());
			// Without a third part the "text" attribute is read; the fourth part is the default
			// value, and it is also returned when no element has that name.
			return e == null ? itemAr[3] : e.getAttribute(
				itemAr[2].equals("") ? "text" : itemAr[2]
					.toLowerCase(), itemAr[3]);
		}
		else if (ucFormat.startsWith("S" + sep)) {
			return doc.queryRowSet(conn, itemAr[1].toLowerCase(), "", "", "",
				itemAr[2].equals("TRUE"));
		}
		else if (ucFormat.startsWith("M" + sep)) {
			return ListTextLookup.resolveQuery(conn, doc.getAttribute(itemAr[1]
				.toLowerCase(), itemAr[2]));
		}
		else if (ucFormat.startsWith("HP" + sep)) {
			// get page number for heading
			// first try to retrieve stored page number from map
			if (doc.getAttribute("headingPage").length() > 0) {
				String pairs = doc.getAttribute("headingPage");
				String[] entries = pairs.split(";");
				// Keys are matched against the upper-cased name and have length ucFormat.length()
				// - 2: for "HP.INTRO" the entry "INTRO=4" yields "4". A stored map without the
				// entry gives "" and no heading search is made.
				String key = ucFormat.substring(3) + "=";
				for (int i = 0; i < entries.length; i++) {
					if (entries[i].startsWith(key)) {
						return entries[i].substring(ucFormat.length() - 2);
					}
				}
				// not in map
				return "";
			}
			OutlineNode2 node = doc.findHeading(ucFormat.substring(3));
			return node != null ? String.valueOf(node.pageIndex + 1) : "";
		}
		else {
			Element3 e = doc.findByName(itemAr[0].toLowerCase());
			return e == null ? "" : e.evaluate(conn, itemAr[1]);
		}
	}

}
