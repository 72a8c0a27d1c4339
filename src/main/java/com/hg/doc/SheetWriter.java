/*
 * Writes a laid-out document into an Excel workbook through POI's HSSF classes. Sheet, row height,
 * column width and merge handling sit in the on* methods. Cell values follow a text-or-number
 * rule. Cells that cannot be shown as plain values are painted to PNG and anchored as pictures.
 * The cell and gap methods work on the sheet chosen by the last onRowStart, so onRowStart has to
 * run before them. Cell styles, fonts, palette colours and the drawing patriarch are cached per
 * writer, so equal formatting reuses one workbook object.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

/**
 * Layout des Documents in einem Excel-Arbeitsblatt.
 */
public class SheetWriter extends PageLayoutEngine {

    /**
     * Target workbook; it is protected so a subclass can set it after construction.
     */
    protected HSSFWorkbook workbook;

    /**
     * Current sheet, set by onRowStart and used by every row, column, merge, picture and cell
     * method.
     */
    protected HSSFSheet sheet;

    /**
     * Fonts keyed by name, size, bold, italic, underline and colour joined with commas; each
     * distinct key creates one workbook font.
     */
    private HashMap fontCache = new HashMap();

    /**
     * Parallel to styles: the flag map at index i describes the style at the same index.
     */
    private List styleKeys = new ArrayList();

    private List styles = new ArrayList();

    private HSSFPatriarch patriarch;

    /**
     * The sheet the cached patriarch belongs to.
     */
    private HSSFSheet patriarchSheet;

    /**
     * Colour to the palette index that colour was written into.
     */
    private HashMap colorIndexes = new HashMap();

    /**
     * Palette index numbers, filled on first use and handed out in list order.
     */
    private ArrayList paletteColors;

    public SheetWriter(Document2 document, HSSFWorkbook workbook) {
        super(document);
        this.workbook = workbook;
    }

    /**
     * A sheet index that does not exist makes getSheetAt fail, and a sheet named "sheet" plus the
     * one-based number is created instead. Margins are divided by 96 to give inches, so
     * 144 becomes 1.5 and 72 becomes 0.75.
     */
    protected void onRowStart(int sheetnumber) {
        try {
            sheet = workbook.getSheetAt(sheetnumber);
        } catch (Exception ex) {
            sheet = workbook.createSheet("sheet" + (sheetnumber + 1));
        }
        PageSetup setup = doc.getPageSetup();
        sheet.getHeader().setLeft(doc.getAttribute("title"));
        // The page is printed landscape when the page setup is wider than it is tall.
        sheet.getPrintSetup().setLandscape(setup.width > setup.height);
        sheet.setMargin(HSSFSheet.TopMargin, setup.getTopMargin() / 96d);
        sheet.setMargin(HSSFSheet.BottomMargin, setup.getBottomMargin() / 96d);
        sheet.setMargin(HSSFSheet.LeftMargin, setup.getLeftMargin() / 96d);
        sheet.setMargin(HSSFSheet.RightMargin, setup.getRightMargin() / 96d);
    }

    /**
     * Negative heights become 0; each pixel counts 16 units, so 20 pixels give 320, and values up
     * to 2047 pixels fit the short.
     */
    protected void onRowGap(int row, int pixels) {
        if (pixels < 0) {
            pixels = 0;
        }
        sheet.createRow(row).setHeight((short) (pixels < 0 ? 0 : pixels * 16));
    }

    /**
     * Each pixel counts 36 units, so 100 pixels give 3600; up to 910 pixels, 32760, fits the short
     * cast, and negative widths become 0.
     */
    protected void onColumnGap(int column, int pixels) {
        sheet.setColumnWidth((short) column, (short) (pixels < 0 ? 0 : pixels * 36));
    }

    /**
     * All four indices are inclusive, first row and column before last row and column.
     */
    protected void onMergeRange(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        sheet.addMergedRegion(new Region(firstRow, (short) firstColumn, lastRow, (short) lastColumn));
    }

