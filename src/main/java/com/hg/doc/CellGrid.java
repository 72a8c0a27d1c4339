/*
 * Holds an editable grid model of one table: the constructor pulls row heights, column widths,
 * cells and spans out of the TableElement and empties it. The editing methods then work on the
 * cells and merges maps and the size arrays, and syncToSheet writes everything back as DataCell
 * children and comma-separated size strings. Sizes are stored in the host's units and converted to
 * pixels through the host for hit testing and bounds. Which selection is live depends on mode: a
 * CellRange for MODE_ALL, inclusive Point ranges for rows or columns, and every cell in
 * MODE_CELLS. Throughout, a CellRange's startCol and cols are read as the first row and row count,
 * and its startRow and rows as the first column and column count.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance edits one table and keeps the TableElement it was built from, so the table's own
 * children are not the live data while editing.
 */
public class CellGrid {

    private TableElement sheet;
    private DocBuilder host;
    private GridPanel layout;
    /**
     * Column widths in host units, indexed by column; columns past the array's end read as
     * DEFAULT_COLUMN_WIDTH.
     */
    public int[] columnWidths = new int[] {};
    /**
     * Row heights in host units, indexed by row; rows past the array's end read as
     * DEFAULT_ROW_HEIGHT.
     */
    public int[] rowHeights = new int[]{};
    /**
     * Maps CellKey(row, col) to the Cell2 at that position; cells covered by a merge, other than
     * its origin, are kept out of the map.
     */
    public Map cells = new HashMap();
    public static final int MODE_ALL = 0;
    public static final int MODE_ROWS = 1;
    public static final int MODE_COLUMNS = 2;
    public static final int MODE_CELLS = 3;
    /**
     * Selects which of selection, rowSelection or columnSelection is live; MODE_CELLS stands for
     * the whole grid.
     */
    public int mode = MODE_ALL;
    /**
     * Range used in MODE_ALL, starting as the single cell at row 0, column 0.
     */
    private CellRange selection = new CellRange(0, 0, 1, 1);
    /**
     * Inclusive first (x) and last (y) selected row for MODE_ROWS; columnSelection below does the
     * same for columns in MODE_COLUMNS.
     */
    private Point rowSelection = new Point(0, 0);
    private Point columnSelection = new Point(0, 0);

    /**
     * These defaults are not final, so changing them alters what every unset row or column reads
     * and what the constructor writes back into the table.
     */
    public static int DEFAULT_COLUMN_WIDTH = 96;
    public static int DEFAULT_ROW_HEIGHT = 24;

    /**
     * Maps a merge's origin CellKey to its CellRange; the origin cell stays in cells while the
     * covered cells are removed.
     */
    protected Map merges = new HashMap();

    /**
     * Must run before the other methods are used, since it moves the table's content into this
     * grid and leaves the table empty until syncToSheet.
     */
    public CellGrid(DocBuilder host, TableElement table) {
	this.host = host;
	this.sheet = table;
	// Each comma-separated entry gets one slot in the arrays below.
	String rows[] = table.rowHeights.split(",");
	String cols[] = table.colWidths.split(",");
	rowHeights = new int[rows.length];
	columnWidths = new int[cols.length];
	int i;
	//Using overriden defaults, if existing
	for (i = 0; i < rowHeights.length; i++) {
	    rowHeights[i] = NumberUtil.toInt((Object) rows[i],
		    DEFAULT_ROW_HEIGHT);
	}
	for (i = 0; i < columnWidths.length; i++) {
	    columnWidths[i] = NumberUtil.toInt((Object) cols[i],
		    DEFAULT_COLUMN_WIDTH);
	}
	//Load Cells into Grid
	for (i = 0; i < table.children.size(); i++) {
	    if (table.children.get(i) instanceof Cell2) {
		DataCell cell = (DataCell) table.children.get(i);
		// The map holds the resolved inner cell, not the DataCell wrapper; syncToSheet wraps
		// non-DataCell values again.
		cells.put(new CellKey(cell.row, cell.col), cell.resolveInner());
		// Only real spans are recorded as merges; a 1x1 cell gets none.
		if (cell.colSpan > 1 || cell.rowSpan > 1) {
		    merges.put(new CellKey(cell.row, cell.col),
			    new CellRange(cell.row, cell.col, cell.rowSpan,
				    cell.colSpan));
		}
	    }
	}
	// Runs after every cell is loaded, so a covered cell is removed whatever order the children
	// came in.
	Iterator it = merges.keySet().iterator();
	while (it.hasNext()) {
	    CellRange r = (CellRange) merges.get(it.next());
	    for (int x = 0; x < r.cols; x++) {
		for (int y = 0; y < r.rows; y++) {
		    if (x == 0 && y == 0) {
			continue;
		    }
		    // Covered positions are dropped so only the origin renders the spanned area; the loop
		    // over x walks rows and y walks columns.
		    cells.remove(new CellKey(r.startCol + x, r.startRow + y));
		}
	    }
	}
	// The table is emptied and reset to a single default size; its content lives in this grid
	// until syncToSheet rebuilds it.
	table.children.clear();
	table.rowHeights = String.valueOf(DEFAULT_ROW_HEIGHT);
	table.colWidths = String.valueOf(DEFAULT_COLUMN_WIDTH);
	layout = new GridPanel(host, table);
    }

    /**
     * Converts the stored unit height to pixels through the host; rows past the array use the
     * default, and colPixelWidth does the same for columns.
     */
    public int rowPixelHeight(int row) {
	return host.toPixels(getRowHeight(row));
    }
    public int colPixelWidth(int col) {
	return host.toPixels(getColumnWidth(col));
    }
    /**
     * Rows with no stored height report DEFAULT_ROW_HEIGHT, so the grid has no fixed last row.
     */
    public int getRowHeight(int row) {
	return ((row < rowHeights.length) ? rowHeights[row] : DEFAULT_ROW_HEIGHT);
    }
    public int getColumnWidth(int col) {
	return (col < columnWidths.length) ? columnWidths[col]
		: DEFAULT_COLUMN_WIDTH;
    }

