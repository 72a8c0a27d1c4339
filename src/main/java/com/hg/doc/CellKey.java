package com.hg.doc;

/**
 * Position of a cell in a CellGrid, usable as a map key.
 */
public class CellKey
{
	public int row, col;

	public CellKey() {
	}

	public CellKey(int row, int col) {
		this.row = row;
		this.col = col;
	}

	/**
	 * A reference such as "B3": the letters give the column (A is 0), the digits the row (1 is 0).
	 */
	public CellKey(String ref) {
		ref = ref.trim().toUpperCase();
		int i = 0;
		int c = 0;
		while (i < ref.length() && ref.charAt(i) >= 'A' && ref.charAt(i) <= 'Z') {
			c = c * 26 + (ref.charAt(i) - 'A' + 1);
			i++;
		}
		col = c - 1;
		row = Integer.parseInt(ref.substring(i)) - 1;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CellKey))
			return false;
		CellKey key = (CellKey) o;
		return key.row == row && key.col == col;
	}

	public int hashCode() {
		return row * 31 + col;
	}

	public String toString() {
		return row + "," + col;
	}
}
