/*
 * Tree node over an OutlineItem: leaf state comes from the item, and the item's children are added
 * on the first getChildCount.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 按需加载子节点的目录树节点，用户对象是OutlineItem。
 */
public class OutlineTreeNode extends DefaultMutableTreeNode
{
	// 是否已经加载了子节点
	private boolean loaded = false;

	public OutlineTreeNode(OutlineItem anItem)
	{
		super(anItem);
	}

	public boolean isLeaf()
	{
		return ((OutlineItem) getUserObject()).isLeaf();
	}

	public int getChildCount()
	{
		if (!loaded)
		{
			// Set before adding, because add itself calls getChildCount and would otherwise load
			// again without end.
			loaded = true;
			ArrayList items = ((OutlineItem) getUserObject()).getChildren();
			for (int i = 0; i < items.size(); i++)
			{
				add((MutableTreeNode) items.get(i));
			}
		}
		return super.getChildCount();
	}
}
