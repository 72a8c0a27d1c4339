/*
 * Tree node listing document meta fields: one value node for each entry of DocTags.names, labeled
 * through DocTags.labels, followed by a thumbnail entry.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.DocTags;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * 对环境变量样式的节点包装。
 */
public class MetaNode extends DocTreeNode
{

	/**
	 * 构造函数。
	 * 
	 * @param aDoc 文档扫描器
	 */
	public MetaNode(DocBuilder aDoc)
	{
		super(aDoc, Messages.getText("doc.Meta"));
	}
	
	/**
	 * 取得子元素。
	 * 
	 * @return 子元素
	 * @throws HgException 异常
	 */
	public ArrayList getChildren() throws HgException
	{
		ArrayList items;
		items = new ArrayList();
		for (int i = 0; i < DocTags.names.length; i++)
		{
			// labels is indexed alongside names, so it must be at least as long; a name "x" yields
			// the expression "{%$m.x%}".
			items.add(new LazyTreeNode(new ValueNode(Messages.getText("doc.m." + DocTags.labels[i]), "{%$m." + DocTags.names[i] + "%}")));
		}
		items.add(new LazyTreeNode(new ValueNode(Messages.getText("doc.Thumb"), "{%$m.thumb%}")));
		
		return items;
	}
}
