package com.hg.doc;

import com.hg.util.HgLogger;
import com.hg.util.XmlUtil;

/**
 * Finds the group a group element (GroupRef) draws.
 */
public class GroupLookup {

	/**
	 * The group given by text: XML of a cell (the group is then built in a document of its own),
	 * or else the name of a cell of the document. Null when there is none.
	 */
	public static Cell2 find(Document2 context, String text) {
		Element3 found = null;
		try {
			if (text.startsWith("<"))
				found = AttributeUtil.fromXml(new Document2(), XmlUtil.parseText(text).getRootElement());
			else if (text.length() > 0)
				found = context.findByName(text);
		} catch (Exception e) {
			HgLogger.error(e);
		}
		return found instanceof Cell2 ? (Cell2) found : null;
	}
}
