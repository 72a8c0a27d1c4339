/*
 * Converts a Document2 into RTF using the library's RTF classes, writing top-level paragraphs
 * first and then top-level Cell2 blocks. Text runs become styled Chunks, tables become Table
 * objects, boxed elements become one-cell tables, and other elements are flattened into their
 * container. The *To methods share a parent Cell argument. When it is null, content goes straight
 * into the RtfDocument; otherwise it is added into that cell, which is how nesting in tables and
 * boxes is reproduced.
 */
package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.NumberUtil;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.document.RtfDocument;
import com.lowagie.text.rtf.graphic.RtfImage;
import com.lowagie.text.rtf.style.RtfFont;
import com.lowagie.text.rtf.table.RtfTable;
import com.lowagie.text.rtf.text.RtfParagraph;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Exports a Document2 object to Rich Text Format.
 */
public class RtfExporter {

	/**
	 * Export to OutputStream in RTF format.
	 */
	public static void exportRtf(Document2 doc, OutputStream out) throws HgException {
		File tmpFile = null;
		try {
			RtfDocument rtfDoc = new RtfDocument();
			addParagraphs(rtfDoc, doc.paragraphs);
			addBlocks(rtfDoc, doc.elements);
			rtfDoc.writeDocument(out);
			out.flush();
		}
		catch (Exception e) {
			// Any failure, including one while writing to out, is rethrown as an HgException
			// wrapping the cause.
			throw new HgException(e);
		}
		finally {
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}

	private static void addBlocks(RtfDocument doc, ArrayList elements) throws Exception {
		addBlocksTo(doc, elements, null);
	}

	/**
	 * Only Cell2 entries are exported; anything else in the list is skipped.
	 */
	private static void addBlocksTo(RtfDocument doc, ArrayList elements, Cell parent) throws Exception {
		for (int i = 0; i < elements.size(); i++) {
			Object o = elements.get(i);
			if (o instanceof Cell2) {
				addElement(doc, (Cell2) o, parent);
			}
		}
	}

	private static void addParagraphs(RtfDocument doc, ArrayList paragraphs) throws Exception {
		addParagraphsTo(doc, paragraphs, null);
	}

	/**
	 * Alignment other than center or right keeps the default left alignment.
	 */
	private static void addParagraphsTo(RtfDocument doc, ArrayList paragraphs, Cell parent) throws Exception {
		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph2 par = (Paragraph2) paragraphs.get(i);
			Paragraph rtfPar = new Paragraph();
			if (par.align.equals("center")) {
				rtfPar.setAlignment(Paragraph.ALIGN_CENTER);
			} else if (par.align.equals("right")) {
				rtfPar.setAlignment(Paragraph.ALIGN_RIGHT);
			}

			for (int j = 0; j < par.children.size(); j++) {
				Object o = par.children.get(j);
				if (o instanceof TextRun2) {
					TextRun2 textRun = (TextRun2) o;
					Chunk c = new Chunk(textRun.getText());
					// Bold, italic and underline map to style bits 1, 2 and 4; any underline value
					// above zero counts as underlined.
					int fontStyle = 0;
					if (textRun.bold) {
						fontStyle |= 1;
					}
					if (textRun.italic) {
						fontStyle |= 2;
					}
					if (textRun.underline > 0) {
						fontStyle |= 4;
					}
					if (textRun.strike) {
						fontStyle |= RtfFont.STYLE_STRIKETHROUGH;
					}
					if (textRun.outline) {
						fontStyle |= RtfFont.STYLE_OUTLINE;
					}
					if (textRun.background != null) {
						c.setBackground(textRun.background);
					}
					c.setFont(new RtfFont(toRtfText(textRun.fontName), textRun.fontSize-4, fontStyle, textRun.color));
					rtfPar.add(c);
				} else if (o instanceof Cell2) {
					addElement(doc, (Cell2) o, parent);
				}
			}
			// Indentation and the header flag apply only to top-level paragraphs; inside a cell
			// the plain Paragraph is added.
			if (parent == null) {
				rtfPar.setIndentationLeft(par.indent);
				RtfParagraph p = new RtfParagraph(doc, rtfPar);
				p.setInHeader(par.headingLevel > 0);
				doc.add(p);
			} else {
				parent.add(rtfPar);
			}
		}
	}

