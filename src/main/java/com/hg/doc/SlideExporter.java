/*
 * Converts the paginated document into a slide show, one slide per page, and writes it to the
 * stream. exportTo walks each page in a fixed order: back element, then the items of each text
 * line, then the page's child cells, then the front element. Each of these goes through
 * addElement. addElement sends tables to addTable, rasterises complex cells to PNG pictures
 * through addImageShape and addPng, and otherwise builds a TextBox carrying fill, border and font.
 * It recurses into nested cells and arrow lines. addTable places its cells on a grid computed by
 * cellRect.
 */
package com.hg.doc;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Export a document to a slide show (Powerpoint).
 */
public class SlideExporter extends PageRenderer {

	public SlideExporter(Document2 doc) {
		super(doc);
	}

	public void exportTo(OutputStream out) throws Exception {
		SlideShow ss = new SlideShow();
		ss.setPageSize(new Dimension(doc.getPageSetup().width, doc.getPageSetup().height));

		// Back and front elements are anchored at the page origin and are added with a 0,0 offset
		// rather than the margins.
		doc.backElement.x = 0;
		doc.backElement.y = 0;
		doc.frontElement.x = 0;
		doc.frontElement.y = 0;

		for (int nr = 0; nr < doc.pageCount; nr++) {
			// currentPage is 1-based and is set before any element of this slide is added.
			doc.currentPage = nr + 1;
			Slide slide = ss.createSlide();
			// Shapes stack in the order they are added, so the back element goes first and the
			// front element last.
			addElement(ss, slide, doc.backElement, 0, 0);
			Cell2 pc = (Cell2) pages.get(nr);

			int x;
			int y = 0;
			TextLine line;
			ArrayList<TextLine> lineList = pc.getLines();
			for (int j = 0; j < lineList.size(); j++) {
				line = lineList.get(j);
				// Line positions are divided by doc.scale to return to unscaled coordinates. For
				// example, start 150 with scale 1.5 gives x 100. x then advances item by item
				// along the line.
				x = (int) (line.start / doc.scale);
				for (int i = 0; i < line.items.size(); i++) {
					Object obj = line.items.get(i);
					if (obj instanceof TextRun2) {
						Rectangle2D bounds = ((TextRun2) obj).getBounds();
						// Each text run is wrapped in a temporary cell holding one paragraph, so
						// that addElement can emit it as a text box. The width is padded by 1.2: a
						// run 50 wide gets a cell 60 wide. The "$txt$" name makes addElement turn
						// word wrap off.
						Cell2 cell = new Cell2(doc);
						cell.x = x;
						cell.y = (int) (line.top / doc.scale);
						cell.width = (int) (bounds.getWidth() * 1.2);
						cell.height = (int) bounds.getHeight();
						// A null lineColor keeps addElement from setting a line colour on this
						// box.
						cell.lineColor = null;
						cell.name = "$txt$";
						cell.fillColor = ((TextRun2) obj).background;
						Paragraph2 para = new Paragraph2(doc);
						para.children.add(obj);
						cell.children.add(para);
						// x advances by the unpadded run width, so the padding can overlap the
						// next item.
						x += bounds.getWidth();
						// Line items and child cells are offset by the page margins.
						addElement(ss, slide, cell, doc.getPageSetup().getLeftMargin(), doc.getPageSetup().getTopMargin());
					} else if (obj instanceof Cell2) {
						Cell2 cell = (Cell2) obj;
						// This overwrites the inline cell's own position with its place on the
						// line.
						cell.x = x;
						cell.y = (int) (line.top / doc.scale);
						x += cell.width;
						addElement(ss, slide, cell, doc.getPageSetup().getLeftMargin(), doc.getPageSetup().getTopMargin());
					}
				}
			}
			ArrayList<Element3> childs = pc.getChildCells();
			for (int j = 0; j < childs.size(); j++) {
				if (childs.get(j) instanceof Cell2) {
					addElement(ss, slide, (Cell2) childs.get(j), 
							doc.getPageSetup().getLeftMargin(), doc.getPageSetup().getTopMargin());
				}
			}
			addElement(ss, slide, doc.frontElement, 0, 0);
		} // for each page
		ss.write(out);
	}

	/**
	 * Paints the cell into an ARGB image of toUnits(width)+1 by toUnits(height)+1. It then adds
	 * the image as a picture anchored at the cell position plus the offset. An ImageElement with
	 * empty imageData is painted but not added. Targets other than Slide or SlideMaster receive
	 * nothing.
	 */
	private void addImageShape(SlideShow ss, Object obj, Cell2 cell, int x, int y) throws Exception {
		boolean isImage = true;
		BufferedImage img = new BufferedImage(
				doc.toUnits(cell.width) + 1, doc.toUnits(cell.height) + 1, BufferedImage.TYPE_INT_ARGB);
		if (cell instanceof ImageElement) {
			((ImageElement) cell).paint(img.createGraphics());
			if (((ImageElement) cell).imageData.length() == 0) {
				isImage = false;
			}
		} else if (cell instanceof ExtElement) {
			((ExtElement) cell).paintContent(img.createGraphics());
		} else if (cell.content != null && cell.content.length() > 0) {
			cell.paint(img.createGraphics());
		} else {
			cell.paintContent(img.createGraphics());
		}
		if (isImage) {
			Picture pic = new Picture(addPng(ss, img));
			pic.setAnchor(new Rectangle(
					doc.toUnits(cell.x + x), doc.toUnits(cell.y + y),
					doc.toUnits(cell.width), doc.toUnits(cell.height)));
			if (obj instanceof Slide) {
				((Slide) obj).addShape(pic);
			} else if (obj instanceof SlideMaster) {
				((SlideMaster) obj).addShape(pic);
			}
		}
	}

