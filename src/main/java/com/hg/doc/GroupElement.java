/*
 * Wraps a GroupSet as a designer component. query reads all rows through the set cast to
 * DataSetComponent, and createCopy builds the copy from a clone of the set. applyDefaults shows
 * the new element in page view 1.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

/**
 * 数据成组元件
 * 
 */
public class GroupElement extends ComponentBase
{
	public GroupElement(DocBuilder builder, GroupSet gs)
	{
		super(builder, gs);
	}
	
	public RowSet query(DbConnection dbc) throws HgException
	{
		return ((DataSetComponent)element).queryAll(dbc);
	}

	/**
	 * 构造数据成组元件
	 * @param docBuilder DocBuilder 文档设计器
	 * @param doc Document2 隶属文档
	 */
	public GroupElement(DocBuilder docBuilder, Document2 doc)
	{
		this(docBuilder, new GroupSet(doc));
	}
	
	protected ComponentBase createCopy()
	{
		GroupElement ce = new GroupElement(app, (GroupSet)element.clone());
		return ce;
	}
	
	protected String getImageName()
	{
		return "group";
	}
	
	protected void applyDefaults()
	{
		app.getPageView(1).show(this);
	}
}
