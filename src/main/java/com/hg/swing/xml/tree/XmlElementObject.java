package com.hg.swing.xml.tree;

import org.dom4j.Element;

/**
 * User object of a tree node that shows an element.
 */
public class XmlElementObject {

	public Element element;

	public XmlElementObject(Element element) {
		this.element = element;
	}

	public String toString() {
		return element.getName();
	}
}
