/*
 * Places cells inside a width-by-height area according to a comma-separated spec of direction,
 * wrap, column alignment, row alignment and cell alignment. layout() groups the cells into rows
 * (direction "h...") or columns ("v..."), optionally starting a new line when the next cell would
 * reach the limit. arrangeRows or arrangeColumns then calls each line's arrange() to set positions
 * along the line, and afterwards offsets whole lines along the other axis. Row2 and Column build
 * up their total and max in add(), so every add() must come before arrange(); cell x, y, width and
 * height are overwritten in place.
 */
package com.hg.doc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles the alignment or justification of cells.
 * 
 *
 */
public class AlignmentLayout
{
	/**
	 * Defaults kept for any item the spec leaves out.
	 */
	private String direction = "h";
	private String wrap = "";
	private String rowAlign = "top";
	private String colAlign = "left";
	private String cellAlign = "top";
	
	/**
	 * Creates a new layout.
	 * @param spec The specification string
	 */
	public AlignmentLayout(String spec)
	{
		// Items are read by position, with column alignment third and row alignment fourth: "v,w"
		// sets only direction and wrap. An empty spec yields one empty item, so direction becomes
		// "" and layout() then moves nothing.
		String[] items = spec.split(",");
		int i = 0;
		if (items.length > i) this.direction = items[i++];
		if (items.length > i) this.wrap = items[i++];
		if (items.length > i) this.colAlign = items[i++];
		if (items.length > i) this.rowAlign = items[i++];
		if (items.length > i) this.cellAlign = items[i++];
	}
	
	/**
	 * Returns a string specification of this layout.
	 * @return The string
	 */
	public String toString()
	{
		// Writes the fields in the same order the constructor reads them, so the string can be
		// passed back to the constructor.
		StringBuffer buf = new StringBuffer();
		buf
			.append(direction).append(",")
			.append(wrap).append(",")
			.append(colAlign).append(",")
			.append(rowAlign).append(",")
			.append(cellAlign);
		return buf.toString();
	}
	
	/**
	 * Moves all items to the appropriate coordinates in the
	 * specified area.
	 * @param items The items
	 * @param width The width of the area
	 * @param height The height of the area
	 */
	public void layout(List items, int width, int height)
	{
		// An empty list leaves everything untouched.
		if (items.size() == 0) return;

		// Reverses the caller's list in place, so cells are placed last to first and the caller
		// sees the new order afterwards.
		if (direction.equals("hr") || direction.equals("vr"))
		{
			Collections.reverse(items);
		}
		
		// A wrap value starting with 'w' allows breaking into several lines; one ending with 'r'
		// reverses the order of those lines, so "wr" does both.
		boolean termWrap = wrap.endsWith("r");
		boolean mainWrap = wrap.startsWith("w");
		
		if (direction.startsWith("h"))
		{
			List rows = new ArrayList();
			Row2 row = new Row2(width, colAlign, cellAlign);
			rows.add(row);
			for (int i = 0; i < items.size(); i++)
			{
				Cell2 cell = (Cell2) items.get(i);
				// The break is taken before adding, and also on an exact fit: with width 100, a
				// row total of 60 and a 40-wide cell, 100 >= 100 starts a new row.
				if (mainWrap && row.total + cell.width >= width)
				{
					row = new Row2(width, colAlign, cellAlign);
					rows.add(row);
				}
				row.add(cell);
			}
			// Rows are reversed only after filling, so the cell order inside each row stays as it
			// was.
			if (termWrap) Collections.reverse(rows);
			arrangeRows(rows, height);
		}
		else if (direction.startsWith("v"))
		{
			List cols = new ArrayList();
			Column col = new Column(height, rowAlign, cellAlign);
			cols.add(col);
			for (int i = 0; i < items.size(); i++)
			{
				Cell2 cell = (Cell2) items.get(i);
				// Same break rule as for rows, measured on heights against the area height.
				if (mainWrap && col.total + cell.height >= height)
				{
					col = new Column(height, rowAlign, cellAlign);
					cols.add(col);
				}
				col.add(cell);
			}
			if (termWrap) Collections.reverse(cols);
			arrangeColumns(cols, width);
		}
	}
	
