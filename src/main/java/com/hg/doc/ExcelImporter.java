/*
 * Converts an xls workbook read through POI's HSSF API into a table-view Document2. readWorkbook
 * parses the stream, calls readSheet for each sheet and keeps each non-empty table as the sole
 * child of a new paragraph, then copies the workbook's summary metadata. readSheet turns row
 * heights and column widths into comma-separated strings, creates a DataCell for each present cell
 * through convertCell, and then applies merged regions as spans. convertCell maps the value,
 * alignment, font, colors and bottom border onto the cell, and paletteColor turns palette indices
 * into AWT colors.
 */
package com.hg.doc;

import com.hg.util.DateUtil;
import com.hg.util.FileHandle;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Imports xls workbooks as table documents.
 */

public class ExcelImporter {

    /**
     * Formats the cell value as text and puts it in one text run inside one new paragraph under
     * dataCell, then copies style settings; a formula cell keeps its formula source, not a
     * computed result.
     */
    private void convertCell(HSSFWorkbook wb, DataCell dataCell, HSSFCell cell) {
        // Stays empty for blank cells and any cell type the switch does not list.
        String value = "";
        switch (cell.getCellType()) {
            case HSSFCell.CELL_TYPE_BOOLEAN:
                value = String.valueOf(cell.getBooleanCellValue());
                break;
            case HSSFCell.CELL_TYPE_ERROR:
                value = String.valueOf(cell.getErrorCellValue());
                break;
            case HSSFCell.CELL_TYPE_FORMULA:
                value = cell.getCellFormula();
                break;
            case HSSFCell.CELL_TYPE_NUMERIC:
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    value = DateUtil.formatDateTime(HSSFDateUtil.getJavaDate(
                        cell.getNumericCellValue()));
                    // drop a midnight time part
                    if (value.endsWith(" 00:00:00")) {
                        // Nine is the length of the suffix including its leading space.
                        value = value.substring(0, value.length() - 9);
                    }
                } else {
                    // Whole numbers print with a trailing .0, e.g. 42.0, which the next step cuts
                    // to 42.
                    value = String.valueOf(cell.getNumericCellValue());
                    if (value.endsWith(".0")) {
                        value = value.substring(0, value.length() - 2);
                    } else if (value.indexOf("E") > 0) {
                        // expand exponent notation into plain digits
                        try {
                            // The mantissa's dot is removed and the digits go to padRight with
                            // length exp + 1, the digit count of a number with one digit before
                            // the point; for 1.5E10 that is 15 and 11. If parsing fails, the catch
                            // leaves value in exponent form.
                            String mantissa = value.substring(0, value.indexOf("E"));
                            int exp = Integer.parseInt(value.substring(value.indexOf("E") + 1));
                            value = StringUtil.padRight(StringUtil.replace(mantissa, ".", ""), exp + 1, "0");
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case HSSFCell.CELL_TYPE_STRING:
                value = cell.getRichStringCellValue().getString();
                break;
        }
        // Ensures setText below never receives null.
        if (value == null) {
            value = "";
        }

        HSSFCellStyle style = cell.getCellStyle();

        // text and alignment
        Paragraph2 para = new Paragraph2(dataCell.context);
        // Each DataCell gets exactly one paragraph holding one text run.
        dataCell.children.add(para);
        TextRun2 tr = new TextRun2(dataCell.context);
        para.children.add(tr);
        tr.setText(value);
        if (style.getAlignment() == HSSFCellStyle.ALIGN_CENTER) {
            para.align = "center";
        } else if (style.getAlignment() == HSSFCellStyle.ALIGN_RIGHT) {
            para.align = "right";
        } else {
            // Left, general and any other horizontal alignment all become justify.
            para.align = "justify";
        }
        if (style.getVerticalAlignment() == HSSFCellStyle.VERTICAL_CENTER) {
            dataCell.verticalAlign = "center";
        } else if (style.getVerticalAlignment() == HSSFCellStyle.VERTICAL_BOTTOM) {
            dataCell.verticalAlign = "bottom";
        } else {
            // Top and any other vertical alignment fall back to top.
            dataCell.verticalAlign = "top";
        }

        // font and border
        HSSFFont font = wb.getFontAt(style.getFontIndex());
        if (font.getBoldweight() == HSSFFont.BOLDWEIGHT_BOLD) {
            tr.bold = true;
        }
        if (font.getItalic()) {
            tr.italic = true;
        }
        tr.fontName = XFont.toInnerName(font.getFontName());
        // The point height is scaled by 1.2 and truncated, e.g. 10 pt gives 12 and 11 pt gives 13.
        tr.fontSize = (int)(font.getFontHeightInPoints() * 1.2);
        // Any kind of underline maps to 1.
        tr.underline = font.getUnderline() != 0 ? 1 : 0;
        tr.color = paletteColor(wb, font.getColor(), Color.BLACK);
        // The cell's line color is taken from the bottom border color only.
        dataCell.lineColor = paletteColor(wb,
            style.getBottomBorderColor(), Color.BLACK);

        // Fill falls back to white when the palette has no entry or only the automatic color.
        dataCell.fillColor = paletteColor(wb, style.getFillForegroundColor(), Color.WHITE);
        // Bottom border style 9 gives the dash "1,1" and leaves borderWidth unset. Every other
        // style gives a solid border 1 wide.
        if (style.getBorderBottom() == 9) {
            dataCell.lineStyle = "1,1";
        } else {
            dataCell.lineStyle = "0";
            dataCell.lineWidth = 1;
        }
    }

    /**
     * Looks the index up in the workbook's custom palette; a missing or automatic entry gives
     * defaultColor, otherwise the RGB triplet becomes a Color.
     */
    private Color paletteColor(HSSFWorkbook wb, short colorIndex,
        Color defaultColor) {
        HSSFPalette palette = wb.getCustomPalette();
        HSSFColor color = palette.getColor(colorIndex);
        if (color == null || color.equals(HSSFColor.AUTOMATIC.getInstance())) {
            return defaultColor;
        } else {
            short[] comps = palette.getColor(colorIndex).getTriplet();
            return new Color(comps[0], comps[1], comps[2]);
        }
    }

    public Document2 readWorkbook(InputStream in) throws Exception {
        Document2 doc = new Document2();
        doc.properties.put("view", "table");
        doc.body.sizeMode = "autosize";
        HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem(in));
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            HSSFSheet sheet = wb.getSheetAt(i);
            TableElement table = readSheet(doc, wb, sheet);
            // A sheet is kept only if it has at least one column and a nonzero total row height;
            // only kept tables get the sheet name.
            if (table.width > 0 && table.height > 0) {
                table.name = wb.getSheetName(i);
                Paragraph2 para = new Paragraph2(doc);
                para.children.add(table);
                doc.paragraphs.add(para);
            }
        }

        // Runs once, after all sheets are read.
        MetadataCopier.copyMetadata(doc, wb.getSummaryInformation());

        return doc;
    }

