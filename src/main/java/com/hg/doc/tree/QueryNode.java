/*
 * Tree node for a data query, listing its result fields (only when it is a query) and then its
 * inspector attributes. Fields come from running the query through a temporary FrameView on a
 * connection opened for the query's context. Attributes come from a ComponentBase built around the
 * query.
 */
package com.hg.doc.tree;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.doc.ComponentBase;
import com.hg.doc.DocBuilder;
import com.hg.doc.DocContext2;
import com.hg.doc.Features;
import com.hg.doc.FrameView;
import com.hg.doc.Iterators;
import com.hg.doc.DataCell;
import com.hg.sql.DbConnection;
import com.hg.swing.ErrorReporter;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * 对查询的节点包装。
 */
public class QueryNode extends DocTreeNode
{
	// 查询
	public DataCell query;

	/**
	 * 构造函数。
	 * 
	 * @param aDoc
	 *            文档扫描器
	 * @param aQuery
	 *            查询
	 */
	public QueryNode(DocBuilder aDoc, DataCell aQuery)
	{
		super(aDoc, aQuery.name);
		query = aQuery;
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
		ArrayList items;
		items = new ArrayList();

		ArrayList fields = new ArrayList();
		// Other kinds skip the field group. For queries the group is added first and filled
		// afterwards, so it shows even when the query fails.
		if (query.isQuery())
		{
			try
			{
				items.add(new LazyTreeNode(new ListNode(Messages
						.getText("doc.Field"), fields)));
				RowSet rset = null;
				DbConnection con = Iterators
						.openConnection(query.context);
				DocContext2.setDepth(1);
				// Query errors are passed on to be reported. The connection is closed and the row limit
				// restored in every case.
				try
				{
					FrameView tb = new FrameView(this.doc, query);
					rset = tb.queryRows(con);
				}
				finally 
				{
					try {con.close();} catch (Exception e) {}
					doc.applyRowLimit();
				}

				// Here XML column names start with "/" and "/@" marks attributes, so "/@id" shows
				// as "id" and "/name" as "name".
				if (rset.size() > 0 && rset.fieldSize() == 1
						&& rset.fieldAt(0).name.equals("$XPATH"))
				{
					String xpath = (String) rset.getCellValue(0, 0);
					ArrayList list = doc.dataPanel.getXPathColumns(xpath);
					for (int i = 0; i < list.size(); i++)
					{
						Field field = (Field) list.get(i);
						if (field.name.startsWith("/@"))
						{
							fields.add(new LazyTreeNode(new AggregateNode(doc,
									field.name.substring(2), query.name,
									field.name)));
						}
						else
						{

							fields.add(new LazyTreeNode(new AggregateNode(doc,
									field.name.substring(1), query.name,
									field.name)));
						}
					}
				}
				else
				{
					for (int i = 0; i < rset.fieldSize(); i++)
					{
						Field field = rset.fieldAt(i);
						// The field name serves as both label and expression; it is not raw, so
						// AggregateNode uses it as given.
						fields.add(new LazyTreeNode(new AggregateNode(doc,
								field.name, query.name, field.name)));
					}
				}
			} catch (Exception e)
			{
				// Any failure, including one in the query, is reported, and the attribute group is
				// still built.
				ErrorReporter.report(e);
			}
		}

		ArrayList attributes = new ArrayList();
		ArrayList attrs = doc.inspector.getFieldDescriptions(new ComponentBase(doc,
				query));
		for (int i = 0; i < attrs.size(); i++)
		{
			String[] attr = (String[]) attrs.get(i);
			attributes.add(new LazyTreeNode(new ValueNode(
					attr[1],
					Features
							.buildAttrExpr(doc, query.name, attr[0], true))));
		}
		// The attribute group follows the field group when both exist.
		items.add(new LazyTreeNode(new ListNode(Messages
				.getText("doc.Attribute"), attributes)));

		return items;
	}
}
