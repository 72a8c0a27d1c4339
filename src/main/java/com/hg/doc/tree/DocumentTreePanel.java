/*
 * Puts the document data tree in a scroll pane with dragging on and a TreeTransferHandler given
 * this panel; getDragType and nodeLabel give the drag type and a node's text.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 文档数据树的面板，树中的节点可以拖入编辑框。
 */
public class DocumentTreePanel extends JPanel
{
	public DocumentTree tree;
	// 拖放的类型，-6表示只拖放第一个节点的值
	private int dragType;

	public DocumentTreePanel(DocBuilder aDoc, int aDragType)
	{
		super(new BorderLayout());
		dragType = aDragType;
		tree = new DocumentTree(aDoc);
		tree.setRootVisible(false);
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TreeTransferHandler(this));
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public int getDragType()
	{
		return dragType;
	}

	/**
	 * 取得节点拖放时的值，没有值的节点用标签。
	 */
	public String nodeLabel(DocTreeNode aNode)
	{
		String value = aNode.getValue();
		// A node whose getValue is null gives its label, from toString, instead.
		return value != null ? value : aNode.toString();
	}
}