	/**
	 * Encodes the image as PNG and registers it with the slide show. The returned picture index is
	 * what the Picture constructor takes.
	 */
	private int addPng(SlideShow ss, BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return ss.addPicture(out.toByteArray(), Picture.PNG);
	}

	/**
	 * A hidden cell emits nothing, and neither do its children.
	 */
	private void addElement(SlideShow ss, Object obj, Cell2 cell, int x, int y) throws Exception {
		boolean hasImage = false;
		if (!cell.isVisible()) {
			return;
		}
		if (cell instanceof TableElement) {
			addTable(ss, obj, (TableElement) cell, x, y);
			return;
		}
		// Any of these cases is rasterised to a PNG picture. A non-empty gradual other than "0"
		// also counts, and plain fills are left to the text box below.
		if (cell instanceof ImageElement 
				|| cell instanceof ChartItem 
				|| cell instanceof ExtElement 
				|| cell instanceof CheckboxCell 
				|| cell instanceof PolygonElement 
				|| cell instanceof PatternShape 
				|| cell instanceof BarcodeElement 
				|| (cell.content != null && cell.content.length() > 0)
				|| (cell.fillColor != null && cell.gradual.length() > 0 && !cell.gradual.equals("0"))
				|| (cell.href != null && cell.href.length() > 0)
				|| (cell.textDirection != null && cell.textDirection.length() > 0)) {
			// hasImage stops fill and line styling from being applied again to the text box, which
			// is added after the picture and sits above it.
			addImageShape(ss, obj, cell, x, y);
			hasImage = true;
		}
		// A cell with content is represented by its picture alone and gets no text box.
		if (cell.content != null && cell.content.length() > 0) {
			return;
		}
		TextBox shape = new TextBox();
		// Arc cells get one shape type and bordered cells another; all other cells keep the
		// TextBox default.
		if (cell instanceof ArcConstants) {
			shape.setShapeType(3);
		} else if (cell.getBorderWidth() > 0) {
			shape.setShapeType(2);
		}
		if (obj instanceof Slide) {
			((Slide) obj).addShape(shape);
		} else if (obj instanceof SlideMaster) {
			((SlideMaster) obj).addShape(shape);
		}
		if (!hasImage) {
			// A plain fill is set only when gradual is empty or "0", which is exactly the
			// complement of the gradient case rasterised above.
			if (cell.fillColor != null 
					&& (cell.gradual.length() == 0 || cell.gradual.equals("0"))) {
				shape.setFillColor(cell.fillColor);
			}
			// A line colour is applied only when borderMask is exactly "11110000".
			if (cell.lineColor != null && cell.borderMask.equals("11110000")) {
				shape.setLineColor(cell.lineColor);
			}
			// Any lineStyle other than "0" becomes line dashing 4.
			if (!cell.lineStyle.equals("0")) {
				shape.setLineDashing(4);
			}
			shape.setLineWidth(cell.lineWidth);
		}
		if (cell.name.equals("$txt$")) {
			shape.setWordWrap(TextBox.WrapNone);
		}
		shape.setEscherProperty((short) 0xbf, 1);
		// All text in the box shares one style, taken from the first run of the first paragraph.
		// When there is none, a fresh TextRun2 supplies the values.
		if (cell.children.size() > 0) {
			Paragraph2 p = null;
			TextRun2 run = null;
			if (cell.children.size() > 0 && cell.children.get(0) instanceof Paragraph2) {
				p = (Paragraph2) cell.children.get(0);
			}
			if (p != null && p.children.size() > 0 && p.children.get(0) instanceof TextRun2) {
				run = (TextRun2) p.children.get(0);
			} else {
				run = new TextRun2(cell.context);
			}
			shape.setAnchor(new Rectangle(
					doc.toUnits(cell.x + x), doc.toUnits(cell.y + y),
					doc.toUnits(cell.width), doc.toUnits(cell.height)));
			RichTextRun rr = 
				shape.getTextRun().getRichTextRuns()[0];
			// The font size is reduced by 2 before conversion: size 12 becomes toUnits(10).
			rr.setFontSize(doc.toUnits(run.fontSize - 2));
			String windowsName = XFont.toWinName(run.fontName);
			// A converted name longer than 32 characters is not set, so the run keeps its default
			// font.
			if (windowsName.length() <= 32) {
				rr.setFontName(windowsName);
			}
			rr.setBold(run.bold);
			rr.setItalic(run.italic);
			rr.setUnderlined(run.underline > 0);
			rr.setStrikethrough(run.strike);
			if (run.color != null) {
				rr.setFontColor(run.color);
			}
			StringBuffer text = new StringBuffer();
			Element3 child;
			// Paragraph texts are joined with CRLF. Nested cells recurse with an offset that
			// includes this cell's position. ArrowLine children get only the outer offset.
			for (int i = 0; i < cell.children.size(); i++) {
				child = (Element3) cell.children.get(i);
				if (child instanceof Paragraph2) {
					if (text.length() > 0) { // if not first paragraph add new line
						text.append("\r\n");
					}
					text.append(child.toString());
				} else if (child instanceof Cell2) {
					addElement(ss, obj, (Cell2) child, cell.x + x, cell.y + y);
				} else if (child instanceof ArrowLine) {
					addLine(obj, (ArrowLine) child, x, y);
				}
			}
			// Alignment comes from the first paragraph only; any value other than center or right
			// keeps the default.
			if (p != null) {
				if (p.align.equals("center")) {
					rr.setAlignment(TextBox.AlignCenter);
				} else if (p.align.equals("right")) {
					rr.setAlignment(TextBox.AlignRight);
				}
			}
			shape.setText(text.toString());
		}
	}
	