	/**
	 * Arranges every row first (x and row-relative y), sums the row heights, then offsets rows
	 * vertically. Example with height 100 and rows 20 and 30 high (total 50): "center" shifts by
	 * 25, "bottom" by 50, and "distribute" puts a 50 gap between them, giving y 0 and 70.
	 */
	private void arrangeRows(List rows, int height)
	{
		int total = 0;
		for (int i = 0; i < rows.size(); i++)
		{
			Row2 row = (Row2) rows.get(i);
			row.arrange();
			total += row.max;
		}
		int shift = 0;
		int ofs = 0;
		double ofsPercent = 0;
		if (total < height)
		{
			if (rowAlign.equals("center"))
			{
				shift = (height - total) / 2;
			}
			else if (rowAlign.equals("bottom"))
			{
				shift = height - total;
			}
			else if (rowAlign.equals("distribute"))
			{
				if (rows.size() > 1)
				{
					ofs = (height - total) / (rows.size() - 1);
				}
				else
				{
					shift = (height - total) / 2;
				}
			}
		}
		// Stretch applies even when rows already fill or overflow the area; the ratio is taken
		// over height, so 100 and 50 give 0.5.
		if (rowAlign.equals("stretch"))
		{
			ofsPercent = (double)(height - total) / (double)height;
		}
		int y = shift;
		for (int i = 0; i < rows.size(); i++)
		{
			Row2 row = (Row2) rows.get(i);
			for (int j = 0; j < row.items.size(); j++)
			{
				Cell2 cell = (Cell2) row.items.get(j);
				if (ofsPercent != 0)
				{
					// Cell heights grow before row.max, and cell.y gets the row offset added to
					// the row-relative value set by arrange().
					cell.height += Math.round(cell.height * ofsPercent);
				}
				cell.y += y;
			}
			if (ofsPercent != 0)
			{
				row.max += Math.round(row.max * ofsPercent);
				// The last stretched row is extended to end exactly at height. With rows 20 and 30
				// in 100: they become 30 and 45, ending at 75, so the last row grows to 70 and
				// each of its cells gains 25.
				if (i == rows.size() - 1 && y + row.max != height)
				{
					int missing = height - y - row.max;
					row.max = height - y;
					for (int j = 0; j < row.items.size(); j++)
					{
						((Cell2)row.items.get(j)).height += missing;
					}
				}
			}
			y += row.max + ofs;
		}
	}
	
	/**
	 * One horizontal line of cells: total sums widths, max is the tallest height, limit is the
	 * available width.
	 */
	class Row2
	{
		private int total = 0;
		private int max = 0;
		private int limit;
		private String align;
		private String crossAlign;
		public List items = new ArrayList();

		public Row2(int limit, String align, String crossAlign)
		{
			this.limit = limit;
			this.align = align;
			this.crossAlign = crossAlign;
		}
		public void add(Cell2 cell)
		{
			this.items.add(cell);
			total += cell.width;
			max = Math.max(max, cell.height);
		}
		/**
		 * Computes x and y for all added cells.
		 */
		public void arrange()
		{
			// Integer division drops remainders: limit 100, total 70 and three cells under
			// "distribute" give a gap of 15 and leave the row 0 short of the edge only by luck.
			int shift = 0;
			int ofs = 0;
			double ofsPercent = 0;
			if (this.total < this.limit)
			{
				if (align.equals("center"))
				{
					shift = (limit - total) / 2;
				}
				else if (align.equals("right"))
				{
					shift = limit - total;
				}
				else if (align.equals("distribute"))
				{
					if (items.size() > 1)
					{
						ofs = (limit - total) / (items.size() - 1);
					}
					else
					{
						shift = (limit - total) / 2;
					}
				}
			}
			if (align.equals("stretch"))
			{
				// Here the ratio is over the cells' total width: limit 100 and total 80 give 0.25,
				// so a 40-wide cell becomes 50.
				ofsPercent = (double)(limit - total) / (double) total;
			}
			int x = shift;
			for (int j = 0; j < items.size(); j++)
			{
				Cell2 cell = (Cell2) items.get(j);
				// Anything other than "center", "bottom" or "stretch" puts the cell at the top of
				// the row; "stretch" makes it as tall as the row.
				if (crossAlign.equals("center"))
				{
					cell.y = (max - cell.height) / 2;
				}
				else if (crossAlign.equals("bottom"))
				{
					cell.y = max - cell.height;
				}
				else if (crossAlign.equals("stretch"))
				{
					cell.y = 0;
					cell.height = max;
				}
				else
				{
					cell.y = 0;
				}
				
				cell.x = x;
				if (ofsPercent != 0)
				{
					cell.width += Math.round(cell.width * ofsPercent);
					// The last cell absorbs rounding so the row ends exactly at limit.
					if (j == items.size() - 1 && cell.x + cell.width != limit)
					{
						cell.width = limit - cell.x;
					}
				}
				x += cell.width + ofs;
			}
		}
	}

