/*
 * A view over a PageSetComponent, built from the component or from a Document2 wrapped in a new
 * one; its query returns what the component's queryAll returns for the connection.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

public class PageSetView extends ComponentBase
{
	public PageSetView(DocBuilder app, PageSetComponent element)
	{
		super(app, element);
	}

	public PageSetView(DocBuilder app, Document2 doc)
	{
		this(app, new PageSetComponent(doc));
	}

	public RowSet query(DbConnection con) throws HgException
	{
		return ((PageSetComponent) element).queryAll(con);
	}
}
