/*
 * Tree node over a DocTreeNode; a non-leaf fetches its children on the first getChildCount, and
 * loadChildren, callable directly, replaces them.
 */
package com.hg.doc.tree;

import com.hg.swing.ErrorReporter;
import com.hg.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 按需加载子节点的树节点，用户对象是DocTreeNode。
 */
public class LazyTreeNode extends DefaultMutableTreeNode
{
	// 是否已经加载了子节点
	private boolean loaded = false;

	/**
	 * 构造函数。
	 * 
	 * @param anItem 文档树的节点
	 */
	public LazyTreeNode(DocTreeNode anItem)
	{
		super(anItem);
	}

	public boolean isLeaf()
	{
		return ((DocTreeNode) getUserObject()).isLeaf();
	}

	public int getChildCount()
	{
		if (!loaded && !isLeaf())
		{
			try
			{
				loadChildren();
			}
			catch (HgException e)
			{
				// getChildCount cannot throw HgException, so the error is reported; the node stays
				// marked loaded with no children and is not retried.
				ErrorReporter.report(e);
			}
		}
		return super.getChildCount();
	}

	/**
	 * 加载子节点。
	 * 
	 * @throws HgException 异常
	 */
	public void loadChildren() throws HgException
	{
		// Set first, since removeAllChildren and add both call getChildCount, which would
		// otherwise start loading again.
		loaded = true;
		removeAllChildren();
		ArrayList items = ((DocTreeNode) getUserObject()).getChildren();
		for (int i = 0; i < items.size(); i++)
		{
			add((MutableTreeNode) items.get(i));
		}
	}
}