    public TableElement getSheet() {
	return sheet;
    }
    /**
     * Rebuilds the table's children from the cells map and spans from merges, then writes size
     * strings long enough to reach the furthest cell or merge edge.
     */
    public TableElement syncToSheet() {
	sheet.children.clear();
	Iterator it = cells.keySet().iterator();
	CellKey key;
	DataCell dc;
	Cell2 c;
	int x, y, w, h;
	int maxx = 0;
	int maxy = 0;
	while (it.hasNext()) {
	    key = (CellKey) it.next();
	    // Values that are not DataCells get a fresh DataCell wrapper, so every child carries row,
	    // col and span fields.
	    c = (Cell2) cells.get(key);
	    if (c instanceof DataCell) {
		dc = (DataCell) c;
	    } else {
		dc = new DataCell(sheet.context);
		dc.setInner(c);
	    }
	    // Position comes from the map key, so the key overrides any row or col already held in the
	    // cell; x holds the row and y the column.
	    x = dc.row = key.row;
	    y = dc.col = key.col;
	    if (x > maxx) {
		maxx = x;
	    }
	    if (y > maxy) {
		maxy = y;
	    }
	    if (merges.containsKey(key)) {
		CellRange m = (CellRange) merges.get(key);
		if (m != null) {
		    // The range's cols field is the row count and rows the column count, hence the crossed
		    // assignments.
		    dc.rowSpan = m.cols;
		    dc.colSpan = m.rows;
		    // w is the last row the merge reaches and h the last column. An origin at row 2 with
		    // rowSpan 3 reaches row 4, so rowSizes gets five entries.
		    w = (dc.row + dc.rowSpan - 1);
		    h = (dc.col + dc.colSpan - 1);
		    if (w > maxx) {
			maxx = w;
		    }
		    if (h > maxy) {
			maxy = h;
		    }
		}
	    }
	    dc.setInner(dc.resolveInner());
	    sheet.children.add(dc);
	}
	StringBuffer rows = new StringBuffer();
	sheet.totalHeight = 0;
	// Rows 0 to maxx are written through getRowHeight, so unset rows become the default; with rows
	// 0 to 4 all at 24, the string is five 24s and totalHeight is 120.
	for (x = 0; x <= maxx; x++) {
	    if (x > 0) {
		rows.append(",");
	    }
	    sheet.totalHeight+=getRowHeight(x);
	    rows.append(getRowHeight(x));
	}
	sheet.rowHeights = rows.toString();
	rows.setLength(0);
	sheet.totalWidth = 0;
	// Columns 0 to maxy are written the same way, summing into totalWidth.
	for (y = 0; y <= maxy; y++) {
	    if (y > 0) {
		rows.append(",");
	    }
	    sheet.totalWidth+=getColumnWidth(y);
	    rows.append(getColumnWidth(y));
	}
	// the table is as large as its grid, so a page editor shows it at this size
	sheet.width = sheet.totalWidth;
	sheet.height = sheet.totalHeight;
	sheet.invalidate();
	sheet.colWidths = rows.toString();
	return sheet;
    }
    /**
     * The object must be a CellRange for MODE_ALL and a Point of first and last index for
     * MODE_ROWS or MODE_COLUMNS; MODE_CELLS stores nothing but the mode.
     */
    public void setSelection(int mode, Object o) {
	this.mode = mode;
	CellKey key;
	CellRange m;
	if (mode == MODE_ALL) {
	    // The passed range is kept and widened in place, so the caller's object changes too.
	    selection = (CellRange) o;
	    //Expand selection if 'on an edge' of existing merged cells
	    int maxWidth = 1;
	    // Checks each selected row's last column for a merge origin and widens the column count by
	    // the widest one; a single cell at row 1, column 2 that starts a merge of 2 rows by 3
	    // columns becomes 3 columns wide here.
	    for (int i = 0; i < selection.cols; i++) {
		key = new CellKey(
			selection.startCol + i,
			selection.startRow + selection.rows - 1);
		if (merges.containsKey(key)) {
		    m = (CellRange) merges.get(key);
		    if (m.rows > maxWidth) {
			maxWidth = m.rows;
		    }
		}
	    }
	    selection.rows += maxWidth - 1;
	    int maxDepth = 1;
	    // Then checks each column along the last row, using the widened width, and deepens the row
	    // count; in the example the 2-row span makes the selection 2 rows by 3 columns. Only
	    // merges whose origin sits on those edges are found.
	    for (int i = 0; i < selection.rows; i++) {
		key = new CellKey(
			selection.startCol + (selection.cols - 1),
			selection.startRow + i);
		if (merges.containsKey(key)) {
		    m = (CellRange) merges.get(key);
		    if (m.cols > maxDepth) {
			maxDepth = m.cols;
		    }
		}
	    }
	    selection.cols += maxDepth - 1;
	    // The inspector shows the range's origin cell, if one is stored there.
	    Cell2 c = getCell(selection.startCol, selection.startRow);
	    if (c != null) {
		host.inspector.showObject(c);
	    }
	} else if (mode == MODE_ROWS) {
	    rowSelection = (Point) o;
	} else if (mode == MODE_COLUMNS) {
	    columnSelection = (Point) o;
	}
	// Every mode, including MODE_CELLS, ends with a repaint of the host canvas.
	host.getCanvas().repaint();
    }

