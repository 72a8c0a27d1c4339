/*
 * Top of the document data tree, built fresh from the active document on each getChildren call:
 * parameters, row sets, then metadata, constants and foreground nodes, each in a LazyTreeNode.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.ExtAttribute;
import com.hg.doc.RowSetDef;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * 文档数据树的根节点：参数、行集、元数据、常量和前景组件。
 */
public class RootNode extends DocTreeNode
{
	/**
	 * 构造函数。
	 * 
	 * @param aDoc 文档扫描器
	 */
	public RootNode(DocBuilder aDoc)
	{
		super(aDoc, Messages.getText("doc.ParamAndData"));
	}

	public ArrayList getChildren() throws HgException
	{
		ArrayList items = new ArrayList();
		ArrayList params = new ArrayList();
		List list = doc.getActiveDoc().params;
		for (int i = 0; i < list.size(); i++)
		{
			// Each parameter gets its own lazy node, and the whole list goes under one ListNode.
			params.add(new LazyTreeNode(new VariableNode(doc, (ExtAttribute) list.get(i))));
		}
		items.add(new LazyTreeNode(new ListNode(Messages.getText("doc.Param"), params)));
		ArrayList rowSets = new ArrayList();
		// Copying into a TreeMap lists the row sets in ascending key order, whatever order the
		// source map keeps.
		for (Iterator it = new TreeMap(doc.getActiveDoc().rowSets).values().iterator(); it.hasNext();)
		{
			rowSets.add(new LazyTreeNode(new CaseNode((RowSetDef) it.next())));
		}
		items.add(new LazyTreeNode(new ListNode(Messages.getText("doc.DSRowSet"), rowSets)));
		items.add(new LazyTreeNode(new MetaNode(doc)));
		items.add(new LazyTreeNode(new ConstantsNode()));
		items.add(new LazyTreeNode(new ForeNode(doc)));
		return items;
	}
}
