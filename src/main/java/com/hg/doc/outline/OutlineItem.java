/*
 * Base of outline entries: the title is the tree label, and a leaf flag is set by subclasses;
 * getChildren supplies the child nodes.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

/**
 * 目录树的节点。
 */
public abstract class OutlineItem
{
	// 标题
	public String title = "";
	// 是否叶节点
	protected boolean leaf = false;

	/**
	 * 取得子节点，元素是OutlineTreeNode。
	 * 
	 * @return 子节点
	 */
	public abstract ArrayList getChildren();

	public boolean isLeaf()
	{
		return leaf;
	}

	public String toString()
	{
		return title;
	}
}