    //Finds the cell under a pixel position, resolving to the origin of a merge
    public CellKey keyAt(Point point) {
	CellKey key = new CellKey();
	int x = 0;
	int col = 0;
	// Pixel widths are summed until they pass point.x; if every column is 96 pixels wide, x 150
	// passes column 0 at 96 and stops at column 1 at 192. Rows are then found the same way.
	while (true) {
	    x += colPixelWidth(col);
	    if (x > point.x) {
		key.col = col;
		int y = 0;
		int row = 0;
		while (true) {
		    y += rowPixelHeight(row);
		    if (y > point.y) {
			key.row = row;
			// If the hit cell lies inside a merge, the key moves to that merge's origin, so a
			// click anywhere on a merged area lands on its origin.
			Iterator it = merges.keySet().iterator();
			while (it.hasNext()) {
			    CellRange r = (CellRange) merges.get(it.next());
			    if (r.containsCell(key.row, key.col)) {
				key.row = r.startCol;
				key.col = r.startRow;
			    }
			}
			return key;
		    }
		    row++;
		}
	    }
	    col++;
	}
    }

    public boolean isRowSelected(int row) {
	// MODE_CELLS selects every row; otherwise only MODE_ROWS with the row inside the inclusive
	// range does.
	if (mode != MODE_CELLS && (mode != MODE_ROWS || row < rowSelection.x || row > rowSelection.y)) {
	    return false;
	}
	return true;
    }

    public boolean isColumnSelected(int col) {
	// MODE_CELLS selects every column; otherwise only MODE_COLUMNS with the column inside the
	// inclusive range does.
	if (mode != MODE_CELLS && (mode != MODE_COLUMNS || col < columnSelection.x || col > columnSelection.y)) {
	    return false;
	}
	return true;
    }

    /**
     * A cell is selected in MODE_CELLS, or when the active mode's row range, column range or cell
     * range contains it; a row range does not count outside MODE_ROWS, and the same holds for the
     * others.
     */
    public boolean isCellSelected(int row, int col) {
	if (mode != MODE_CELLS && (mode != MODE_ROWS || row < rowSelection.x || row > rowSelection.y)
		&& (mode != MODE_COLUMNS || col < columnSelection.x || col > columnSelection.y)
		&& (mode != MODE_ALL || !selection.containsCell(row, col))) {
	    return false;
	}
	return true;
    }

    public Cell2 getCell(int row, int col) {
	return lookupCell(row, col, false);
    }

    /**
     * With create true a missing position gets a new empty DataCell stored at it; with false,
     * empty or merge-covered positions give null.
     */
    public Cell2 lookupCell(int row, int col, boolean create) {
	CellKey key = new CellKey(row, col);
	Cell2 c = (Cell2) cells.get(key);
	if (create && c == null) {
	    c = new DataCell(sheet.context);
	    c.row = row;
	    c.col = col;
	    cells.put(key, c);
	}
	return c;
    }

    /**
     * x is the row and y the column; a null cell clears the position. Merges are left unchanged.
     */
    public void setCell(int x, int y, Cell2 cell) {
	if (cell == null) {
	    cells.remove(new CellKey(x, y));
	} else {
	    cell.row = x;
	    cell.col = y;
	    cells.put(new CellKey(x, y), cell);
	}
	host.refreshCurrentPage();
    }

    //Pixel bounds of a cell, spanning the whole merge if it starts one
    public Rectangle getCellBounds(int row, int col) {
	Point origin = new Point();
	Point size = new Point();
	int x = 0;
	int c = 0;
	while (true) {
	    // Columns are walked left to right summing pixel widths until col is reached, then rows
	    // the same way; with 96-pixel columns, column 2 starts at x 192.
	    if (c == col) {
		origin.x = x;
		size.x = colPixelWidth(c);
		int y = 0;
		int r = 0;
		while (true) {
		    if (r == row) {
			origin.y = y;
			size.y = rowPixelHeight(r);
			// Only a merge origin gets the merged size; a covered cell gets its own single size.
			// The sums run over the range's cols as rows and rows as columns.
			if (merges.containsKey(new CellKey(row, col))) {
			    CellRange m = (CellRange) merges.get(new CellKey(row, col));
			    size = new Point(0, 0);
			    for (int k = 0; k < m.cols; k++) {
				size.y += rowPixelHeight(k + row);
			    }
			    for (int k = 0; k < m.rows; k++) {
				size.x += colPixelWidth(k + col);
			    }
			}
			return new Rectangle(origin.x, origin.y, size.x, size.y);
		    }
		    y += rowPixelHeight(r);
		    r++;
		}
	    }
	    x += colPixelWidth(c);
	    c++;
	}
    }

    /**
     * True for any cell inside a merge, the origin included, found by scanning every range.
     */
    public boolean isMerged(int row, int col) {
	Iterator it = merges.keySet().iterator();
	do {
	    if (!it.hasNext()) {
		return false;
	    }
	} while (!((CellRange) merges.get(it.next())).containsCell(row, col));
	return true;
    }

    /**
     * The origin is the first selected row for MODE_ROWS, the first column for MODE_COLUMNS or the
     * range's top-left for MODE_ALL; the unset coordinate, and both in MODE_CELLS, keep CellKey's
     * initial values.
     */
    public CellKey getSelectionOrigin() {
	CellKey key = new CellKey();
	if (mode == MODE_ROWS) {
	    key.row = rowSelection.x;
	} else if (mode == MODE_COLUMNS) {
	    key.col = columnSelection.x;
	} else if (mode == MODE_ALL) {
	    key.row = selection.startCol;
	    key.col = selection.startRow;
	}
	return key;
    }

