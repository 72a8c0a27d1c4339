/*
 * Tree node for a document component, whose children describe it in up to four groups. The groups
 * are its inspector attributes, the fields of its result rows for data-bearing types, its nested
 * objects, and one entry per row for grid panels. Fields are found by running the component's own
 * query on a new connection; the connection is then closed and the document's row limit reapplied.
 * Each group is a ListNode of LazyTreeNode wrappers, so deeper levels are built only when
 * expanded.
 */
package com.hg.doc.tree;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.doc.CrossTableView;
import com.hg.doc.PageSetView;
import com.hg.doc.DocBuilder;
import com.hg.doc.DocContext;
import com.hg.doc.DocContext2;
import com.hg.doc.ComponentBase;
import com.hg.doc.Features;
import com.hg.doc.FrameView;
import com.hg.doc.GroupElement;
import com.hg.doc.Iterators;
import com.hg.doc.TableBlock;
import com.hg.doc.GridPanel;
import com.hg.doc.XDataPanel;
import com.hg.sql.DbConnection;
import com.hg.swing.ErrorReporter;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * 对文档组件的节点包装。
 */
public class ObjectNode extends DocTreeNode
{
	// 文档组件
	public ComponentBase component;

	/**
	 * 构造函数。
	 * 
	 * @param aDoc
	 *            文档扫描器
	 * @param aComponent
	 *            组件
	 */
	public ObjectNode(DocBuilder aDoc, ComponentBase aComponent)
	{
		super(aDoc, aComponent.getName());
		component = aComponent;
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

		ArrayList attributes = new ArrayList();
		// The attribute group is added before it is filled, and later adds to the shared list
		// still show; it appears even when empty.
		items.add(new LazyTreeNode(new ListNode(Messages
				.getText("doc.Attribute"), attributes)));
		ArrayList attrs = doc.inspector.getFieldDescriptions(component);
		for (int i = 0; i < attrs.size(); i++)
		{
			String[] attr = (String[]) attrs.get(i);
			// attr[0] is the attribute key placed in the expression, and attr[1] the text shown.
			attributes.add(new LazyTreeNode(new ValueNode(
					attr[1],
					Features.buildAttrExpr(doc,
							component.getName(), attr[0], true))));
		}

		// Only these six component types are queried for fields.
		if (component instanceof com.hg.doc.TableBlock
				|| component instanceof com.hg.doc.PageSetView
				|| component instanceof com.hg.doc.GroupElement
				|| component instanceof com.hg.doc.CrossTableView
				|| component instanceof com.hg.doc.GridPanel
				|| component instanceof com.hg.doc.FrameView)
		{
			ArrayList fields = new ArrayList();
			try
			{
				RowSet rset = null;
				DbConnection con = Iterators
						.openConnection(component.getDocumentData());
				XDataPanel.updateDocument(doc.dataPanel, con);
				DocContext2.setDepth(1);
				try
				{
					if (component instanceof TableBlock)
					{
						rset = ((TableBlock) component).query(con);
					}
					else if (component instanceof PageSetView)
					{
						rset = ((PageSetView) component).query(con);
					}
					else if (component instanceof GroupElement)
					{
						rset = ((GroupElement) component).query(con);
					}
					else if (component instanceof CrossTableView)
					{
						rset = ((CrossTableView) component).fetchRowSet(con);
					}
					else if (component instanceof FrameView)
					{
						rset = ((FrameView) component).queryRows(con);
					}
					else if (component instanceof GridPanel)
					{
						rset = ((GridPanel) component).queryRows(con);
					}
					if (rset != null)
					{
						// A result with rows and a single column named "$XPATH" means XML data.
						// Its first cell holds an XPath, and the columns come from the data panel
						// instead.
						if (rset.size() > 0 && rset.fieldSize() == 1
								&& rset.fieldAt(0).name.equals("$XPATH"))
						{
							String xpath = (String) rset.getCellValue(0, 0);
							ArrayList list = doc.dataPanel
									.getXPathColumns(xpath);
							for (int i = 0; i < list.size(); i++)
							{
								Field field = (Field) list.get(i);
								// "__xpath__@" names lose 10 characters and others lose 9, e.g.
								// "__xpath__@id" shows as "id" and "__xpath__name" as "name". The
								// full name stays as the raw expression.
								if (field.name.startsWith("__xpath__@"))
								{
									fields.add(new LazyTreeNode(
											new AggregateNode(doc,
													field.name.substring(10),
													component.getName(),
													field.name, true)));
								}
								else
								{
									fields.add(new LazyTreeNode(
											new AggregateNode(doc,
													field.name.substring(9),
													component.getName(),
													field.name, true)));
								}
							}
						}
						else
						{
							for (int i = 0; i < rset.fieldSize(); i++)
							{
								Field field = rset.fieldAt(i);
								fields.add(new LazyTreeNode(new AggregateNode(
										doc, field.name, component.getName(),
										field.name)));
							}
						}
					}
				} 
				finally 
				{
					// Runs whether or not the query throws; a failure to close is ignored.
					try {con.close();} catch (Exception e) {}
					doc.applyRowLimit();
				}
				// The field group appears only when at least one field was found. Any exception is
				// reported, and the later groups are still built.
				if (fields.size() > 0)
				{
					items.add(new LazyTreeNode(new ListNode(Messages
							.getText("doc.Field"), fields)));
				}
			} 
			catch (Exception e)
			{
				ErrorReporter.report(e);
			}
		}

		// Grid panels skip this group. It is added when floats plus embedded is non-zero, and its
		// entries come from floats and from component items inside paragraphs.
		if (!(component instanceof GridPanel)
				&& component.floats.size() + component.embedded.size() > 0)
		{
			ArrayList children = new ArrayList();
			items.add(new LazyTreeNode(new ListNode(Messages
					.getText("doc.ChildObject"), children)));
			for (int i = 0; i < component.floats.size(); i++)
			{
				ComponentBase cp = (ComponentBase) component.floats.get(i);
				children.add(new LazyTreeNode(new ObjectNode(doc, cp)));
			}
			for (int i = 0; i < component.paragraphs.size(); i++)
			{
				DocContext h = (DocContext) component.paragraphs.get(i);
				for (int j = 0; j < h.items.size(); j++)
				{
					Object obj = h.items.get(j);
					if (obj instanceof ComponentBase)
					{
						ComponentBase cp = (ComponentBase) obj;
						children.add(new LazyTreeNode(new ObjectNode(doc, cp)));
					}
				}
			}
		}

		if (component instanceof GridPanel)
		{
			GridPanel table = (GridPanel) component;

			ArrayList rows = new ArrayList();

			items
					.add(new LazyTreeNode(new ListNode(Messages
							.getText("doc.Row"), rows)));
			// One row entry per row height, each given that row's cells, so cells must have at
			// least as many rows.
			for (int i = 0; i < table.rowHeights.length; i++)
			{
				rows.add(new LazyTreeNode(new RowsItem(doc, i, table.cells[i])));
			}
			return items;
		}

		return items;
	}
}
