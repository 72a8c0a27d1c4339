package com.hg.swing.xml.tree;

import org.dom4j.Attribute;

/**
 * User object of a tree node that shows an attribute, as "@name=value".
 */
public class XmlAttributeObject {

	public Attribute attribute;

	public XmlAttributeObject(Attribute attribute) {
		this.attribute = attribute;
	}

	public String toString() {
		return "@" + attribute.getName() + "=" + attribute.getValue();
	}
}