    public Cell2 getSelectedCell() {
	CellKey key = getSelectionOrigin();
	return lookupCell(key.row, key.col, false);
    }

    /**
     * Same as getSelectedCell but can create the origin cell when create is true.
     */
    public Cell2 selectedCell(boolean create) {
	CellKey key = getSelectionOrigin();
	return lookupCell(key.row, key.col, create);
    }

    /**
     * Applies the pixel height to each row of the inclusive row selection, refreshing the page
     * once per row.
     */
    public void setSelectedRowHeights(int height) {
	for (int x = rowSelection.x; x <= rowSelection.y; x++) {
	    setRowHeight(x, height);
	}
    }

    public void setSelectedColumnWidths(int width) {
	for (int x = columnSelection.x; x <= columnSelection.y; x++) {
	    setColumnWidth(x, width);
	}
    }

    /**
     * height is in pixels and is clamped at 0 before conversion to units.
     */
    public void setRowHeight(int row, int height) {
	if (height < 0) {
	    height = 0;
	}
	int units = host.toUnits(height);
	// Growing fills the gap rows with the default and leaves the target slot for the new value;
	// setting row 5 on a 3-entry array gives the three old heights, two defaults, then the new
	// units.
	if (row >= rowHeights.length) {
	    int[] grown = new int[row + 1];
	    System.arraycopy(rowHeights, 0, grown, 0, rowHeights.length);
	    for (int length = rowHeights.length; length < row; length++) {
		grown[length] = DEFAULT_ROW_HEIGHT;
	    }
	    rowHeights = grown;
	}
	rowHeights[row] = units;
	// Cells on that row are invalidated so their layout is redone at the new size.
	for (CellKey key : (Set<CellKey>) cells.keySet()) {
	    if (key.row == row) {
		((Cell2) cells.get(key)).invalidate();
	    }
	}
	host.refreshCurrentPage();
    }

    /**
     * Mirrors setRowHeight for a column, growing columnWidths and invalidating the cells in that
     * column.
     */
    public void setColumnWidth(int col, int width) {
	if (width < 0) {
	    width = 0;
	}
	int units = host.toUnits(width);
	if (col >= columnWidths.length) {
	    int[] grown = new int[col + 1];
	    System.arraycopy(columnWidths, 0, grown, 0, columnWidths.length);
	    for (int length = columnWidths.length; length < col; length++) {
		grown[length] = DEFAULT_COLUMN_WIDTH;
	    }
	    columnWidths = grown;
	}
	columnWidths[col] = units;
	for (CellKey key : (Set<CellKey>) cells.keySet()) {
	    if (key.col == col) {
		((Cell2) cells.get(key)).invalidate();
	    }
	}
	host.refreshCurrentPage();
    }

    /**
     * In MODE_ALL the range is walked and any empty position not covered by a merge gets a new
     * DataCell stored in cells, so reading the selection can add cells. Other modes only return
     * existing cells that isCellSelected accepts.
     */
    public List getSelectedCells() {
	ArrayList list = new ArrayList();
	if (mode == MODE_ALL) {
	    for (int i = 0; i < selection.cols; i++) {
		for (int j = 0; j < selection.rows; j++) {
		    Cell2 c = getCell(selection.startCol + i, selection.startRow + j);
		    if (c != null) {
			list.add(c);
		    } else if (!isMerged(selection.startCol + i, selection.startRow + j)) {
			Cell2 created = new DataCell(sheet.context);
			created.row = selection.startCol + i;
			created.col = selection.startRow + j;
			cells.put(new CellKey(selection.startCol + i, selection.startRow + j), created);
			list.add(created);
		    }
		}
	    }
	    return list;
	}
	for (CellKey key : (Set<CellKey>) cells.keySet()) {
	    if (isCellSelected(key.row, key.col)) {
		list.add(cells.get(key));
	    }
	}
	return list;
    }

    /**
     * Sets one attribute, as text, on every selected cell.
     */
    public void setProperty(String name, Object value) {
	List list = getSelectedCells();
	// lineWeight is stored as weight and a leading colon is dropped, so ":color" sets color.
	if (name.equals("lineWeight")) {
	    name = "weight";
	} else if (name.startsWith(":")) {
	    name = name.substring(1);
	}
	String text;
	// null becomes an empty string and a Color its hex string through ColorUtil; anything else
	// uses toString.
	if (value == null) {
	    text = "";
	} else if (value instanceof Color) {
	    text = ColorUtil.toHexString((Color) value);
	} else {
	    text = value.toString();
	}
	for (int i = 0; i < list.size(); i++) {
	    Cell2 c = (Cell2) list.get(i);
	    c.setAttribute(name, text);
	    // Only alignment changes invalidate the cell's layout here.
	    if (name.equals("align")) {
		c.invalidate();
	    }
	}
	host.refreshCurrentPage();
    }

    /**
     * Each selected cell is edited through a component made for it, and the element that component
     * syncs back replaces the cell at the same position.
     */
    public void applyTextStyle(String name, Object value) {
	List list = getSelectedCells();
	for (int i = 0; i < list.size(); i++) {
	    Cell2 c = (Cell2) list.get(i);
	    // Row and column are read before editing so the synced element goes back to the same
	    // position.
	    int row = c.row;
	    int col = c.col;
	    ComponentBase editor = ComponentBase.forElement(host, c);
	    // A GridPanel editor gets the value as a text property; any other editor applies it to all
	    // its content.
	    if (editor instanceof GridPanel) {
		editor.applyTextProperty(name, value);
	    } else {
		editor.applyPropertyAll(name, value);
	    }
	    Cell2 edited = (Cell2) editor.syncElement();
	    // Clearing layoutCache makes the replacement cell lay itself out again; setCell then
	    // refreshes the page once per cell.
	    edited.layoutCache = null;
	    setCell(row, col, edited);
	}
	host.refreshCurrentPage();
    }

