/*
 * Describes a rectangular block of cells as a top-left column and row plus column and row counts,
 * built from a range string or from numbers, and tests whether a cell falls inside it.
 */
package com.hg.doc;

public class CellRange 
{
	public int startCol, startRow;
	public int cols, rows;
	
	public CellRange(String cellRange) {
		int pos = cellRange.indexOf(":");
		// Only a colon after at least one character makes a range; a string that starts with a
		// colon goes whole to the single-cell branch.
		if(pos > 0) {
			// cell range
			CellKey key1 = new CellKey(cellRange.substring(0, pos));
			CellKey key2 = new CellKey(cellRange.substring(pos + 1));
			startCol = key1.col;
			startRow = key1.row;
			// Counts include both ends, so columns 2 to 4 give 3; a second key before the first
			// gives a count of zero or less, and containsCell then matches nothing.
			cols = key2.col - key1.col + 1;
			rows = key2.row - key1.row + 1;
		} else {
			// single cell
			CellKey key = new CellKey(cellRange);
			startCol = key.col;
			startRow = key.row;
			cols = 1;
			rows = 1;
		}
	}
	
	public CellRange(int col1, int row1, int cols, int rows) {
		startCol = col1;
		startRow = row1;
		this.cols = cols;
		this.rows = rows;
	}
	
	public boolean containsCell(CellKey key) {
		return containsCell(key.col, key.row);
	}
	
	public boolean containsCell(int col, int row) {
		if(col >= startCol && col < startCol + cols &&
			 row >= startRow && row < startRow + rows)
			return true;
		return false;
	}
	
	public Object clone() {
		return new CellRange(startCol, startRow, cols, rows);
	}
	
	public CellKey origin() {
		return new CellKey(startCol, startRow);
	}

}
