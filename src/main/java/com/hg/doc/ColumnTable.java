/*
 * Holds one column of a column layout as a bounded item with a name, attributes and child columns,
 * and renders the children's names and widths as a text table.
 */
package com.hg.doc;

import com.hg.swing.BoundedItem;
import com.hg.util.RowSetUtil;

import java.awt.Shape;
import java.util.List;
import java.util.Map;

public class ColumnTable
extends BoundedItem {
	
	/** the column name. */
	public String name;
	/** the column attributes. */
	public Map attributes;
	/** the child columns. */
	public List children;
	/** the parent element. */
	public InputElement parent;

	public ColumnTable(String name, Shape shape, int pos) {
		super(name, shape, pos);
	}
	
	/**
	 * Builds a header row plus one row per child, with the name from the child's value and the
	 * width from its shape bounds; every child must be a ColumnTable, and no children gives an
	 * empty string.
	 */
	public String describeColumns() {
		String res = "";
		if(children != null) {
			String[][] rows = new String[children.size() + 1][2];
			rows[0][0] = "name";
			rows[0][1] = "width";
			for(int i = 0; i < children.size(); ++i) {
				ColumnTable child = (ColumnTable)children.get(i);
				rows[i + 1][0] = child.value;
				rows[i + 1][1] = String.valueOf(child.shape.getBounds().width);
			}
			res = RowSetUtil.toText(rows);
		}
		return res;
	}

}
