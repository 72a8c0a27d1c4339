package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 文档树的节点。
 */
public class DocTreeNode
{
	// 文档扫描器
	protected DocBuilder doc;
	// 标签
	public String label = "";
	// 是否叶节点
	protected boolean leaf = false;
	protected com.hg.swing.TreeComponent treeComponent;

	/**
	 * 构造函数。
	 */
	public DocTreeNode()
	{
	}

	/**
	 * 构造函数。
	 * 
	 * @param aLabel
	 *            节点标签
	 */
	public DocTreeNode(String aLabel)
	{
		label = aLabel;
	}

	/**
	 * 构造函数。
	 * 
	 * @param aDoc
	 *            文档扫描器
	 * @param aLabel
	 *            节点标签
	 */
	public DocTreeNode(DocBuilder aDoc, String aLabel)
	{
		doc = aDoc;
		label = aLabel;
	}

	/**
	 * 取得显示的字符串。
	 * 
	 * @return 显示的字符串
	 */
	public String toString()
	{
		return label;
	}

	/**
	 * 取得子元素。
	 * 
	 * @return 子元素
	 * @throws HgException
	 *             异常
	 */
	public ArrayList getChildren() throws HgException
	{
		// Default is no children. Subclasses override this to build them on demand.
		return new ArrayList();
	}

	/**
	 * 节点是否叶节点。
	 * 
	 * @return 是否叶节点
	 */
	public boolean isLeaf()
	{
		// False unless a subclass sets it. A false value lets the node be expanded even when
		// getChildren() returns nothing.
		return leaf;
	}

	/**
	 * 取得节点的值。
	 * 
	 * @return 节点的值
	 */
	public String getValue()
	{
		// Null makes the drag handler fall back to toString(), which is the label.
		return null;
	}
}
