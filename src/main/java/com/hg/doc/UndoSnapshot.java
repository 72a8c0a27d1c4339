package com.hg.doc;

import com.hg.util.HgException;

/**
 * One state of the page's document in an UndoHistory, kept as xml.
 */
public class UndoSnapshot
{
	private UndoHistory history;
	String xml;

	public UndoSnapshot(UndoHistory history) {
		this.history = history;
		xml = AttributeUtil.toXml(history.host.collectDocument());
	}

	/**
	 * Loads the recorded state into the page; the document keeps its current path.
	 */
	public void restore() throws HgException {
		Document2 doc = AttributeUtil.parseDocument(xml);
		doc.path = history.host.collectDocument().path;
		history.host.loadDocument(doc);
	}

	public void dispose() {
		xml = null;
	}
}
