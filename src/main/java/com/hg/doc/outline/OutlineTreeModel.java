/*
 * Tree model whose root is an OutlineTreeNode over an OutlineGroup made from the document title
 * and its top entries.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * 目录树的模型，根节点是以文档标题为标题的分组。
 */
public class OutlineTreeModel extends DefaultTreeModel
{
	/**
	 * @param aTitle 文档标题
	 * @param aChildren 目录节点（OutlineNode）
	 */
	public OutlineTreeModel(String aTitle, ArrayList aChildren)
	{
		super(new OutlineTreeNode(new OutlineGroup(aTitle, aChildren)));
	}
}