    /**
     * Like applyTextStyle, but every editor gets applyProperty whatever its type.
     */
    public void applyBlockStyle(String name, Object value) {
	List list = getSelectedCells();
	for (int i = 0; i < list.size(); i++) {
	    Cell2 c = (Cell2) list.get(i);
	    int row = c.row;
	    int col = c.col;
	    ComponentBase editor = ComponentBase.forElement(host, c);
	    editor.applyProperty(name, value);
	    Cell2 edited = (Cell2) editor.syncElement();
	    edited.layoutCache = null;
	    setCell(row, col, edited);
	}
	host.refreshCurrentPage();
    }

    /**
     * Removes cells and merge origins inside the range in MODE_ALL, whole rows or columns with
     * later ones shifted back in MODE_ROWS or MODE_COLUMNS, and everything in MODE_CELLS.
     */
    public void deleteSelection() {
	if (mode == MODE_ALL) {
	    for (int i = 0; i < selection.cols; i++) {
		for (int j = 0; j < selection.rows; j++) {
		    CellKey key = new CellKey(selection.startCol + i, selection.startRow + j);
		    cells.remove(key);
		    merges.remove(key);
		}
	    }
	} else if (mode == MODE_ROWS) {
	    // When the selection ends inside the array, the selected entries are cut out; deleting
	    // rows 2 to 3 of six leaves a 4-entry array holding old rows 0, 1, 4 and 5.
	    if (rowHeights.length > rowSelection.y) {
		int[] shrunk = new int[rowHeights.length - (rowSelection.y - rowSelection.x + 1)];
		if (rowSelection.x > 0) {
		    System.arraycopy(rowHeights, 0, shrunk, 0, rowSelection.x);
		}
		if (rowHeights.length - rowSelection.y - 1 > 0) {
		    System.arraycopy(rowHeights, rowSelection.y + 1, shrunk, rowSelection.x, rowHeights.length - rowSelection.y - 1);
		}
		rowHeights = shrunk;
	    } else if (rowHeights.length > rowSelection.x) {
		if (rowSelection.x > 0) {
		    int[] shrunk = new int[rowSelection.x];
		    System.arraycopy(rowHeights, 0, shrunk, 0, rowSelection.x);
		    rowHeights = shrunk;
		} else {
		    rowHeights = new int[0];
		}
	    }
	    HashMap newCells = new HashMap();
	    // Cells above the selection keep their keys, cells inside are dropped and cells below move
	    // up by the selected count, with the cell's own row updated too.
	    for (CellKey key : (Set<CellKey>) cells.keySet()) {
		if (key.row < rowSelection.x) {
		    newCells.put(key, cells.get(key));
		    continue;
		}
		if (key.row > rowSelection.y) {
		    Cell2 c = (Cell2) cells.get(key);
		    c.row = key.row - (rowSelection.y - rowSelection.x + 1);
		    newCells.put(new CellKey(c.row, key.col), c);
		}
	    }
	    cells = newCells;
	    HashMap newMerges = new HashMap();
	    // Merges are kept or shifted the same way, with the range's start moved along; a merge
	    // whose origin is inside the selection is dropped.
	    for (CellKey key : (Set<CellKey>) merges.keySet()) {
		if (key.row < rowSelection.x) {
		    newMerges.put(key, merges.get(key));
		    continue;
		}
		if (key.row > rowSelection.y) {
		    CellKey moved = new CellKey(key.row - (rowSelection.y - rowSelection.x + 1), key.col);
		    CellRange m = (CellRange) merges.get(key);
		    m.startCol = moved.row;
		    m.startRow = moved.col;
		    newMerges.put(moved, m);
		    newMerges.put(new CellKey(key.row - (rowSelection.y - rowSelection.x + 1), key.col), merges.get(key));
		}
	    }
	    merges = newMerges;
	} else if (mode == MODE_COLUMNS) {
	    // Mirrors the row case for columns, shrinking columnWidths and shifting cells and merges
	    // left.
	    if (columnWidths.length > columnSelection.y) {
		int[] shrunk = new int[columnWidths.length - (columnSelection.y - columnSelection.x + 1)];
		if (columnSelection.x > 0) {
		    System.arraycopy(columnWidths, 0, shrunk, 0, columnSelection.x);
		}
		if (columnWidths.length - columnSelection.y - 1 > 0) {
		    System.arraycopy(columnWidths, columnSelection.y + 1, shrunk, columnSelection.x, columnWidths.length - columnSelection.y - 1);
		}
		columnWidths = shrunk;
	    } else if (columnWidths.length > columnSelection.x) {
		if (columnSelection.x > 0) {
		    int[] shrunk = new int[columnSelection.x];
		    System.arraycopy(columnWidths, 0, shrunk, 0, columnSelection.x);
		    columnWidths = shrunk;
		} else {
		    columnWidths = new int[0];
		}
	    }
	    HashMap newCells = new HashMap();
	    for (CellKey key : (Set<CellKey>) cells.keySet()) {
		if (key.col < columnSelection.x) {
		    newCells.put(key, cells.get(key));
		    continue;
		}
		if (key.col > columnSelection.y) {
		    Cell2 c = (Cell2) cells.get(key);
		    c.col = key.col - (columnSelection.y - columnSelection.x + 1);
		    newCells.put(new CellKey(key.row, c.col), c);
		}
	    }
	    cells = newCells;
	    HashMap newMerges = new HashMap();
	    for (CellKey key : (Set<CellKey>) merges.keySet()) {
		if (key.col < columnSelection.x) {
		    newMerges.put(key, merges.get(key));
		    continue;
		}
		if (key.col > columnSelection.y) {
		    CellKey moved = new CellKey(key.row, key.col - (columnSelection.y - columnSelection.x + 1));
		    CellRange m = (CellRange) merges.get(key);
		    m.startCol = moved.row;
		    m.startRow = moved.col;
		    newMerges.put(moved, m);
		}
	    }
	    merges = newMerges;
	} else if (mode == MODE_CELLS) {
	    cells.clear();
	    merges.clear();
	    columnWidths = new int[0];
	    rowHeights = new int[0];
	}
	//Shrink merges that now run into an existing cell
	for (CellKey key : (Set<CellKey>) merges.keySet()) {
	    CellRange m = (CellRange) merges.get(key);
	    // The first stored cell found along the range's rows, then its columns, becomes the new
	    // end; a merge starting at row 0 over 4 rows with a cell at row 2 is cut to 2 rows.
	    for (int i = 1; i < m.cols; i++) {
		if (cells.containsKey(new CellKey(key.row + i, key.col))) {
		    m.cols = i;
		    break;
		}
	    }
	    for (int i = 1; i < m.rows; i++) {
		if (cells.containsKey(new CellKey(key.row, key.col + i))) {
		    m.rows = i;
		    break;
		}
	    }
	}
	// Ranges cut to one cell are collected first and removed afterwards, since removing while
	// iterating the key set would throw.
	ArrayList single = new ArrayList();
	for (CellKey key : (Set<CellKey>) merges.keySet()) {
	    CellRange m = (CellRange) merges.get(key);
	    if (m.cols == 1 && m.rows == 1) {
		single.add(key);
	    }
	}
	for (int i = 0; i < single.size(); i++) {
	    merges.remove(single.get(i));
	}
	host.refreshCurrentPage();
    }

