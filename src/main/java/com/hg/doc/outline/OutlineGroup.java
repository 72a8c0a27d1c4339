/*
 * Group node at the top of an outline tree: it holds a list of document outline nodes and shows
 * each one as an OutlineDocNode inside a tree node.
 */
package com.hg.doc.outline;

import com.hg.doc.OutlineNode;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * 目录的分组节点。
 */
public class OutlineGroup extends OutlineItem
{
	//子节点
    public ArrayList children;
    
    /**
     * 构造函数。
     * 
     * @param aTitle 分组标题
     * @param aChildren 子节点
     */
    public OutlineGroup(String aTitle, ArrayList aChildren)
    {
        // An empty title falls back to the localized "doc.Outline" text; aTitle must not be null,
        // since its length is read.
        title = (aTitle.length() > 0) ? aTitle : Messages.getText(
        		"doc.Outline");
        children = aChildren;
    }

    /**
     * 取得子节点。
     * 
     * @return 子节点
     */
    public ArrayList getChildren()
    {
        ArrayList items = new ArrayList();
        for (int i = 0; i < children.size(); i++)
        {
        	// Each element of children is cast to OutlineNode, so the list must hold only those.
        	OutlineTreeNode item = new OutlineTreeNode(
        			new OutlineDocNode((OutlineNode)children.get(i)));
            items.add(item);
        }
        return items;
    }

}
