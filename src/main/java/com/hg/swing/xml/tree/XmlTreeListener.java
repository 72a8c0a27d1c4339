package com.hg.swing.xml.tree;

/**
 * Receives the text typed into a node of an editable XmlTree; the node is the tree's selection.
 */
public interface XmlTreeListener {

	void setNodeText(XmlTree tree, String text);
}
