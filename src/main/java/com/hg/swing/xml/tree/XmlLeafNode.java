package com.hg.swing.xml.tree;

/**
 * The text of an element, shown below it. Its user object is the element's, so editing or
 * deleting the text node acts on that element.
 */
public class XmlLeafNode extends XmlTreeNode {

	private String text;

	public XmlLeafNode(XmlElementObject owner, String text) {
		super(owner);
		this.text = text;
	}

	public boolean isLeaf() {
		return true;
	}

	public String toString() {
		return text;
	}
}
