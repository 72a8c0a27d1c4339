package com.hg.doc;

import java.awt.Rectangle;
import java.util.HashMap;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

/**
 * A table: its children are the DataCells, placed on a grid whose row heights and column widths
 * are kept as comma-separated lists.
 */
public class TableElement extends Cell2 {
	public String rowHeights;
	public String colWidths;
	public int headerRows;
	// the rows repeated on every page (hfRepeat): "header", "footer" or "header,footer"
	public String options;
	// with dynamic set, the rows come from data: inline rows or an expression such as "${name}"
	public boolean dynamic;
	public String data;
	// the footer rows (totals) at the table's end
	public int statRows;
	public boolean hasTextFrame;
	public boolean freeForm;
	// the table is an input parameter of the document
	public boolean param;
	public int columnCount;
	public int totalWidth;
	public int totalHeight;
	// the data rows while the table is rendered
	private RowSet rowSet;

	public TableElement(Document2 document) {
		super(document);
	}

	public TableElement(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "table";
		rowHeights = "";
		colWidths = "";
		options = "";
		data = "";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		rowHeights = MapUtil.getString(map, "rows", rowHeights);
		colWidths = MapUtil.getString(map, "cols", colWidths);
		headerRows = MapUtil.getInt(map, "header", headerRows);
		options = MapUtil.getString(map, "hfRepeat", options);
		dynamic = MapUtil.getBoolean(map, "dynamic", dynamic);
		data = MapUtil.getString(map, "data", data);
		statRows = MapUtil.getInt(map, "footer", statRows);
		hasTextFrame = MapUtil.getBoolean(map, "textFrame", hasTextFrame);
		freeForm = MapUtil.getBoolean(map, "freeForm", freeForm);
		param = MapUtil.getBoolean(map, "param", param);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("rows", rowHeights);
		map.put("cols", colWidths);
		map.put("header", String.valueOf(headerRows));
		map.put("hfRepeat", options);
		map.put("dynamic", String.valueOf(dynamic));
		map.put("data", data);
		map.put("footer", String.valueOf(statRows));
		map.put("textFrame", String.valueOf(hasTextFrame));
		map.put("freeForm", String.valueOf(freeForm));
		map.put("param", String.valueOf(param));
		return map;
	}

	/**
	 * Makes the grid rows by cols, every row rowHeight and every column colWidth high and wide,
	 * and sizes the table to it.
	 */
	public void setGridBounds(int rows, int cols, int colWidth, int rowHeight) {
		StringBuffer r = new StringBuffer();
		for (int i = 0; i < rows; i++)
			r.append(i > 0 ? "," : "").append(rowHeight);
		StringBuffer c = new StringBuffer();
		for (int i = 0; i < cols; i++)
			c.append(i > 0 ? "," : "").append(colWidth);
		rowHeights = r.toString();
		colWidths = c.toString();
		columnCount = cols;
		width = totalWidth = cols * colWidth;
		height = totalHeight = rows * rowHeight;
		invalidate();
	}

	/**
	 * The rows of the table's data: the data set of the document it names, or inline rows (or an
	 * expression giving them, such as the ${name} of a data parameter). A positive "rowCount"
	 * makes exactly that many rows, as a list's does: extra rows cut, missing ones added empty.
	 */
	public RowSet queryRows(DbConnection conn) throws HgException {
		RowSet rows = context.rowSets.containsKey(data) ? context.queryRowSet(conn, data, "", "", "", true)
				: context.queryRowSet(conn, "", "", "", ListTextLookup.resolveQuery(conn, data), true);
		int count = MapUtil.getInt(attributes, "rowCount", 0);
		if (count <= 0)
			return rows;
		// a copy: the rows of a named data set stay whole for the others
		RowSet result = new RowSet(rows.cloneFields());
		for (int i = 0; i < count; i++) {
			if (i < rows.size())
				result.add(rows.get(i));
			else
				result.add();
		}
		return result;
	}