	/**
	 * An empty name from XFont.toWinName passes through the loop and stays empty.
	 */
	private static String toRtfText(String text) {
		String winName = XFont.toWinName(text);
		if (winName.length() > 0 && winName.charAt(0) < 256) {
			return winName;
		}
		// Names starting outside Latin-1 are written with a space between characters
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < winName.length(); i++) {
			if (i > 0) {
				str.append(" ");
			}
			str.append(winName.charAt(i));
		}
		return str.toString();
	}

	private static void addElement(RtfDocument doc, Cell2 element, Cell parent) throws Exception {
		if (element instanceof TableElement) {
			TableElement table = (TableElement) element;
			// Row and column counts come from the comma-separated size lists; unparsable entries
			// default to 20 and 60. Example: colWidths "80,x" gives two columns of width 80 and
			// 60.
			String[] rh = table.rowHeights.split(",");
			String[] cw = table.colWidths.split(",");
			int[] rowHeights = new int[rh.length];
			int[] colWidths = new int[cw.length];
			Table rtfTable = new Table(colWidths.length, rowHeights.length);
			for (int i = 0; i < rowHeights.length; i++) {
				rowHeights[i] = NumberUtil.toInt(rh[i], 20);
			}
			for (int i = 0; i < colWidths.length; i++) {
				colWidths[i] = NumberUtil.toInt(cw[i], 60);
			}
			DataCell[][] grid = new DataCell[rowHeights.length][colWidths.length];
			// Each cell is placed at its row and column; a cell whose position lies outside the
			// grid is dropped.
			for (int i = 0; i < table.children.size(); i++) {
				DataCell cell = (DataCell) table.children.get(i);
				if (cell.row < rowHeights.length && cell.col < colWidths.length) {
					grid[cell.row][cell.col] = cell;
				}
			}

			for (int i = 0; i < rowHeights.length; i++) {
				for (int j = 0; j < colWidths.length; j++) {
					if (grid[i][j] != null) {
						DataCell cell = grid[i][j];
						Cell rtfCell = new Cell();
						styleCell(rtfCell, cell);
						rtfCell.setWidth(colWidths[j]);
						rtfCell.setRowspan(cell.rowSpan);
						rtfCell.setColspan(cell.colSpan);
						// Skips the columns covered by a column span. A cell at column 0 with
						// colSpan 3 moves j to 2, so the loop continues at column 3.
						j += cell.colSpan - 1;
						addParagraphsTo(doc, cell.getParagraphs(), rtfCell);
						addBlocksTo(doc, cell.getChildCells(), rtfCell);
						rtfTable.addCell(rtfCell);
					}
				}
			}
			// A nested table goes into its parent cell; a top-level table is wrapped in RtfTable
			// and added to the document.
			if (parent != null) {
				parent.add(rtfTable);
			} else {
				doc.add(new RtfTable(doc, rtfTable));
			}
		} else if (Cell2.isBoxed(element)) {
			// A boxed element becomes a one-cell table of the element's width, with any image
			// placed before the styled content.
			Table rtfTable = new Table(1, 1);
			Cell rtfCell = new Cell();
			rtfCell.setWidth(element.width);
			if (element instanceof ImageElement) {
				if (((ImageElement) element).getImage() != null) {
					rtfCell.add(toPngImage(((ImageElement) element).getImage()));
				}
			}
			styleCell(rtfCell, element);
			addParagraphsTo(doc, element.getParagraphs(), rtfCell);
			addBlocksTo(doc, element.getChildCells(), rtfCell);
			rtfTable.addCell(rtfCell);
			if (parent != null) {
				parent.add(rtfTable);
			} else {
				doc.add(new RtfTable(doc, rtfTable));
			}
		} else {
			// An unboxed element is flattened: its image, paragraphs and child blocks go straight
			// into the current container.
			if (element instanceof ImageElement) {
				BufferedImage img = ((ImageElement) element).getImage();
				if (img != null) {
					Image pngImage = toPngImage(img);
					if (parent == null) {
						doc.add(new RtfImage(doc, pngImage));
					} else {
						parent.add(pngImage);
					}
				}
			}
			addParagraphsTo(doc, element.getParagraphs(), parent);
			addBlocksTo(doc, element.getChildCells(), parent);
		}
	}

	/**
	 * Re-encodes the image as PNG in memory so the library can build an Image from the bytes.
	 */
	private static Image toPngImage(BufferedImage img) throws IOException, BadElementException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		out.flush();
		out.close();
		return Image.getInstance(out.toByteArray());
	}

	private static void styleCell(Cell rtfCell, Cell2 c) {
		if (c.fillColor != null) {
			rtfCell.setBackgroundColor(c.fillColor);
		}
		if (c.lineColor != null) {
			// An empty mask or "1,1,1,1" draws every side in the line color. Otherwise the mask
			// lists left, top, right and bottom, and any side that is missing or not "1" is drawn
			// white. Example: "1,0" keeps only the left border in the line color.
			if (c.borderMask == null || c.borderMask.length() == 0 || c.borderMask.equals("1,1,1,1")) {
				rtfCell.setBorderColor(c.lineColor);
			} else {
				String[] bs = c.borderMask.split(",");
				rtfCell.setBorderColorLeft((bs[0].equals("1") ? c.lineColor : Color.WHITE));
				rtfCell.setBorderColorTop((bs.length > 1 && bs[1].equals("1") ? c.lineColor : Color.WHITE));
				rtfCell.setBorderColorRight(((bs.length > 2 && bs[2].equals("1") ? c.lineColor : Color.WHITE)));
				rtfCell.setBorderColorBottom((bs.length > 3 && bs[3].equals("1") ? c.lineColor : Color.WHITE));
			}
		}
		// The border width is set even when no line color is given.
		rtfCell.setBorderWidth((float) c.lineWidth);
		if (c.verticalAlign.equals("center")) {
			rtfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		} else if (c.verticalAlign.equals("bottom")) {
			rtfCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		}
	}
}
