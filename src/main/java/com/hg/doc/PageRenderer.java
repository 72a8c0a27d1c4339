package com.hg.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.TreeMap;

import com.hg.swing.BoundedItem;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

/**
 * Lays a document out into pages and paints them. Each page is a Cell2 in the look of the
 * document's body, as large as the printable area: its lines are the flowing paragraphs that fit
 * on the page, its children the body's child cells (on every page) and the free cells placed on
 * it. The back and front cells are drawn under and over every page.
 * <p>
 * After each renderPage or print the lists hold the hot spots of that page, as shapes in the
 * device space of the graphics: links and tips of cells and text runs (a link and its tip share
 * one shape), anchors of the headings, signature areas (href "$SIGN$"), the form widgets the
 * InputElements add while painted (ColumnTable), and the links of images and of other cells again
 * on their own.
 */
public class PageRenderer {
	public Document2 doc;
	// one Cell2 per page
	public ArrayList pages = new ArrayList();
	public ArrayList links = new ArrayList();
	public ArrayList tips = new ArrayList();
	public ArrayList anchors = new ArrayList();
	public ArrayList widgets = new ArrayList();
	public ArrayList signatures = new ArrayList();
	public ArrayList imageLinks = new ArrayList();
	public ArrayList shapeLinks = new ArrayList();
	// whether the back cell is drawn; a page bundle keeps it apart
	private boolean drawBack;
	// the thread drawing a page of this renderer; only its painting adds form widgets
	Thread painter;

	public PageRenderer(Document2 doc) {
		this(doc, true, true);
	}

	public PageRenderer(Document2 doc, boolean drawBack) {
		this(doc, drawBack, true);
	}

	/**
	 * Without doLayout the caller lays out later by layout().
	 */
	public PageRenderer(Document2 doc, boolean drawBack, boolean doLayout) {
		this.doc = doc;
		this.drawBack = drawBack;
		if (doLayout && doc != null)
			layout();
	}

