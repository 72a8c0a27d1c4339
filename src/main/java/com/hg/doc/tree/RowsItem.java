package com.hg.doc.tree;

import com.hg.doc.ComponentBase;
import com.hg.doc.DataCell;
import com.hg.doc.DocBuilder;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 表格中一行的节点，子节点是该行的单元格。
 */
public class RowsItem extends DocTreeNode
{
	// 行的单元格
	private DataCell[] cells;

	/**
	 * 构造函数。
	 * 
	 * @param aDoc 文档扫描器
	 * @param aRow 行号，从0开始
	 * @param aCells 行的单元格
	 */
	public RowsItem(DocBuilder aDoc, int aRow, DataCell[] aCells)
	{
		super(aDoc, String.valueOf(aRow + 1));
		cells = aCells;
	}

	public ArrayList getChildren() throws HgException
	{
		ArrayList items = new ArrayList();
		for (int i = 0; i < cells.length; i++)
		{
			// Slots covered by a merged cell are null.
			if (cells[i] != null)
			{
				items.add(new LazyTreeNode(new ObjectNode(doc, ComponentBase.forElement(doc, cells[i]))));
			}
		}
		return items;
	}
}