	/**
	 * Mirror of arrangeRows along x, using colAlign, where "right" pushes the columns to the right
	 * edge.
	 */
	private void arrangeColumns(List cols, int width)
	{
		int total = 0;
		for (int i = 0; i < cols.size(); i++)
		{
			Column col = (Column) cols.get(i);
			col.arrange();
			total += col.max;
		}
		int shift = 0;
		int ofs = 0;
		double ofsPercent = 0;
		if (total < width)
		{
			if (colAlign.equals("center"))
			{
				shift = (width - total) / 2;
			}
			else if (colAlign.equals("right"))
			{
				shift = width - total;
			}
			else if (colAlign.equals("distribute"))
			{
				if (cols.size() > 1)
				{
					ofs = (width - total) / (cols.size() - 1);
				}
				else
				{
					shift = (width - total) / 2;
				}
			}
		}
		if (colAlign.equals("stretch"))
		{
			ofsPercent = (double)(width - total) / (double)width;
		}
		int x = shift;
		for (int i = 0; i < cols.size(); i++)
		{
			Column col = (Column) cols.get(i);
			for (int j = 0; j < col.items.size(); j++)
			{
				Cell2 cell = (Cell2) col.items.get(j);
				cell.x += x;
				if (ofsPercent != 0)
				{
					cell.width += Math.round(cell.width * ofsPercent);
				}
			}
			if (ofsPercent != 0)
			{
				col.max += Math.round(col.max * ofsPercent);
				if (i == cols.size() - 1 && x + col.max != width)
				{
					int missing = width - x - col.max;
					col.max = width - x;
					for (int j = 0; j < col.items.size(); j++)
					{
						((Cell2)col.items.get(j)).width += missing;
					}
				}
			}
			x += col.max + ofs;
		}
	}

	/**
	 * One vertical line of cells: total sums heights, max is the widest width, limit is the
	 * available height.
	 */
	class Column
	{
		private int total = 0;
		private int limit;
		private int max = 0;
		private String align;
		private String crossAlign;
		public List items = new ArrayList();

		public Column(int limit, String align, String crossAlign)
		{
			this.limit = limit;
			this.align = align;
			this.crossAlign = crossAlign;
		}
		public void add(Cell2 cell)
		{
			this.items.add(cell);
			total += cell.height;
			max = Math.max(max, cell.width);
		}
		/**
		 * Computes x and y for all added cells.
		 */
		public void arrange()
		{
			int shift = 0;
			int ofs = 0;
			double ofsPercent = 0;
			if (this.total < this.limit)
			{
				if (align.equals("center"))
				{
					shift = (limit - total) / 2;
				}
				else if (align.equals("bottom"))
				{
					shift = limit - total;
				}
				else if (align.equals("distribute"))
				{
					if (items.size() > 1)
					{
						ofs = (limit - total) / (items.size() - 1);
					}
					else
					{
						shift = (limit - total) / 2;
					}
				}
			}
			if (align.equals("stretch"))
			{
				ofsPercent = (double)(limit - total) / (double) total;
			}
			int y = shift;
			for (int j = 0; j < items.size(); j++)
			{
				Cell2 cell = (Cell2) items.get(j);
				// Cross alignment uses the same words as rows, so "bottom" here places the cell at
				// the right edge of the column.
				if (crossAlign.equals("center"))
				{
					cell.x = (max - cell.width) / 2;
				}
				else if (crossAlign.equals("bottom"))
				{
					cell.x = max - cell.width;
				}
				else if (crossAlign.equals("stretch"))
				{
					cell.x = 0;
					cell.width = max;
				}
				else
				{
					cell.x = 0;
				}
				
				cell.y = y;
				if (ofsPercent != 0)
				{
					cell.height += Math.round(cell.height * ofsPercent);
					if (j == items.size() - 1 && cell.y + cell.height != limit)
					{
						cell.height = limit - cell.y;
					}
				}
				y += cell.height + ofs;
			}
		}
	}
}