    public void mergeSelection() {
	// Only acts in MODE_ALL with more than one cell selected.
	if (mode == MODE_ALL && (selection.cols > 1 || selection.rows > 1)) {
	    // Existing merges whose origin lies in the selection are removed first so they cannot
	    // overlap the new one.
	    for (int i = 0; i < selection.cols; i++) {
		for (int j = 0; j < selection.rows; j++) {
		    CellKey key = new CellKey(selection.startCol + i, selection.startRow + j);
		    if (merges.containsKey(key)) {
			merges.remove(key);
			if (cells.containsKey(key)) {
			    ((Cell2) cells.get(key)).invalidate();
			}
		    }
		}
	    }
	    // The stored value is selection.clone(), not the selection object itself, which
	    // setSelection widens in place.
	    merges.put(new CellKey(selection.startCol, selection.startRow), selection.clone());
	    // The origin cell is created if missing and invalidated, and every covered cell is
	    // removed.
	    for (int i = 0; i < selection.cols; i++) {
		for (int j = 0; j < selection.rows; j++) {
		    if (i == 0 && j == 0) {
			lookupCell(selection.startCol + i, selection.startRow + j, true).invalidate();
		    } else {
			cells.remove(new CellKey(selection.startCol + i, selection.startRow + j));
		    }
		}
	    }
	    host.refreshCurrentPage();
	    return;
	}
    }

    //Merges the selection, or splits it if it already contains merges
    public void toggleMerge() {
	// Merging or splitting depends only on whether any merge origin lies in the selection; covered
	// cells of a merge starting outside it are not checked.
	if (mode == MODE_ALL) {
	    if (selection.cols > 1 || selection.rows > 1) {
		int found = 0;
		for (int i = 0; i < selection.cols; i++) {
		    for (int j = 0; j < selection.rows; j++) {
			if (merges.containsKey(new CellKey(selection.startCol + i, selection.startRow + j))) {
			    found = 1;
			    break;
			}
		    }
		    if (found != 0) {
			break;
		    }
		}
		if (found == 0) {
		    merges.put(new CellKey(selection.startCol, selection.startRow), selection.clone());
		    for (int i = 0; i < selection.cols; i++) {
			for (int j = 0; j < selection.rows; j++) {
			    if (i == 0 && j == 0) {
				lookupCell(selection.startCol + i, selection.startRow + j, true).invalidate();
			    } else {
				cells.remove(new CellKey(selection.startCol + i, selection.startRow + j));
			    }
			}
		    }
		} else {
		    // Splitting removes each merge whose origin is in the range and resets that origin
		    // cell's spans to 1; covered cells are not recreated.
		    for (int i = 0; i < selection.cols; i++) {
			for (int j = 0; j < selection.rows; j++) {
			    CellKey key = new CellKey(selection.startCol + i, selection.startRow + j);
			    if (merges.containsKey(key)) {
				merges.remove(key);
				if (cells.containsKey(key)) {
				    Cell2 c = (Cell2) cells.get(key);
				    c.colSpan = 1;
				    c.rowSpan = 1;
				    c.invalidate();
				}
			    }
			}
		    }
		}
	    } else if (merges.containsKey(new CellKey(selection.startCol, selection.startRow))) {
		// With a single cell selected, only a merge starting at that cell is removed.
		merges.remove(new CellKey(selection.startCol, selection.startRow));
	    }
	    host.refreshCurrentPage();
	}
    }

    /**
     * Sums only the stored heights, in units; unlike syncToSheet it ignores rows past the array.
     */
    public int getTotalHeight() {
	int total = 0;
	for (int i = 0; i < rowHeights.length; i++) {
	    total += rowHeights[i];
	}
	return total;
    }

    public int getTotalWidth() {
	int total = 0;
	for (int i = 0; i < columnWidths.length; i++) {
	    total += columnWidths[i];
	}
	return total;
    }

