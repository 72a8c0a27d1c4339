/*
 * JTree whose model is a DocTreeModel of the given DocBuilder.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;

import javax.swing.JTree;

/**
 * 文档数据树。
 */
public class DocumentTree extends JTree
{
	public DocumentTree(DocBuilder aDoc)
	{
		super(new DocTreeModel(aDoc));
	}
}
