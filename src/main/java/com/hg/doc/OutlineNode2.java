package com.hg.doc;

import java.util.ArrayList;

/**
 * A heading in the document outline: the heading paragraph, where it was laid out and the headings
 * below it.
 */
public class OutlineNode2 {
	public Paragraph2 element;
	public int level;
	// zero-based page index and position of the heading on that page
	public int pageIndex;
	public int left;
	public int top;
	public ArrayList children = new ArrayList();

	public OutlineNode2(Paragraph2 element, int level) {
		this.element = element;
		this.level = level;
	}

	public String getTitle() {
		return element.toString();
	}
}
