/*
 * Tree node for the current page's front-page component. Its children are exactly those an
 * ObjectNode for that component gives, built anew on each call.
 */
package com.hg.doc.tree;

import com.hg.doc.ComponentBase;
import com.hg.doc.DocBuilder;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * 对文档组件的节点包装。
 */
public class ForeNode extends DocTreeNode
{

	/**
	 * 构造函数。
	 * 
	 * @param aDoc 文件扫描器
	 */
	public ForeNode(DocBuilder aDoc)
	{
		super(aDoc, Messages.getText("doc.Fore"));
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
		// The current page is read when the node is expanded, not when it is constructed.
		ComponentBase component = doc.getCurrentPage().frontPage;
		items = new ObjectNode(doc, component).getChildren();
		return items;
	}
}
