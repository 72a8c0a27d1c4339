/*
 * Collects a table grid through the layout engine's callbacks and prints it as comma-separated
 * text. onGridSize must run first, because it allocates the arrays that every other callback
 * writes into. onMergeRange and onCellPlaced then fill the cells, and onRowDone walks the whole
 * grid, escaping and quoting each cell, and flushes the writer. The recorded heights and widths
 * only supply the row and column counts.
 */
package com.hg.doc;

import com.hg.util.StringUtil;

import java.io.PrintWriter;

/**
 * Writes the laid-out table cells in CSV format, separated by commas.
 */
public class CsvTableWriter extends PageLayoutEngine {

  private PrintWriter out;

  private int[] rowHeights;
  private int[] columnWidths;
  private Object[][] cells;

  public CsvTableWriter(Document2 doc, PrintWriter out) throws Exception {
    super(doc);
    this.out = out;
  }
  
  /**
   * Prints the whole grid on each call, not only one row: line breaks separate rows with none
   * after the last, commas separate columns, and a null cell prints nothing, so its commas still
   * hold the column positions.
   */
  protected void onRowDone(int numColumns) {
    for (int row = 0; row < rowHeights.length; row++) {
      if (row > 0) {
        out.println();
      }
      for (int col = 0; col < columnWidths.length; col++) {
        if (col > 0) {
          out.print(",");
        }
        if (cells[row][col] != null) {
          String cell = (String) cells[row][col];
          // Quotes are doubled first, so a"b becomes a""b; since it still contains a quote, the
          // next check wraps it as "a""b".
          if (cell.indexOf("\"") >= 0) {
            // duplicate '"'
            cell = StringUtil.replace(cell, "\"", "\"\"");
          }
          if (cell.indexOf("\"") >= 0 || cell.indexOf("\n") >= 0 || cell.indexOf(",") >= 0
              || cell.startsWith(" ") || cell.endsWith(" ")) {
            // quote strings with '"'
            cell = "\"" + cell + "\"";
          }
          out.print(cell);
        }
      }
    }
    out.flush();
  }

  protected void onGridSize(int numRows, int numColumns) {
    rowHeights = new int[numRows];
    columnWidths = new int[numColumns];
    cells = new Object[numRows][numColumns];
  }

  protected void onRowGap(int row, int height) {
    rowHeights[row] = height;
  }

  protected void onColumnGap(int column, int width) {
    columnWidths[column] = width;
  }

  /**
   * Bounds are inclusive: merging rows 1..2 and columns 0..1 puts an empty string in [1][0] and
   * clears the other three cells.
   */
  protected void onMergeRange(int startRow, int startColumn, int endRow, int endColumn) {
    for (int row = startRow; row < endRow + 1; row++) {
      for (int col = startColumn; col < endColumn + 1; col++) {
        if (row == startRow && col == startColumn) {
          cells[row][col] = "";
        } else {
          cells[row][col] = null;
        }
      }
    }
  }

  protected void onCellPlaced(Cell2 el, int row, int col) {
    // Each cell stores the element's toString() value, and onRowDone later casts it back to
    // String.
    cells[row][col] = el.toString();
  }

}