	/**
	 * With data, the rows between the header and the footer rows are repeated once per data row:
	 * their cells are built per row (DataCell.buildCells, selectParentRow makes the row current).
	 */
	public Element3 render(DbConnection conn) throws HgException {
		if (data.length() == 0) {
			for (int k = 0; k < children.size(); k++)
				if (((DataCell) children.get(k)).isQuery())
					return expand(conn);
			return super.render(conn);
		}
		TableElement copy = (TableElement) createCopy(DocContext2.getOuterDoc(conn));
		applyAttributes(conn, copy);
		Row current = context.currentRow;
		rowSet = queryRows(conn);
		int n = rowSet.size();
		int[] rows = sizes(rowHeights, 24);
		int body = rows.length - headerRows - statRows;
		for (int k = 0; k < children.size(); k++) {
			DataCell c = (DataCell) children.get(k);
			boolean repeated = c.row >= headerRows && c.row < headerRows + body;
			c.buildCells(conn, repeated ? n : 1, 1, null, this);
			for (int i = 0; i < c.cells.length; i++) {
				DataCell r = (DataCell) c.cells[i][0];
				r.row = c.row + (c.row < headerRows ? 0 : (repeated ? i : n - 1) * body);
				r.col = c.col;
				copy.children.add(r);
			}
		}
		StringBuffer h = new StringBuffer();
		for (int e = 0; e < rows.length + (n - 1) * body; e++)
			h.append(h.length() > 0 ? "," : "").append(rows[e < headerRows ? e
					: e < headerRows + n * body ? headerRows + (e - headerRows) % body : e - (n - 1) * body]);
		copy.rowHeights = h.toString();
		copy.data = "";
		rowSet = null;
		context.currentRow = current;
		return copy;
	}