    public TableElement readSheet(Document2 doc, HSSFWorkbook wb, HSSFSheet sheet) {
        TableElement table = new TableElement(doc);
        // getLastRowNum is a 0-based index, so the loop visits rows 0 to maxRow inclusive.
        int maxRow = sheet.getLastRowNum();
        StringBuffer rowLengths = new StringBuffer();
        int maxCol = 0;
        table.width = 0;
        table.height = 0;
        for (int r = 0; r <= maxRow; r++) {
            HSSFRow row = sheet.getRow(r);
            if (r > 0) {
                rowLengths.append(",");
            }
            // Missing rows keep the default height of 20.
            int h = 20;
            if (row != null) {
                // maxCol ends as the largest getLastCellNum of any row, which the column loop
                // below uses as a count.
                if (row.getLastCellNum() > maxCol) {
                    maxCol = row.getLastCellNum();
                }
                // a height of 255 is mapped to 24
                if (row.getHeight() == 255) {
                    h = 24;
                } else {
                    // Integer division, e.g. a stored height of 300 gives 18.
                    h = row.getHeight() / 16;
                }
            }
            rowLengths.append(h);
            table.height += h;
        }
        StringBuffer colLengths = new StringBuffer();
        for (int c = 0; c < maxCol; c++) {
            if (c > 0) {
                colLengths.append(",");
            }
            int w = 60;
            // Integer division, e.g. a stored width of 2304 gives 64; a result of 0 falls back to
            // 60.
            if (sheet.getColumnWidth((short)c) / 36 > 0) {
                w = sheet.getColumnWidth((short)c) / 36;
            }
            table.width += w;
            colLengths.append(w);
        }
        // One entry per row or column in order, e.g. "20,18,24".
        table.rowHeights = rowLengths.toString();
        table.colWidths = colLengths.toString();

        for (int r = 0; r <= maxRow; r++) {
            HSSFRow row = sheet.getRow(r);
            if (row != null) {
                // Only cells that exist become DataCells, so blank positions leave no child.
                for (int c = 0; c <= maxCol; c++) {
                    HSSFCell cell = row.getCell((short)c);
                    if (cell != null) {
                        DataCell dataCell = new DataCell(doc);
                        // Imported cells hold static text, so query and data are empty, and spans
                        // start at 1 until merged regions are applied below.
                        dataCell.sql = "";
                        dataCell.data = "";
                        dataCell.row = r;
                        dataCell.col = c;
                        dataCell.rowSpan = 1;
                        dataCell.colSpan = 1;
                        convertCell(wb, dataCell, cell);
                        table.children.add(dataCell);
                    }
                }
            }
        }

        // Each merged region is matched by a linear scan to the DataCell at its top-left corner;
        // if that corner has no cell, the region is ignored. Example: rows 2 to 3 and columns 1 to
        // 4 give rowSpan 2 and colSpan 4.
        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            Region region = sheet.getMergedRegionAt(i);
            for (int j = 0; j < table.children.size(); j++) {
                DataCell dataCell = (DataCell)table.children.get(j);
                if (dataCell.row == region.getRowFrom() && dataCell.col == region.getColumnFrom()) {
                    dataCell.rowSpan = region.getRowTo() - region.getRowFrom() + 1;
                    dataCell.colSpan = region.getColumnTo() - region.getColumnFrom() + 1;
                    break;
                }
            }
        }

        return table;
    }

    /**
     * Reads the first sheet of the workbook at the given path.
     */
    public static TableElement readSheetFromPath(Document2 doc, String path)
        throws Exception {
        // Only sheet 0 is converted; unlike readWorkbook, no metadata is copied and the table is
        // not added to doc.
        InputStream in = new FileHandle(path).openStream();
        HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem(in));
        HSSFSheet sheet = wb.getSheetAt(0);
        return new ExcelImporter().readSheet(doc, wb, sheet);
    }
}
