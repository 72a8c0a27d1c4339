package com.hg.doc.tree;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 包含固定子元素列表的节点。
 */
public class ListNode extends DocTreeNode
{
    //子元素
	private ArrayList children;
	
	/**
	 * 构造函数。
	 * 
	 * @param aLabel 标签
	 * @param aChildren 子元素的列表
	 */
	public ListNode(String aLabel, ArrayList aChildren)
	{
		super(aLabel);
		children = aChildren;
	}
	
	/**
	 * 取得子元素。
	 * 
	 * @return 子元素
	 * @throws HgException 异常
	 */
	public ArrayList getChildren() throws HgException
	{
		// Returns the list it was given, not a copy. Callers may fill that list after building the
		// node, and the node shows the additions.
		return children;
	}
}