	/**
	 * Lays out the cells outside the text flow: the free cells, the cells inside paragraphs and
	 * the back and front cells, which take the size of the page.
	 */
	public static void prepare(Document2 doc) {
		PageSetup ps = doc.getPageSetup();
		doc.backElement.setBounds(0, 0, ps.width, ps.height);
		doc.frontElement.setBounds(0, 0, ps.width, ps.height);
		doc.backElement.layout();
		doc.frontElement.layout();
		for (int i = 0; i < doc.elements.size(); i++) {
			if (doc.elements.get(i) instanceof Cell2)
				((Cell2) doc.elements.get(i)).layout();
		}
		ArrayList flow = getFlow(doc);
		for (int i = 0; i < flow.size(); i++) {
			Paragraph2 p = (Paragraph2) flow.get(i);
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof Cell2)
					((Cell2) p.children.get(j)).layout();
			}
		}
	}

	/**
	 * The flowing paragraphs: the document's, or those of the body when the document has none.
	 */
	private static ArrayList getFlow(Document2 doc) {
		return doc.paragraphs.size() > 0 ? doc.paragraphs : doc.body.getParagraphs();
	}

	/**
	 * Breaks the flowing paragraphs into pages between lines, and after a paragraph with
	 * pageBreak; places each free cell on the page its top falls on (its top counts on from page
	 * to page), a table or box grown past the body's bottom in pieces over the next pages
	 * (breakCell), and collects the headings into doc.headings. A body sized to its content
	 * ("autoheight", "autosize") gives one page and sets the page height.
	 */
	public void layout() {
		prepare(doc);
		pages.clear();
		doc.headings.clear();
		PageSetup ps = doc.getPageSetup();
		boolean autoHeight = doc.body.sizeMode.equals("autoheight") || doc.body.sizeMode.equals("autosize");
		ArrayList pageLines = new ArrayList();
		Cell2 page = newPage(pageLines);
		int top = page.getTopPad();
		int left = page.getLeftPad();
		int bottom = page.height - top;
		int width = page.width - 2 * left;
		int y = top, right = 0;
		// the body's "layoutFlow" v: lines are columns from the right margin leftwards, x the
		// right edge of the next one; its "column": the text flows in that many columns
		boolean vertical = doc.body.textDirection.equals("v");
		int x = page.width - left;
		int columns = vertical || autoHeight ? 1 : Math.max(1, MapUtil.getInt(doc.body.attributes, "column", 1));
		int columnWidth = (width - (columns - 1) * Cell2.COLUMN_GAP) / columns;
		int column = 0;
		// open headings by level, to nest the lower ones
		OutlineNode2[] open = new OutlineNode2[10];
		ArrayList flow = getFlow(doc);
		for (int i = 0; i < flow.size(); i++) {
			Paragraph2 p = (Paragraph2) flow.get(i);
			p.countAfter(i > 0 ? flow.get(i - 1) : null);
			ArrayList lines = p.layout(vertical ? bottom - top : columnWidth, vertical);
			boolean breakAfter = i > 0 && ((Paragraph2) flow.get(i - 1)).pageBreak;
			for (int j = 0; j < lines.size(); j++) {
				TextLine line = (TextLine) lines.get(j);
				boolean full = !autoHeight && (vertical ? x - line.lineHeight < left : y + line.lineHeight > bottom);
				if (full && !(j == 0 && breakAfter) && column < columns - 1 && y > top) {
					column++;
					y = top;
				} else if (((j == 0 && breakAfter) || full)
						&& ((ArrayList) pageLines.get(pageLines.size() - 1)).size() > 0) {
					page = newPage(pageLines);
					y = top;
					x = page.width - left;
					column = 0;
				}
				if (vertical) {
					line.top = x;
					x -= line.lineHeight;
				} else {
					line.top = y;
					line.start += column * (columnWidth + Cell2.COLUMN_GAP);
				}
				right = Math.max(right, left * 2 + line.start + line.textWidth);
				y += line.lineHeight;
				((ArrayList) pageLines.get(pageLines.size() - 1)).add(line);
				if (j == 0 && p.headingLevel > 0)
					addHeading(open, p, pages.size() - 1, page.x + left + line.start, page.y + line.top);
			}
		}
		if (autoHeight) {
			page.height = Math.max(y + top, 1);
			// the free cells count too; "autosize" fits the width to the content as well
			for (int i = 0; i < doc.elements.size(); i++) {
				if (doc.elements.get(i) instanceof Cell2) {
					Cell2 c = (Cell2) doc.elements.get(i);
					page.height = Math.max(page.height, c.y + c.height);
					right = Math.max(right, c.x + c.width);
				}
			}
			ps.height = page.height + ps.getTopMargin() + ps.getBottomMargin();
			if (doc.body.sizeMode.equals("autosize") && right > 0) {
				page.width = right;
				ps.width = page.width + ps.getLeftMargin() + ps.getRightMargin();
			}
			prepare(doc);
		}
		for (int i = 0; i < doc.elements.size(); i++) {
			if (!(doc.elements.get(i) instanceof Cell2))
				continue;
			Cell2 c = (Cell2) doc.elements.get(i);
			int k = autoHeight ? 0 : Math.max(0, c.y / Math.max(1, page.height));
			while (pages.size() <= k)
				newPage(pageLines);
			if (k > 0)
				c.offsetY = -k * page.height;
			// a table or a box grown with its content goes on over the next pages' bodies
			boolean grows = c instanceof TableElement || c.sizeMode.equals("autoheight") || c.sizeMode.equals("autosize");
			if (!autoHeight && grows && c.y + c.offsetY + c.height > bottom)
				breakCell(c, k, top, bottom, pageLines);
			else
				((Cell2) pages.get(k)).children.add(c);
		}
		for (int i = 0; i < pages.size(); i++) {
			Cell2 pc = (Cell2) pages.get(i);
			pc.measure();
			pc.layoutCache = (ArrayList) pageLines.get(i);
		}
		doc.pageCount = pages.size();
	}

	/**
	 * A page in the look of the body over the printable area, holding the body's child cells.
	 */
	private Cell2 newPage(ArrayList pageLines) {
		Cell2 page = new Cell2(doc, doc.body.getAttributes());
		page.setBounds(doc.getPageSetup().getPrintableBounds());
		page.sizeMode = "normal";
		page.children.clear();
		page.children.addAll(doc.body.getChildCells());
		pages.add(page);
		pageLines.add(new ArrayList());
		return page;
	}

	/**
	 * Lays c, which reaches below the body's bottom on page k, in pieces over that page and the
	 * next: each piece shows what fits between its top and the bottom, cut between c's child cells
	 * and lines, or a table's rows (its header rows stay with the first row under them, its footer
	 * rows together); the next piece starts at the top of the next page's body. A table repeats its
	 * header rows over each later piece and its footer rows under each piece but the last, as its
	 * hfRepeat says.
	 */
	private void breakCell(Cell2 c, int k, int top, int bottom, ArrayList pageLines) {
		TableElement t = c instanceof TableElement ? (TableElement) c : null;
		int n = t == null ? 0 : t.rowHeights.split(",").length;
		// the extents (top, bottom, row) of what is not cut through; a table's header and footer height
		ArrayList spans = new ArrayList();
		int head = 0, foot = 0;
		ArrayList lines = c.getLines();
		for (int i = 0; i < lines.size(); i++) {
			TextLine line = (TextLine) lines.get(i);
			spans.add(new int[] { line.top, line.top + line.lineHeight, 0 });
		}
		for (int i = 0; i < c.children.size(); i++) {
			if (c.children.get(i) instanceof Cell2) {
				Cell2 d = (Cell2) c.children.get(i);
				spans.add(new int[] { d.y + d.offsetY, d.y + d.offsetY + d.height, d.row });
				if (t != null && d.row < t.headerRows)
					head = Math.max(head, d.y + d.height);
				if (t != null && d.row >= n - t.statRows)
					foot = Math.max(foot, c.height - d.y);
			}
		}
		if (head > 0)
			spans.add(new int[] { 0, head + 1, 0 });
		if (foot > 0)
			spans.add(new int[] { c.height - foot, c.height, n - t.statRows });
		head = t != null && t.options.indexOf("header") >= 0 ? head : 0;
		foot = t != null && t.options.indexOf("footer") >= 0 ? foot : 0;
		// the tops c may break at, with the row that starts there
		TreeMap at = new TreeMap();
		for (int i = 0; i < spans.size(); i++) {
			int[] span = (int[]) spans.get(i);
			at.put(new Integer(Math.max(0, span[0])), new Integer(span[2]));
		}
		for (int i = 0; i < spans.size(); i++) {
			int[] span = (int[]) spans.get(i);
			at.subMap(new Integer(span[0] + 1), new Integer(Math.max(span[0] + 1, span[1]))).clear();
		}
		at.put(new Integer(0), new Integer(0));
		at.put(new Integer(c.height), new Integer(n));
		Object[] cut = at.keySet().toArray();
		int y = c.y + c.offsetY;
		for (int from = 0, page = k; from < cut.length - 1; page++, y = top) {
			int to = from;
			for (int j = from + 1; j < cut.length; j++) {
				int end = (from > 0 ? head : 0) + ((Integer) cut[j]).intValue() - ((Integer) cut[from]).intValue();
				if (y + end + (j < cut.length - 1 ? foot : 0) <= bottom)
					to = j;
			}
			// nothing fits under c's place: it starts on the next page; a part taller than a page is cut
			if (to == from && y > top)
				continue;
			to = Math.max(to, from + 1);
			while (pages.size() <= page)
				newPage(pageLines);
			Cell2 piece = t == null ? boxPiece(c, ((Integer) cut[from]).intValue(), ((Integer) cut[to]).intValue())
					: tablePiece(t, ((Integer) at.get(cut[from])).intValue(), ((Integer) at.get(cut[to])).intValue(),
							from > 0 && head > 0, to < cut.length - 1 && foot > 0);
			piece.x = c.x;
			piece.y = y;
			piece.offsetY = 0;
			((Cell2) pages.get(page)).children.add(piece);
			from = to;
		}
	}

	/**
	 * The part of box c from s to e: a copy of it holding its paragraphs, laid out into the lines
	 * from s to e, and copies of the child cells from s to e, each moved up by s.
	 */
	private static Cell2 boxPiece(Cell2 c, int s, int e) {
		Cell2 piece = (Cell2) c.createCopy(c.context);
		piece.children.clear();
		for (int i = 0; i < c.children.size(); i++) {
			Object o = c.children.get(i);
			if (o instanceof Cell2) {
				Cell2 d = (Cell2) o;
				if (d.y + d.offsetY < s || d.y + d.offsetY >= e)
					continue;
				o = copyOf(d);
				((Cell2) o).y -= s;
			}
			piece.children.add(o);
		}
		piece.sizeMode = "normal";
		piece.setBounds(0, 0, c.width, e - s);
		piece.measure();
		for (int i = piece.layoutCache.size() - 1; i >= 0; i--) {
			TextLine line = (TextLine) piece.layoutCache.get(i);
			if (line.top < s || line.top >= e)
				piece.layoutCache.remove(i);
			else
				line.top -= s;
		}
		return piece;
	}

	/**
	 * Rows from..to of table t in a copy of it, after copies of its header rows if head and before
	 * copies of its footer rows if foot.
	 */
	private static Cell2 tablePiece(TableElement t, int from, int to, boolean head, boolean foot) {
		String[] rows = t.rowHeights.split(",");
		int[] map = new int[rows.length];
		StringBuffer h = new StringBuffer();
		for (int r = 0, next = 0; r < rows.length; r++) {
			boolean in = (r >= from && r < to) || (head && r < t.headerRows) || (foot && r >= rows.length - t.statRows);
			map[r] = in ? next++ : -1;
			if (in)
				h.append(h.length() > 0 ? "," : "").append(rows[r]);
		}
		TableElement piece = (TableElement) t.createCopy(t.context);
		piece.children.clear();
		for (int i = 0; i < t.children.size(); i++) {
			Cell2 d = (Cell2) t.children.get(i);
			if (d.row >= 0 && d.row < rows.length && map[d.row] >= 0) {
				Cell2 copy = copyOf(d);
				copy.row = map[d.row];
				piece.children.add(copy);
			}
		}
		piece.rowHeights = h.toString();
		piece.layout();
		return piece;
	}

	private static Cell2 copyOf(Cell2 c) {
		try {
			return (Cell2) Element3.copyTree(c.context, c);
		} catch (HgException e) {
			throw new IllegalStateException(e);
		}
	}

	private void addHeading(OutlineNode2[] open, Paragraph2 p, int pageIndex, int left, int top) {
		int level = Math.min(p.headingLevel, open.length - 1);
		OutlineNode2 node = new OutlineNode2(p, level);
		node.pageIndex = pageIndex;
		node.left = doc.toPixels(left);
		node.top = doc.toPixels(top);
		OutlineNode2 parent = null;
		for (int l = level - 1; l > 0 && parent == null; l--)
			parent = open[l];
		(parent == null ? doc.headings : parent.children).add(node);
		open[level] = node;
		for (int l = level + 1; l < open.length; l++)
			open[l] = null;
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * The size of page i in pixels; all pages have the size of the page setup.
	 */
	public Dimension getPageDimension(int i) {
		PageSetup ps = doc.getPageSetup();
		return new Dimension(ps.getPixelWidth(), ps.getPixelHeight());
	}

	/**
	 * Paints page i into g, at the document's scale, and collects its hot spots.
	 */
	public void renderPage(Graphics2D g, int i) {
		draw(g, i, drawBack);
	}

	/**
	 * Paints page i for printing: the back cell only if the document prints it. The anchors are
	 * also given as links "@:" + name, the named targets of the "#" links.
	 */
	public void print(Graphics2D g, PageFormat format, int i) throws PrinterException {
		if (i < 0 || i >= pages.size())
			throw new PrinterException("no page " + i);
		draw(g, i, drawBack && doc.isPrintBack());
		for (int k = 0; k < anchors.size(); k++) {
			BoundedItem a = (BoundedItem) anchors.get(k);
			links.add(new BoundedItem("@:" + a.value, a.shape, i));
		}
	}

	private void draw(Graphics2D g, int i, boolean withBack) {
		links.clear();
		tips.clear();
		anchors.clear();
		widgets.clear();
		signatures.clear();
		imageLinks.clear();
		shapeLinks.clear();
		Graphics2D g2 = (Graphics2D) g.create();
		painter = Thread.currentThread();
		// the page that $[page] and the cells' visible conditions ask for
		doc.currentPage = i + 1;
		try {
			g2.scale(doc.scale, doc.scale);
			if (withBack)
				paintCell(g2, doc.backElement, i);
			// a page document's print leaves the back page out when the document says so
			if (g instanceof com.hg.jpd.JpdPageGraphics)
				((com.hg.jpd.JpdPageGraphics) g).endBack();
			paintCell(g2, (Cell2) pages.get(i), i);
			paintCell(g2, doc.frontElement, i);
		} finally {
			painter = null;
			g2.dispose();
		}
	}

	private void paintCell(Graphics2D g, Cell2 c, int i) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(c.x, c.y);
			c.paint(g2);
			collect(c, g2.getTransform(), i);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * The hot spots of c, its text and its child cells; at maps the cell's origin to the device.
	 */
	private void collect(Cell2 c, AffineTransform at, int i) {
		if (!c.isVisible())
			return;
		Shape s = at.createTransformedShape(new Rectangle(0, 0, c.width, c.height));
		if ("$SIGN$".equals(c.href)) {
			signatures.add(new BoundedItem(c.name, s, i));
		} else if (c.href != null && c.href.length() > 0) {
			BoundedItem link = new BoundedItem(c.href, s, i);
			links.add(link);
			(c instanceof ImageElement ? imageLinks : shapeLinks).add(link);
		}
		String cellTip = c.tooltip == null ? "" : c.tooltip;
		// "autotip": a box whose text does not fit it has the text as its tip, unless it has its own
		if (cellTip.length() == 0 && c.sizeMode.equals("autotip") && (c.extentX > c.width || c.extentY > c.height))
			cellTip = c.toString();
		if (cellTip.length() > 0)
			tips.add(new BoundedItem(cellTip, s, i));
		ArrayList lines = c.getLines();
		for (int k = 0; k < lines.size(); k++) {
			TextLine line = (TextLine) lines.get(k);
			if (line.vertical)
				continue;
			if (k == 0 || line.paragraph != ((TextLine) lines.get(k - 1)).paragraph) {
				if (line.paragraph.headingLevel > 0 && pages.contains(c)) {
					Shape a = at.createTransformedShape(new Rectangle(0, line.top, c.width, line.lineHeight));
					// named _H_n for the n-th heading, as the contents' links name them
					ArrayList h = doc.getHeadingList();
					int n = 0;
					while (n < h.size() && ((OutlineNode2) h.get(n)).element != line.paragraph)
						n++;
					anchors.add(new BoundedItem("_H_" + (n + 1), a, i));
				}
			}
			int x = c.getLeftPad() + line.start + line.spacing;
			for (int m = 0; m < line.items.size(); m++) {
				Object item = line.items.get(m);
				if (item instanceof TextRun2) {
					TextRun2 run = (TextRun2) item;
					int w = (int) run.getBounds().getWidth();
					String link = run.link == null ? "" : run.link;
					String tip = run.tooltip == null ? "" : run.tooltip;
					if (link.length() > 0 || tip.length() > 0) {
						Shape r = at.createTransformedShape(new Rectangle(x, line.top, w, line.lineHeight));
						if (link.length() > 0)
							links.add(new BoundedItem(link, r, i));
						if (tip.length() > 0)
							tips.add(new BoundedItem(tip, r, i));
					}
					x += w;
				} else if (item instanceof Cell2) {
					Cell2 cell = (Cell2) item;
					Point offset = cell.getOffset();
					AffineTransform t = new AffineTransform(at);
					// placed by its valign as TextLine draws it
					int dy = cell.verticalAlign.equals("top") ? line.lineHeight - offset.y
							: cell.verticalAlign.equals("center") ? (line.lineHeight - offset.y) / 2 : 0;
					t.translate(x, line.top + line.lineHeight - cell.height - dy);
					collect(cell, t, i);
					x += offset.x;
				}
			}
		}
		for (int k = 0; k < c.children.size(); k++) {
			if (c.children.get(k) instanceof Cell2) {
				Cell2 child = (Cell2) c.children.get(k);
				AffineTransform t = new AffineTransform(at);
				t.translate(child.x + child.offsetX, child.y + child.offsetY);
				collect(child, t, i);
			}
		}
	}
}
