/*
 * Exports each table of a document to its own sheet straight from the table's stored geometry,
 * without the page layout pass. Row heights and column widths come from comma-separated strings,
 * spanned cells are merged and styled across their range, and cells get a value or a painted
 * picture as their content requires. The inherited style, font, colour and picture code is reused
 * by setting the doc, workbook and sheet fields directly.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import com.hg.util.NumberUtil;

public class WorkbookExporter extends SheetWriter {

    /**
     * Starts with no document or workbook; writeSheets sets both before anything uses them.
     */
    public WorkbookExporter() {
        super(null, null);
    }

    public void writeSheets(Document2 document2, HSSFWorkbook workbook2) throws Exception {
        doc = document2;
        workbook = workbook2;
        List tables = ConvertOptions.getTables(doc);
        for (int t = 0; t < tables.size(); t++) {
            TableElement table = (TableElement) tables.get(t);
            // Each table gets a new sheet named after it, with the same page setup onRowStart
            // applies.
            sheet = workbook.createSheet(table.name);

            PageSetup setup = doc.getPageSetup();
            sheet.getHeader().setLeft(doc.getAttribute("title"));
            sheet.getPrintSetup().setLandscape(setup.width > setup.height);
            sheet.setMargin(HSSFSheet.TopMargin, setup.getTopMargin() / 96d);
            sheet.setMargin(HSSFSheet.BottomMargin, setup.getBottomMargin() / 96d);
            sheet.setMargin(HSSFSheet.LeftMargin, setup.getLeftMargin() / 96d);
            sheet.setMargin(HSSFSheet.RightMargin, setup.getRightMargin() / 96d);

            String[] rowHeights = table.rowHeights.split(",");
            // Rows are created here first, so getOrCreateCell later reuses them and keeps these
            // heights. The factors 16 and 36 match onRowGap and onColumnGap.
            for (int r = 0; r < rowHeights.length; r++) {
                // Height strings like "20,30" give rows of 320 and 480 units.
                sheet.createRow(r).setHeight((short) (NumberUtil.toInt(rowHeights[r]) * 16));
            }
            String[] colWidths = table.colWidths.split(",");
            for (short c = 0; c < colWidths.length; c++) {
                sheet.setColumnWidth(c, (short) (NumberUtil.toInt(colWidths[c]) * 36));
            }

            for (int i = 0; i < table.children.size(); i++) {
                DataCell cell = (DataCell) table.children.get(i);
                Cell2 displayElement = cell.resolveInner();
                // A spanned cell is merged and then every covered cell gets the style. For example
                // row 1, column 2, rowSpan 2, colSpan 3 merges rows 1 to 2 and columns 2 to 4 and
                // styles six cells.
                if ((cell.rowSpan > 1) || (cell.colSpan > 1)) {
                    onMergeRange(cell.row, cell.col, cell.row + cell.rowSpan - 1, cell.col + cell.colSpan - 1);
                    for (int r = 0; r < cell.rowSpan; r++) {
                        for (int c = 0; c < cell.colSpan; c++) {
                            fillCell(displayElement, cell.row + r, cell.col + c);
                        }
                    }
                } else {
                    fillCell(displayElement, cell.row, cell.col);
                }

                // The value goes only into the top-left cell, and only when
                // isParagraphOnly(displayElement) is true.
                if (isParagraphOnly(displayElement)) {
                    onCellPlaced(displayElement, cell.row, cell.col);
                }
                // Graphic element types, links, gradient fills, captions, text direction and
                // positive rotation are drawn as a picture over the cell range.
                if ((displayElement instanceof ImageElement || displayElement instanceof ChartItem || displayElement instanceof ArcConstants || displayElement instanceof ExtElement || displayElement instanceof CheckboxCell || displayElement instanceof PolygonElement || displayElement instanceof PatternShape) || (displayElement instanceof BarcodeElement) || (displayElement.href != null && displayElement.href.length() > 0) || (displayElement.fillColor != null && displayElement.gradual.length() > 0 && !displayElement.gradual.equals("0")) || (displayElement.caption != null && displayElement.caption.length() > 0) || (displayElement.textDirection != null && displayElement.textDirection.length() > 0) || (displayElement.rotation > 0)) {
                    // The size is recomputed as the sum of the covered row heights and column
                    // widths, with 24 and 96 used for unreadable entries: heights "20,30" and a
                    // cell at row 0 with rowSpan 2 give 50.
                    displayElement.height = 0;
                    displayElement.width = 0;
                    for (int r = 0; r < cell.rowSpan; r++) {
                        displayElement.height += NumberUtil.toInt(rowHeights[cell.row + r], 24);
                    }
                    for (int c = 0; c < cell.colSpan; c++) {
                        displayElement.width += NumberUtil.toInt(colWidths[cell.col + c], 96);
                    }
                    // Width and height here are end indices, as onCellLayout expects.
                    onCellLayout(displayElement, new Rectangle(cell.col, cell.row, cell.col + cell.colSpan, cell.row + cell.rowSpan));
                }
            }
        }
    }

    public static void writeWorkbook2(Document2 document2, OutputStream out) throws Exception {
        HSSFWorkbook workbook2 = new HSSFWorkbook();
        // Uses a fresh workbook and exporter for each call; the stream is closed after writing.
        new WorkbookExporter().writeSheets(document2, workbook2);
        workbook2.write(out);
        out.close();
    }

}
