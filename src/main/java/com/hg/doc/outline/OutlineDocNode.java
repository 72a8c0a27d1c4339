/*
 * Wraps one document outline node as a tree item, titled by its item's trimmed text and marked a
 * leaf when it has no children.
 */
package com.hg.doc.outline;

import com.hg.doc.OutlineNode;

import java.util.ArrayList;

/**
 * 对文档的目录节点进行包装。
 */
public class OutlineDocNode extends OutlineItem
{
	//目录节点
	public OutlineNode document;
	
	/**
	 * 构造函数。
	 * 
	 * @param aDocument 目录节点
	 */
	public OutlineDocNode(OutlineNode aDocument)
	{
		document = aDocument;
		title = aDocument.item.toString().trim();
		leaf = (document.children.size() == 0);
	}
	
	/**
	 * 取得子元素。
	 * 
	 * @return 子元素
	 */
    public ArrayList getChildren()
    {
        ArrayList items = new ArrayList();
        for (int i = 0; i < document.children.size(); i++)
        {
        	// Each call wraps every child in new objects, so repeated expansions never reuse
        	// earlier wrappers.
        	OutlineTreeNode item = new OutlineTreeNode(
        			new OutlineDocNode((OutlineNode)
        					document.children.get(i)));
            items.add(item);
        }
        return items;
    }

}