    /**
     * Pixel size up to the bottom-right of the cell at the largest row and largest column seen,
     * which need not be one stored cell; a merge starting there adds its span.
     */
    public Dimension getGridSize() {
	CellKey max = new CellKey();
	for (CellKey key : (Set<CellKey>) cells.keySet()) {
	    if (key.row > max.row) {
		max.row = key.row;
	    }
	    if (key.col > max.col) {
		max.col = key.col;
	    }
	}
	Rectangle bounds = getCellBounds(max.row, max.col);
	return new Dimension(bounds.x + bounds.width, bounds.y + bounds.height);
    }

    /**
     * Inserts default-height rows before the selected ones: MODE_ROWS uses rowSelection, MODE_ALL
     * the range's rows and MODE_COLUMNS or MODE_CELLS a single row at 0, overwriting rowSelection.
     */
    public void insertRows() {
	if (mode != MODE_COLUMNS && mode != MODE_CELLS) {
	    if (mode == MODE_ALL) {
		rowSelection.x = selection.startCol;
		rowSelection.y = selection.startCol + selection.cols - 1;
	    }
	} else {
	    rowSelection.x = 0;
	    rowSelection.y = 0;
	}
	// The array only grows when the insertion point lies inside it, since rows past the end
	// already read as the default; inserting rows 1 to 2 into three heights a, b, c gives a,
	// default, default, b, c.
	if (rowHeights.length > rowSelection.x) {
	    int[] grown = new int[rowHeights.length + rowSelection.y - rowSelection.x + 1];
	    if (rowSelection.x > 0) {
		System.arraycopy(rowHeights, 0, grown, 0, rowSelection.x);
	    }
	    for (int x = rowSelection.x; x <= rowSelection.y; x++) {
		grown[x] = DEFAULT_ROW_HEIGHT;
	    }
	    System.arraycopy(rowHeights, rowSelection.x, grown, rowSelection.y + 1, rowHeights.length - rowSelection.x);
	    rowHeights = grown;
	}
	Iterator it = cells.keySet().iterator();
	HashMap newCells = new HashMap();
	while (it.hasNext()) {
	    CellKey key = (CellKey) it.next();
	    // Cells at or after the insertion row move down by the inserted count, with their own row
	    // updated.
	    if (key.row >= rowSelection.x) {
		Cell2 c = (Cell2) cells.get(key);
		c.row = c.row + rowSelection.y - rowSelection.x + 1;
		newCells.put(new CellKey(c.row, c.col), c);
		continue;
	    }
	    newCells.put(key, cells.get(key));
	}
	cells = newCells;
	HashMap newMerges = new HashMap();
	for (CellKey key : (Set<CellKey>) merges.keySet()) {
	    CellRange m = (CellRange) merges.get(key);
	    // Merges starting at or after the insertion row move down; the range's startCol holds its
	    // row.
	    if (key.row >= rowSelection.x) {
		m.startCol = m.startCol + rowSelection.y - rowSelection.x + 1;
		newMerges.put(new CellKey(m.startCol, m.startRow), m);
		continue;
	    }
	    // A merge that starts above the insertion point but reaches it grows by the number of
	    // inserted rows.
	    if (m.startCol + m.cols > rowSelection.x) {
		m.cols += rowSelection.y - rowSelection.x + 1;
	    }
	    newMerges.put(key, merges.get(key));
	}
	merges = newMerges;
	host.refreshCurrentPage();
    }

    /**
     * Mirrors insertRows for columns, taking the range's startRow and rows as column start and
     * count in MODE_ALL.
     */
    public void insertColumns() {
	if (mode != MODE_ROWS && mode != MODE_CELLS) {
	    if (mode == MODE_ALL) {
		columnSelection.x = selection.startRow;
		columnSelection.y = selection.startRow + selection.rows - 1;
	    }
	} else {
	    columnSelection.x = 0;
	    columnSelection.y = 0;
	}
	if (columnWidths.length > columnSelection.x) {
	    int[] grown = new int[columnWidths.length + columnSelection.y - columnSelection.x + 1];
	    if (columnSelection.x > 0) {
		System.arraycopy(columnWidths, 0, grown, 0, columnSelection.x);
	    }
	    for (int x = columnSelection.x; x <= columnSelection.y; x++) {
		grown[x] = DEFAULT_COLUMN_WIDTH;
	    }
	    System.arraycopy(columnWidths, columnSelection.x, grown, columnSelection.y + 1, columnWidths.length - columnSelection.x);
	    columnWidths = grown;
	}
	Iterator it = cells.keySet().iterator();
	HashMap newCells = new HashMap();
	while (it.hasNext()) {
	    CellKey key = (CellKey) it.next();
	    if (key.col >= columnSelection.x) {
		Cell2 c = (Cell2) cells.get(key);
		c.col = c.col + columnSelection.y - columnSelection.x + 1;
		newCells.put(new CellKey(c.row, c.col), c);
		continue;
	    }
	    newCells.put(key, cells.get(key));
	}
	cells = newCells;
	HashMap newMerges = new HashMap();
	for (CellKey key : (Set<CellKey>) merges.keySet()) {
	    CellRange m = (CellRange) merges.get(key);
	    if (key.col >= columnSelection.x) {
		m.startRow = m.startRow + columnSelection.y - columnSelection.x + 1;
		newMerges.put(new CellKey(m.startCol, m.startRow), m);
		continue;
	    }
	    if (m.startRow + m.rows > columnSelection.x) {
		m.rows += columnSelection.y - columnSelection.x + 1;
	    }
	    newMerges.put(key, merges.get(key));
	}
	merges = newMerges;
	host.refreshCurrentPage();
    }

    public Document2 getContext() {
	return sheet.context;
    }