	/**
	 * A table with query cells: each cell is built once per row of its left parent and per column
	 * of its top parent (DataCell.buildCells), so a vertical query cell repeats its row once per
	 * query row, the cells beside it with it, and a horizontal one its column; the rows are laid out
	 * from each grid row's last cell back, the columns from the bottom up, and what follows moves
	 * down or right.
	 */
	private Element3 expand(DbConnection conn) throws HgException {
		TableElement copy = (TableElement) createCopy(DocContext2.getOuterDoc(conn));
		applyAttributes(conn, copy);
		int[] rows = sizes(rowHeights, 24), cols = sizes(colWidths, 96);
		DataCell[][] grid = new DataCell[rows.length][cols.length];
		for (int k = 0; k < children.size(); k++) {
			DataCell c = (DataCell) children.get(k);
			if (c.row < rows.length && c.col < cols.length)
				grid[c.row][c.col] = c;
		}
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < cols.length; c++)
				if (grid[r][c] != null) {
					DataCell left = cellAt(grid, r, c - 1), top = cellAt(grid, r - 1, c);
					grid[r][c].buildCells(conn, left == null ? 1 : left.getRowCount(), top == null ? 1 : top.getColumnCount(), grid, this);
				}
		copy.rowHeights = expandSizes(grid, rows, true);
		copy.colWidths = expandSizes(grid, cols, false);
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < cols.length; c++)
				if (grid[r][c] != null)
					grid[r][c].collectChildren(copy);
		for (int k = 0; k < copy.children.size(); k++) {
			DataCell d = (DataCell) copy.children.get(k);
			d.row = d.rowY;
			d.col = d.columnX;
			d.rowSpan += d.rowHeight - 1;
			d.colSpan += d.columnWidth - 1;
		}
		return copy;
	}

	/**
	 * The sizes of the expanded rows (or columns): each grid row as many times as its cells lay out
	 * (layoutRows from its last cell back, layoutColumns from the bottom cell up).
	 */
	private static String expandSizes(DataCell[][] grid, int[] sizes, boolean rows) {
		StringBuffer result = new StringBuffer();
		for (int i = 0, first = 0; i < sizes.length; i++) {
			int[] breaks = null;
			for (int j = (rows ? grid[i].length : grid.length) - 1; j >= 0; j--) {
				DataCell c = rows ? grid[i][j] : grid[j][i];
				if (c != null)
					breaks = rows ? c.layoutRows(breaks, first) : c.layoutColumns(breaks, first);
			}
			int n = breaks == null ? 1 : 0;
			for (int k = 0; breaks != null && k < breaks.length; k++)
				n += breaks[k];
			for (; n > 0; n--, first++)
				result.append(result.length() > 0 ? "," : "").append(sizes[i]);
		}
		return result.toString();
	}

	/**
	 * Places the child cells on the grid of rowHeights and colWidths by their row, column and
	 * spans, and sets totalWidth, totalHeight and the height to the grid's size. A missing or
	 * unreadable size counts 24 for a row and 96 for a column. "autoheight" and "autosize" fit the
	 * grid to the cells first (fitGrid).
	 */
	public void layout() {
		if (sizeMode.equals("autoheight") || sizeMode.equals("autosize"))
			fitGrid();
		int[] rows = sizes(rowHeights, 24);
		int[] cols = sizes(colWidths, 96);
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof DataCell))
				continue;
			DataCell c = (DataCell) children.get(i);
			if (c.row < 0 || c.col < 0 || c.row >= rows.length || c.col >= cols.length)
				continue;
			DataCell[][] one = new DataCell[c.row + 1][c.col + 1];
			one[c.row][c.col] = c;
			c.setBounds(cellBounds(rows, cols, one, c.row, c.col));
		}
		totalWidth = 0;
		for (int i = 0; i < cols.length; i++)
			totalWidth += cols[i];
		totalHeight = 0;
		for (int i = 0; i < rows.length; i++)
			totalHeight += rows[i];
		height = totalHeight;
		if (sizeMode.equals("autosize"))
			width = totalWidth;
		invalidate();
	}

	/**
	 * Each row grows to the content of its cells, or to the size their own size mode gives them
	 * (DocxConverter's autoheight cells, GroupCell's autosize ones); rows and columns the grid lacks
	 * come from the cells, a new column as wide as its widest cell.
	 */
	private void fitGrid() {
		int[] rows = sizes(rowHeights, 24), cols = sizes(colWidths, 96);
		int nr = rows.length, nc = cols.length;
		for (int i = 0; i < children.size(); i++) {
			DataCell c = (DataCell) children.get(i);
			nr = Math.max(nr, c.row + 1);
			nc = Math.max(nc, c.col + 1);
		}
		int[] r = new int[nr], k = new int[nc];
		System.arraycopy(rows, 0, r, 0, rows.length);
		System.arraycopy(cols, 0, k, 0, cols.length);
		for (int i = 0; i < children.size(); i++) {
			DataCell c = (DataCell) children.get(i);
			if (c.col >= cols.length && c.colSpan <= 1) {
				c.layout();
				k[c.col] = Math.max(k[c.col], c.width);
			}
		}
		for (int i = 0; i < children.size(); i++) {
			DataCell c = (DataCell) children.get(i);
			if (c.row < 0 || c.col < 0)
				continue;
			DataCell[][] one = new DataCell[c.row + 1][c.col + 1];
			one[c.row][c.col] = c;
			Rectangle b = cellBounds(r, k, one, c.row, c.col);
			c.setBounds(b);
			c.layout();
			r[Math.min(c.row + Math.max(1, c.rowSpan), nr) - 1] += Math.max(0, Math.max(c.height, c.resolveInner().extentY) - b.height);
		}
		rowHeights = join(r);
		colWidths = join(k);
	}

	private static String join(int[] sizes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sizes.length; i++)
			sb.append(i > 0 ? "," : "").append(sizes[i]);
		return sb.toString();
	}

	/**
	 * The bounds of grid[row][col] on the grid of the row heights and column widths: the sizes
	 * before it give the origin, those under its spans the size, cut at the grid's edge.
	 */
	public Rectangle cellBounds(int[] rows, int[] cols, DataCell[][] grid, int row, int col) {
		int x = 0, y = 0, w = 0, h = 0;
		for (int i = 0; i < row; i++)
			y += rows[i];
		for (int i = 0; i < col; i++)
			x += cols[i];
		for (int i = 0; i < grid[row][col].rowSpan && row + i < rows.length; i++)
			h += rows[row + i];
		for (int i = 0; i < grid[row][col].colSpan && col + i < cols.length; i++)
			w += cols[col + i];
		return new Rectangle(x, y, w, h);
	}

	private static int[] sizes(String spec, int defaultSize) {
		if (spec.trim().length() == 0)
			return new int[0];
		String[] parts = spec.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = NumberUtil.toInt(parts[i].trim(), defaultSize);
		return result;
	}

	/**
	 * Puts the data cell at parentCells[row][col], the left parent of a cell, on expanded row i, and
	 * its own left parents in turn on the rows that row belongs to; past the first one, makes data
	 * row i current while the table renders.
	 */
	public void selectParentRow(DataCell[][] parentCells, int row, int col, int i) {
		DataCell parent = cellAt(parentCells, row, col);
		if (parent != null)
			selectParentRow(parentCells, row, col - 1, parent.selectRow(parentCells, i));
		else if (rowSet != null && i < rowSet.size())
			context.currentRow = rowSet.get(i);
	}

	/**
	 * Puts the data cell at parentCells[row][col], the top parent of a cell, on expanded column j,
	 * and its own top parents in turn on the columns that column belongs to.
	 */
	public void selectParentColumn(DataCell[][] parentCells, int row, int col, int j) {
		DataCell parent = cellAt(parentCells, row, col);
		if (parent != null)
			selectParentColumn(parentCells, row - 1, col, parent.selectColumn(parentCells, j));
	}

	private static DataCell cellAt(DataCell[][] cells, int row, int col) {
		if (cells == null || row < 0 || col < 0 || row >= cells.length || col >= cells[row].length)
			return null;
		return cells[row][col];
	}
}