	/**
	 * Shifts the line's bounds by the offset converted to units, then copies colour, dashing and
	 * width onto a Line shape.
	 */
	private void addLine(Object obj, ArrowLine cell, int x, int y) {
		Rectangle rect = ArrowLine.boundsOf(cell);
		rect.setLocation((int) (rect.getX() + doc.toUnits(x)), (int) (rect.getY() + doc.toUnits(y)));
		Line line = new Line();
		line.setAnchor(rect);
		line.setLineColor(cell.lineColor);
		if (!((Cell2) cell).lineStyle.equals("0")) {
			line.setLineDashing(4);
		}
		line.setLineWidth(cell.lineWidth);
		if (obj instanceof Slide) {
			((Slide) obj).addShape(line);
		} else if (obj instanceof SlideMaster) {
			((SlideMaster) obj).addShape(line);
		}
	}
	
	private void addTable(SlideShow ss, Object obj, TableElement cell, int x, int y) throws Exception {
		// Adding the table position to the offset makes the cell coordinates set below relative to
		// the table.
		x += cell.x;
		y += cell.y;
		String[] widths = cell.colWidths.split(",");
		String[] heights = cell.rowHeights.split(",");
		int[] colWidths = new int[widths.length];
		int[] rowHeights = new int[heights.length];
		for (int i = 0; i < colWidths.length; i++) {
			// Column widths and row heights come from comma-separated lists. toInt is given 24 for
			// columns and 96 for rows.
			colWidths[i] = com.hg.util.NumberUtil.toInt(widths[i], 24);
		}
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = com.hg.util.NumberUtil.toInt(heights[i], 96);
		}
		// The grid is indexed [col][row]. Children outside it are dropped, and a later child at
		// the same position replaces an earlier one.
		DataCell[][] indexed = new DataCell[colWidths.length][rowHeights.length];
		
		// index cells by position
		for (int i = 0; i < cell.children.size(); i++) {
			DataCell dc = (DataCell) cell.children.get(i);
			if (dc.col < colWidths.length && dc.row < rowHeights.length) {
				indexed[dc.col][dc.row] = dc;
			}
		}
		// Empty positions, including those covered by a span, get blank DataCells, so every grid
		// slot is emitted.
		for (int i = 0; i < colWidths.length; i++) {
			for (int k = 0; k < rowHeights.length; k++) {
				if (indexed[i][k] == null) {
					indexed[i][k] = new DataCell(cell.context);
				}
			}
		}
		Rectangle rect;
		DataCell dc;
		for (int i = 0; i < colWidths.length; i++) {
			for (int k = 0; k < rowHeights.length; k++) {
				rect = cellRect(colWidths, rowHeights, indexed, i, k);
				dc = indexed[i][k];
				dc.x = rect.x;
				dc.y = rect.y;
				dc.width = rect.width;
				dc.height = rect.height;
				addElement(ss, obj, indexed[i][k], x, y);
			}
		}
	}

	/**
	 * x sums the widths before col and y sums the heights before row. Width and height sum the
	 * spanned columns and rows, clipped to the grid. For example, with widths 24,30,40 and col 1
	 * with colSpan 2, x is 24 and width is 70. A span of 0 gives a size of 0.
	 */
	private Rectangle cellRect(int[] colWidths, int[] rowHeights, DataCell[][] indexed, int col, int row) {
		Rectangle rect = new Rectangle();
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		for (int i = 0; i < col; i++) {
			x += colWidths[i];
		}
		for (int i = 0; i < row; i++) {
			y += rowHeights[i];
		}
		for (int k = 0; k < indexed[col][row].colSpan; k++) {
			if (col + k < colWidths.length) {
				width += colWidths[col + k];
			}
		}
		for (int k = 0; k < indexed[col][row].rowSpan; k++) {
			if (row + k < rowHeights.length) {
				height += rowHeights[row + k];
			}
		}
		rect.setFrame(x, y, width, height);
		return rect;
	}

}