    /**
     * Puts the standalone copy built by extractSelection on the clipboard.
     */
    public void copySelection() {
	ClipboardUtil.copy(extractSelection());
    }

    //Builds a standalone cell holding a table copy of the selected area
    public Cell2 extractSelection() {
	// In MODE_CELLS the range grows from row 0, column 0 to cover every stored cell; a cell at row
	// 3, column 1 gives 4 rows by 2 columns. This replaces the selection field.
	if (mode == MODE_CELLS) {
	    Iterator it = cells.keySet().iterator();
	    CellRange r = new CellRange(0, 0, 1, 1);
	    while (it.hasNext()) {
		CellKey key = (CellKey) it.next();
		if (key.row + 1 > r.cols) {
		    r.cols = key.row + 1;
		}
		if (key.col + 1 > r.rows) {
		    r.rows = key.col + 1;
		}
	    }
	    selection = r;
	} else if (mode == MODE_COLUMNS) {
	    Iterator it = cells.keySet().iterator();
	    CellRange r = new CellRange(0, columnSelection.x, 1, columnSelection.y - columnSelection.x + 1);
	    while (it.hasNext()) {
		CellKey key = (CellKey) it.next();
		if (key.col >= columnSelection.x && key.col <= columnSelection.y && key.row + 1 > r.cols) {
		    r.cols = key.row + 1;
		}
	    }
	    selection = r;
	} else if (mode == MODE_ROWS) {
	    Iterator it = cells.keySet().iterator();
	    CellRange r = new CellRange(rowSelection.x, 0, rowSelection.y - rowSelection.x + 1, 1);
	    while (it.hasNext()) {
		CellKey key = (CellKey) it.next();
		if (key.row >= rowSelection.x && key.row <= rowSelection.y && key.col + 1 > r.rows) {
		    r.rows = key.col + 1;
		}
	    }
	    selection = r;
	}
	TableElement table = new TableElement(sheet.context);
	// Only cells whose key lies in the range are copied, each as a deep copy placed relative to
	// the range's top-left, with spans taken from merges.
	for (CellKey key : (Set<CellKey>) cells.keySet()) {
	    if (selection.containsCell(key)) {
		// A cell whose copy throws HgException is left out of the result.
		try {
		    Cell2 copy = (Cell2) Element3.copyTree(sheet.context, (Cell2) cells.get(key));
		    DataCell dc;
		    if (copy instanceof DataCell) {
			dc = (DataCell) copy;
		    } else {
			dc = new DataCell(sheet.context);
			dc.setInner(copy);
		    }
		    dc.row = key.row - selection.startCol;
		    dc.col = key.col - selection.startRow;
		    if (merges.containsKey(key)) {
			CellRange m = (CellRange) merges.get(key);
			dc.rowSpan = m.cols;
			dc.colSpan = m.rows;
		    }
		    table.children.add(dc);
		} catch (HgException e) {}
	    }
	}
	StringBuffer rows = new StringBuffer();
	table.totalHeight = 0;
	// Size strings cover the range's rows and columns, reading this grid's sizes so unset rows and
	// columns give the default.
	for (int i = 0; i < selection.cols; i++) {
	    if (i > 0) {
		rows.append(",");
	    }
	    table.totalHeight += getRowHeight(i + selection.startCol);
	    rows.append(getRowHeight(i + selection.startCol));
	}
	table.rowHeights = rows.toString();
	rows.setLength(0);
	table.totalWidth = 0;
	for (int i = 0; i < selection.rows; i++) {
	    if (i > 0) {
		rows.append(",");
	    }
	    table.totalWidth += getColumnWidth(i + selection.startRow);
	    rows.append(getColumnWidth(i + selection.startRow));
	}
	table.colWidths = rows.toString();
	table.invalidate();
	// The table is wrapped in a paragraph inside a holder cell sized to the table's total width
	// and height.
	Cell2 holder = new Cell2(table.context);
	holder.width = table.totalWidth;
	holder.height = table.totalHeight;
	Paragraph2 group = new Paragraph2(table.context);
	group.children.add(table);
	holder.children.add(group);
	return holder;
    }

    /**
     * The range is built as (row, col, cols, rows), so cols fills the field this class reads as
     * the row count and rows the column count. Covered cells are removed; the origin cell is not
     * created.
     */
    public void addMerge(int row, int col, int cols, int rows) {
	CellRange r = new CellRange(row, col, cols, rows);
	// A second, separate range is stored; r only supplies the loop bounds.
	merges.put(new CellKey(row, col), new CellRange(row, col, cols, rows));
	for (int i = 0; i < r.cols; i++) {
	    for (int j = 0; j < r.rows; j++) {
		if (i != 0 || j != 0) {
		    cells.remove(new CellKey(r.startCol + i, r.startRow + j));
		}
	    }
	}
	host.refreshCurrentPage();
    }

    public CellRange getSelection() {
	return selection;
    }

    /**
     * Spans from the first cell's top-left to the last cell's bottom-right; the last cell adds its
     * merged size only if it is a merge origin.
     */
    public Rectangle getSelectionBounds() {
	Rectangle first = getCellBounds(selection.startCol, selection.startRow);
	Rectangle last = getCellBounds(selection.startCol + selection.cols - 1, selection.startRow + selection.rows - 1);
	return new Rectangle(first.x, first.y, last.x + last.width - first.x,
		last.y + last.height - first.y);
    }

    /**
     * Bounds of the cell under a pixel point, which is the whole merged area when the point falls
     * inside a merge.
     */
    public Rectangle getCellBoundsAt(Point point) {
	CellKey key = keyAt(point);
	return getCellBounds(key.row, key.col);
    }

    /**
     * The GridPanel the constructor built on the emptied table.
     */
    public GridPanel getLayout() {
	return layout;
    }
}
