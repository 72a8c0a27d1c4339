package com.hg.swing.xml.tree;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Tree node of an element (XmlElementObject) or an attribute (XmlAttributeObject). The children
 * of an element (its attributes, child elements and, when not blank, its text as an XmlLeafNode)
 * are read from the element when first asked for, and again after reload().
 */
public class XmlTreeNode extends DefaultMutableTreeNode {

	private boolean loaded = false;

	public XmlTreeNode(Object userObject) {
		super(userObject);
	}

	public boolean isLeaf() {
		return !(getUserObject() instanceof XmlElementObject);
	}

	public int getChildCount() {
		load();
		return super.getChildCount();
	}

	public TreeNode getChildAt(int index) {
		load();
		return super.getChildAt(index);
	}

	/**
	 * Drops the children, so they are read again from the element.
	 */
	public void reload() {
		removeAllChildren();
		loaded = false;
	}

	private void load() {
		if (loaded || isLeaf())
			return;
		loaded = true;
		XmlElementObject owner = (XmlElementObject) getUserObject();
		Element element = owner.element;
		for (Iterator it = element.attributeIterator(); it.hasNext();) {
			add(new XmlTreeNode(new XmlAttributeObject((Attribute) it.next())));
		}
		for (Iterator it = element.elementIterator(); it.hasNext();) {
			add(new XmlTreeNode(new XmlElementObject((Element) it.next())));
		}
		if (element.getTextTrim().length() > 0) {
			add(new XmlLeafNode(owner, element.getTextTrim()));
		}
	}
}