    /**
     * Paints the element into a transparent image one pixel larger than its size in units and
     * anchors it as a PNG picture. An ImageElement with no image data is painted but not added.
     */
    protected void onCellLayout(Cell2 element, Rectangle range) throws Exception {
        BufferedImage image = new BufferedImage(doc.toUnits(element.width) + 1, doc.toUnits(element.height) + 1, BufferedImage.TYPE_INT_ARGB);
        boolean visible = true;
        if (element instanceof ImageElement) {
            ImageElement img = (ImageElement) element;
            img.paint(image.createGraphics());
            if (img.imageData.length() == 0) {
                visible = false;
            }
        } else {
            element.paint(image.createGraphics());
        }

        if (visible) {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ImageIO.write(image, "png", ba);

            // The anchor runs from cell (range.x, range.y) to the far edge, 1023 and 255, of cell
            // (range.width - 1, range.height - 1). Width and height are therefore exclusive end
            // indices: (2, 3, 4, 5) covers columns 2 to 3 and rows 3 to 4.
            HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 1023, 255, (short) range.x, range.y, (short) (range.width - 1), range.height - 1);
            anchor.setAnchorType(3); // do not move or size with the cells
            // Picture bytes are added to the workbook, and the patriarch is reused while the sheet
            // stays the same.
            getPatriarch(sheet).createPicture(anchor, workbook.addPicture(ba.toByteArray(), HSSFWorkbook.PICTURE_TYPE_PNG));
        }
    }

    protected void onCellPlaced(Cell2 element, int row, int column) {
        HSSFCell cell = getOrCreateCell(sheet, row, column);
        String value = element.toString();
        // long values and values with a leading zero stay text
        if (value.length() > 11 || (value.startsWith("0") && !value.startsWith("0."))) {
            cell.setCellValue(new HSSFRichTextString(value));
        } else {
            // Values that pass the text test become numbers when Double can parse them, so "42"
            // and "0.5" are numeric; "abc" throws and is stored as text, and so is "0" alone
            // because of the leading-zero rule.
            try {
                Double.valueOf(value);
                cell.setCellValue(Double.valueOf(value).doubleValue());
            } catch (Exception ex) {
                cell.setCellValue(new HSSFRichTextString(value));
            }
        }
    }

    private HSSFFont getFont(String fontName, int fontSize, boolean bold, boolean italic, boolean underline, Color foreground) {
        String key = fontName + "," + fontSize + "," + bold + "," + italic + "," + underline + "," + foreground;
        HSSFFont hssfFont = (HSSFFont) fontCache.get(key);
        if (hssfFont == null) {
            hssfFont = workbook.createFont();
            // The size is scaled by 0.7 and truncated before toUnits, so size 20 becomes 14.
            hssfFont.setFontHeightInPoints((short) doc.toUnits((int) (fontSize * 0.7)));
            hssfFont.setFontName(fontName);
            hssfFont.setItalic(italic);
            if (underline) {
                hssfFont.setUnderline(HSSFFont.U_SINGLE);
            }
            if (bold) {
                hssfFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            }
            if (foreground != null) {
                // The colour takes a palette slot, so fonts and fills share the same colour
                // assignments.
                hssfFont.setColor(getColorIndex(workbook, foreground));
            }
            fontCache.put(key, hssfFont);
        }
        return hssfFont;
    }

    /**
     * Sets only the style; the value is written separately by onCellPlaced.
     */
    protected void fillCell(Cell2 element, int row, int column) {
        HSSFCell cell = getOrCreateCell(sheet, row, column);
        cell.setCellStyle(getCellStyle(element));
    }

    /**
     * Looks up the flag map in styleKeys by linear search and returns the matching style;
     * otherwise it creates a style and appends both to the cache.
     */
    private HSSFCellStyle getCellStyle(Cell2 element) {
        HSSFCellStyle cs = null;
        HashMap flags = buildStyleMap(element);
        for (int i = 0; i < styleKeys.size(); i++) {
            if (sameStyle(flags, (HashMap) styleKeys.get(i))) {
                cs = (HSSFCellStyle) styles.get(i);
                break;
            }
        }
        if (cs == null) {
            cs = createCellStyle(flags);
            styleKeys.add(flags);
            styles.add(cs);
        }
        return cs;
    }

    /**
     * Maps match when they have the same size and each key of the first has an equal value in the
     * second; a key missing from the second map gives null and fails the test.
     */
    private boolean sameStyle(HashMap flags1, HashMap flags2) {
        if (flags1.size() == flags2.size()) {
            for (Iterator it = flags1.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (!flags1.get(key).equals(flags2.get(key))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private HSSFCellStyle createCellStyle(HashMap flags) {
        HSSFCellStyle cs = workbook.createCellStyle();
        // Always present, because buildStyleMap sets a vertical alignment in every branch.
        cs.setVerticalAlignment(((Short) flags.get("VerticalAlignment")).shortValue());
        if (flags.containsKey("FillPattern")) {
            cs.setFillPattern(((Short) flags.get("FillPattern")).shortValue());
            cs.setFillForegroundColor(((Short) flags.get("FillForegroundColor")).shortValue());
        }
        if (flags.containsKey("BorderColor")) {
            short color = ((Short) flags.get("BorderColor")).shortValue();
            short weight = ((Short) flags.get("BorderWeight")).shortValue();
            cs.setLeftBorderColor(color);
            cs.setBorderLeft(weight);
            cs.setRightBorderColor(color);
            cs.setBorderRight(weight);
            cs.setTopBorderColor(color);
            cs.setBorderTop(weight);
            cs.setBottomBorderColor(color);
            cs.setBorderBottom(weight);
        }
        if (flags.containsKey("Alignment")) {
            cs.setAlignment(((Short) flags.get("Alignment")).shortValue());
            // Font and wrap are set only for text cells, because buildStyleMap adds Font together
            // with Alignment.
            cs.setFont((HSSFFont) flags.get("Font"));
            cs.setWrapText(true);
        }
        return cs;
    }

    /**
     * Alignment and Font are added only when the first child is a Paragraph2 whose first child is
     * a TextRun2 with non-empty text; other alignments default to left and other vertical
     * alignments to top.
     */
    private HashMap buildStyleMap(Cell2 element) {
        HashMap flags = new HashMap();
        if (element.verticalAlign.equals("bottom")) {
            flags.put("VerticalAlignment", new Short(HSSFCellStyle.VERTICAL_BOTTOM));
        } else if (element.verticalAlign.equals("center")) {
            flags.put("VerticalAlignment", new Short(HSSFCellStyle.VERTICAL_CENTER));
        } else {
            flags.put("VerticalAlignment", new Short(HSSFCellStyle.VERTICAL_TOP));
        }
        if (element.fillColor != null) {
            flags.put("FillPattern", new Short(HSSFCellStyle.SOLID_FOREGROUND));
            flags.put("FillForegroundColor", new Short(getColorIndex(workbook, element.fillColor)));
        }
        if (element.lineColor != null) {
            // Excel border style codes
            int weight;
            // Widths above 1.0 pick 9 or 5, and all others pick 7 or 1. A borderMask of "0" picks
            // the first value of each pair.
            if (element.lineWidth > 1.0) {
                if (element.borderMask.equals("0")) {
                    weight = 9;
                } else {
                    weight = 5;
                }
            } else {
                if (element.borderMask.equals("0")) {
                    weight = 7;
                } else {
                    weight = 1;
                }
            }

            flags.put("BorderColor", new Short(getColorIndex(workbook, element.lineColor)));
            flags.put("BorderWeight", new Short((short) weight));
        }
        if (element.children.size() > 0) {
            if (element.children.get(0) instanceof Paragraph2) {
                Paragraph2 para = (Paragraph2) element.children.get(0);
                if ((para.children.size() > 0) && (para.children.get(0) instanceof TextRun2)) {
                    TextRun2 run = (TextRun2) para.children.get(0);
                    if (run.text.length() > 0) {
                        if (para.align.equals("right")) {
                            flags.put("Alignment", new Short(HSSFCellStyle.ALIGN_RIGHT));
                        } else if (para.align.equals("center")) {
                            flags.put("Alignment", new Short(HSSFCellStyle.ALIGN_CENTER));
                        } else {
                            flags.put("Alignment", new Short(HSSFCellStyle.ALIGN_LEFT));
                        }
                        flags.put("Font", getFont(XFont.toWinName(run.fontName), run.fontSize, run.bold, run.italic, run.underline > 0, run.color));
                    }
                }
            }
        }
        return flags;
    }

    private HSSFPatriarch getPatriarch(HSSFSheet sheet) {
        // A new patriarch is created whenever the sheet changes, and it is then reused for later
        // pictures on that sheet.
        if ((patriarchSheet != sheet) || (patriarch == null)) {
            patriarch = sheet.createDrawingPatriarch();
            patriarchSheet = sheet;
        }
        return patriarch;
    }

    /**
     * The n-th distinct colour takes the n-th index in paletteColors and overwrites that palette
     * entry's RGB. A colour seen before returns its cached index, and once every index is used,
     * new colours get 0.
     */
    private short getColorIndex(HSSFWorkbook workbook, Color color) {
        HSSFPalette palette = workbook.getCustomPalette();
        if (colorIndexes.containsKey(color)) {
            return ((Short) colorIndexes.get(color)).shortValue();
        } else {
            if (paletteColors == null) {
                paletteColors = new ArrayList();
                HashMap map = new HashMap();
                // The keys of HSSFColor's index table are Integer palette indexes; their order is
                // the HashMap's iteration order.
                map.putAll(HSSFColor.getIndexHash());
                paletteColors.addAll(map.keySet());
            }
            if (paletteColors.size() > colorIndexes.size()) {
                short index = ((Integer) paletteColors.get(colorIndexes.size())).shortValue();
                palette.setColorAtIndex(new Short(index), (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
                colorIndexes.put(color, new Short(index));
                return index;
            } else {
                return 0;
            }
        }
    }

    /**
     * Existing rows and cells are reused, so heights and styles set earlier are kept.
     */
    protected static HSSFCell getOrCreateCell(HSSFSheet sheet, int rowIndex, int colIndex) {
        HSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        HSSFCell cell = row.getCell((short) colIndex);
        if (cell == null) {
            cell = row.createCell((short) colIndex);
        }
        return cell;
    }

    public static void writeWorkbook(Document2 document, OutputStream out) throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        SheetWriter writer = new SheetWriter(document, workbook);
        // layout runs before runLayout; the output stream is closed after the workbook is written.
        writer.layout();
        writer.runLayout();
        workbook.write(out);
        out.close();
    }

}
