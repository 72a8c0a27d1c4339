package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.swing.ErrorReporter;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

/**
 * 文档数据树的模型。
 */
public class DocTreeModel extends DefaultTreeModel
{
	/**
	 * 构造函数。
	 * 
	 * @param aDoc 文档扫描器
	 */
	public DocTreeModel(DocBuilder aDoc)
	{
		// The root's children are loaded at construction. A load failure is reported, and the model
		// is left with an empty or partial root.
		super(new LazyTreeNode(new RootNode(aDoc)));
		LazyTreeNode root = (LazyTreeNode)getRoot();
		try
		{
			root.loadChildren();
		}
		catch (HgException e)
		{
			ErrorReporter.report(e);
		}
	}
}
