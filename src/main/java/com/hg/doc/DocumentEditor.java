package com.hg.doc;

import com.hg.swing.MultiTransferable;
import com.hg.swing.TextValueComponent;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base of the editors (page, component, sheet): the paragraphs laid out into lines, a caret and a
 * text selection over them, and the components floating over the text or embedded in it.
 */
public class DocumentEditor extends JPanel implements DropTargetListener, DragGestureListener, TextValueComponent {

	public static final int DIR_UP = 0;
	public static final int DIR_DOWN = 1;
	public static final int DIR_LEFT = 2;
	public static final int DIR_RIGHT = 3;

	/**
	 * Element type names; the index picks the element class in createElementOfType,
	 * GridPanel.applyStyleToSelection and SheetPanel.setCellType. Index 9 has no type.
	 */
	public static final String[] TAG_NAMES = { "ellipse", "rectangle", "polygon", "path", "stext", "if",
			"for", "while", "table", "", "pageset", "crosstable", "group", "xtable", "img", "chart", "xdoc",
			"extele", "gshape", "html", "textfield", "cross", "barcode", "dic", "switch", "line", "http" };

	/** Cursor of the draw mode (drawing a new component with the mouse). */
	public static Cursor drawCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

	/**
	 * A caret position: line index, item index in the line and character offset in the item. A
	 * component item has offset 0 before it and 1 after it.
	 */
	public static class CaretPosition implements Comparable {
		public int line;
		public int item;
		public int offset;

		public CaretPosition() {
		}

		public CaretPosition(int line, int item, int offset) {
			this.line = line;
			this.item = item;
			this.offset = offset;
		}

		public int compareTo(Object o) {
			CaretPosition p = (CaretPosition) o;
			if (line != p.line)
				return line < p.line ? -1 : 1;
			if (item != p.item)
				return item < p.item ? -1 : 1;
			return offset == p.offset ? 0 : (offset < p.offset ? -1 : 1);
		}
	}

	/**
	 * The text selection, from start (inclusive) to end (exclusive).
	 */
	public static class Selection {
		public CaretPosition start = new CaretPosition();
		public CaretPosition end = new CaretPosition();

		public boolean hasRange() {
			return start.compareTo(end) != 0;
		}
	}

	public DocBuilder app;

	/** DocContext per paragraph, in document order. */
	public ArrayList paragraphs = new ArrayList();

	/** DocLine per laid-out line. */
	public ArrayList lines = new ArrayList();

	/** Components placed freely over the text. */
	public ArrayList floats = new ArrayList();

	/** Components that are items of a paragraph. */
	public ArrayList embedded = new ArrayList();

	/** Line range (x first, y last, inclusive) per page. */
	public ArrayList pageBreaks = new ArrayList();

	public CaretPosition caret = new CaretPosition();
	public CaretPosition anchor = new CaretPosition();
	public Selection selection = new Selection();

	public Point pressPoint = new Point();
	public Point dragPoint = new Point();

	public SelectionFrame selectionBox;

	/** A component that takes the keyboard input at the caret, if any. */
	protected JComponent editField;

	public boolean selected = false;
	public boolean dropping = false;
	public boolean boundsChanged = false;
	public boolean resizable = true;
	protected boolean editable = true;

	public DocumentEditor(DocBuilder app) {
		this.app = app;
		setLayout(null);
		setFocusable(true);
		selectionBox = new SelectionFrame(this, false);
	}

	/**
	 * Installs the mouse, key, focus and drop handling; subclasses with their own input replace it.
	 */
	protected void initComponents() {
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				app.setActiveComponent(DocumentEditor.this);
				repaint();
			}

			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					onDoubleClick(e);
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					if (!selected)
						notifySelect(e);
					showContextMenu(e);
				} else {
					onCanvasClick(e.getX(), e.getY(), e);
				}
			}

			public void mousePressed(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3) {
					onPressAt(e.getX(), e.getY(), e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3) {
					onReleaseAt(e.getX(), e.getY(), e);
				}
			}

			public void mouseEntered(MouseEvent e) {
				onMouseEnter(e);
			}

			public void mouseExited(MouseEvent e) {
				onMouseExit(e);
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				onDragAt(e.getX(), e.getY(), e);
			}

			public void mouseMoved(MouseEvent e) {
				updateCursor(e);
			}
		});
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				handleKeyTyped(e);
			}

			public void keyPressed(KeyEvent e) {
				handleKeyPressed(e);
			}

			public void keyReleased(KeyEvent e) {
			}
		});
		new DropTarget(this, this);
	}

	protected void createStatusBar() {
	}

	public Document2 getDocumentData() {
		return null;
	}

	// ---------------------------------------------------------------- layout

	protected int getLineWidth() {
		return getWidth() - getLeftInset() * 2;
	}

	protected int getTopInset() {
		return 0;
	}

	protected int getLeftInset() {
		return 0;
	}

	/**
	 * How far the lines move down from the top inset (a component's vertical alignment).
	 */
	protected int getTextShift() {
		return 0;
	}

	/**
	 * Height of the text on one page; without pages all lines go on one.
	 */
	protected int getPageHeight() {
		return Integer.MAX_VALUE;
	}

	public int getContentWidth() {
		return getLineWidth();
	}

	/**
	 * Lays every paragraph out at the line width and stacks the lines; a page ends where the next
	 * line would not fit or after a paragraph with a page break.
	 */
	protected void layoutLines() {
		// runs are new objects after a layout, so the positions are kept as paragraph offsets
		Object[] saved = { toParagraphOffset(caret), toParagraphOffset(anchor), toParagraphOffset(selection.start),
				toParagraphOffset(selection.end) };
		lines.clear();
		pageBreaks.clear();
		int width = getLineWidth();
		if (width <= 0) {
			pageBreaks.add(new Point(0, -1));
			return;
		}
		int pageHeight = getPageHeight();
		int y = 0;
		int pageStart = 0;
		int pageTop = 0;
		for (int i = 0; i < paragraphs.size(); i++) {
			DocContext ctx = (DocContext) paragraphs.get(i);
			ctx.paragraph.countAfter(i > 0 ? ((DocContext) paragraphs.get(i - 1)).paragraph : null);
			ArrayList ls = ctx.layout(width);
			for (int j = 0; j < ls.size(); j++) {
				DocLine line = (DocLine) ls.get(j);
				int h = line.top + line.height;
				if (lines.size() > pageStart && y + h - pageTop > pageHeight) {
					pageBreaks.add(new Point(pageStart, lines.size() - 1));
					pageStart = lines.size();
					pageTop = y + line.top;
				}
				// a line's top counts from its page's top, where the pages draw it
				line.top += y - pageTop;
				lines.add(line);
				if (j == ls.size() - 1) {
					y = pageTop + line.top + line.height;
				}
			}
			if (ctx.isBreakPage() && lines.size() > pageStart) {
				pageBreaks.add(new Point(pageStart, lines.size() - 1));
				pageStart = lines.size();
				pageTop = y;
			}
		}
		if (lines.size() > pageStart || pageBreaks.size() == 0) {
			pageBreaks.add(new Point(pageStart, lines.size() - 1));
		}
		caret = fromParagraphOffset(saved[0], caret);
		anchor = fromParagraphOffset(saved[1], anchor);
		selection.start = fromParagraphOffset(saved[2], selection.start);
		selection.end = fromParagraphOffset(saved[3], selection.end);
		markSelection();
		repaint();
	}

	public void rebuildParagraphs() {
		layoutLines();
	}

	protected void relayoutParagraph(DocContext paragraph) {
		layoutLines();
	}

	protected void syncCurrentParagraph() {
		DocLine line = getCurrentLine();
		relayoutParagraph(line != null ? line.context : null);
	}

	protected void relayoutFloating() {
		layoutLines();
		updateFrameBounds();
	}

	protected void updateFrameBounds() {
		Rectangle r = getSelectionBounds();
		if (r.width > 0) {
			selectionBox.setBounds(r);
		}
		repaint();
	}

	/**
	 * The area the content is painted in.
	 */
	public Shape getClipShape(Graphics2D g) {
		return new Rectangle(getLeftInset(), getTopInset(), getWidth() - getLeftInset() * 2,
				getHeight() - getTopInset() * 2);
	}

	/**
	 * Paints the lines and, while the editor has the focus, the caret.
	 */
	protected void paintText(Graphics g) {
		for (int i = 0; i < lines.size(); i++) {
			DocLine line = (DocLine) lines.get(i);
			line.paintLine(g, getLeftInset(), getTopInset() + getTextShift() + line.top, false);
		}
		paintCaret(g);
	}

	/**
	 * The caret, while the editor has the focus.
	 */
	protected void paintCaret(Graphics g) {
		if (isTextEditing() && lines.size() > 0) {
			Point p = getPointOf(caret);
			g.setColor(Color.BLACK);
			g.drawLine(p.x, p.y, p.x, p.y + getCurrentLine().height);
		}
	}

	/**
	 * Marks the selected characters on the runs, which draw them inverted.
	 */
	private void markSelection() {
		ArrayList flat = flatItems();
		int s = flatIndex(selection.start), e = flatIndex(selection.end);
		for (int k = 0; k < flat.size(); k++) {
			Object o = ((Object[]) flat.get(k))[2];
			if (o instanceof TextRun3) {
				TextRun3 run = (TextRun3) o;
				if (!selection.hasRange() || k < s || k > e) {
					run.clearRange();
				} else {
					run.setRange(k == s ? selection.start.offset : 0, k == e ? selection.end.offset : run.getText().length());
				}
			}
		}
	}

	// ---------------------------------------------------------------- caret and hit test

	public DocLine getCurrentLine() {
		if (lines.size() == 0)
			return null;
		return (DocLine) lines.get(Math.min(caret.line, lines.size() - 1));
	}

	public Object getCurrentItem() {
		DocLine line = getCurrentLine();
		if (line == null || line.items.size() == 0)
			return null;
		return line.items.get(Math.min(caret.item, line.items.size() - 1));
	}

	protected DocLine findLineAt(Point point) {
		if (lines.size() == 0)
			return null;
		int y = point.y - getTopInset() - getTextShift();
		for (int i = 0; i < lines.size(); i++) {
			DocLine line = (DocLine) lines.get(i);
			if (y < line.top + line.height)
				return line;
		}
		return (DocLine) lines.get(lines.size() - 1);
	}

	protected CaretPosition findCaretAt(Point point) {
		DocLine line = findLineAt(point);
		CaretPosition pos = new CaretPosition();
		if (line == null)
			return pos;
		pos.line = lines.indexOf(line);
		int x = point.x - getLeftInset() - line.indent - line.getLeadingWidth();
		for (int i = 0; i < line.items.size(); i++) {
			Object o = line.items.get(i);
			int w = itemWidth(o);
			pos.item = i;
			if (x < w || i == line.items.size() - 1) {
				if (o instanceof TextRun3) {
					TextRun3 run = (TextRun3) o;
					int len = run.getText().length();
					pos.offset = len;
					for (int k = 0; k < len; k++) {
						int a = run.measure(0, k), b = run.measure(0, k + 1);
						if (x < (a + b) / 2) {
							pos.offset = k;
							break;
						}
					}
				} else {
					pos.offset = x < w / 2 ? 0 : 1;
				}
				return pos;
			}
			x -= w;
		}
		return pos;
	}

	public Point getPointOf(CaretPosition pos) {
		Point p = getPointOf(pos, 0);
		if (lines.size() > 0)
			p.y += ((DocLine) lines.get(0)).top;
		p.translate(getLeftInset(), getTopInset() + getTextShift());
		return p;
	}

	/**
	 * The caret point relative to the top of the given first line and to the line start.
	 */
	public Point getPointOf(CaretPosition pos, int firstLine) {
		if (lines.size() == 0)
			return new Point(0, 0);
		CaretPosition c = clamp(pos);
		DocLine line = (DocLine) lines.get(c.line);
		int top = ((DocLine) lines.get(Math.max(0, Math.min(firstLine, lines.size() - 1)))).top;
		int x;
		if (line.items.size() == 0) {
			x = line.indent + line.getLeadingWidth();
		} else if (!(line.items.get(c.item) instanceof TextRun3) && c.offset == 0) {
			x = c.item == 0 ? line.indent + line.getLeadingWidth() : line.getItemBounds(c.item - 1, itemLength(line.items.get(c.item - 1))).x;
		} else {
			x = line.getItemBounds(c.item, c.offset).x;
		}
		return new Point(x, line.top - top);
	}

	public Point getCaretPoint() {
		return getPointOf(caret);
	}

	public void setSelection(CaretPosition a, CaretPosition b) {
		if (a.compareTo(b) <= 0) {
			selection.start = copy(a);
			selection.end = copy(b);
		} else {
			selection.start = copy(b);
			selection.end = copy(a);
		}
		markSelection();
		repaint();
	}

	public void moveCaretRight() {
		DocLine line = getCurrentLine();
		if (line == null)
			return;
		if (line.items.size() > 0 && caret.offset < itemLength(line.items.get(caret.item))) {
			caret.offset++;
		} else if (caret.item + 1 < line.items.size()) {
			caret.item++;
			caret.offset = Math.min(1, itemLength(line.items.get(caret.item)));
		} else if (caret.line + 1 < lines.size()) {
			caret = new CaretPosition(caret.line + 1, 0, 0);
		}
		syncEditor();
		repaint();
	}

	protected void moveCaretLeft() {
		DocLine line = getCurrentLine();
		if (line == null)
			return;
		if (caret.offset > 0) {
			caret.offset--;
		} else if (caret.item > 0) {
			caret.item--;
			caret.offset = Math.max(0, itemLength(line.items.get(caret.item)) - 1);
		} else if (caret.line > 0) {
			DocLine prev = (DocLine) lines.get(caret.line - 1);
			caret = new CaretPosition(caret.line - 1, Math.max(0, prev.items.size() - 1), 0);
			caret.offset = prev.items.size() > 0 ? itemLength(prev.items.get(caret.item)) : 0;
		}
		syncEditor();
		repaint();
	}

	/**
	 * Moves the caret one line up or down at the same x.
	 */
	protected void moveCaretVertically(int lineStep) {
		int target = caret.line + lineStep;
		if (target < 0 || target >= lines.size())
			return;
		Point p = getPointOf(caret);
		DocLine line = (DocLine) lines.get(target);
		caret = findCaretAt(new Point(p.x, getPointOf(new CaretPosition(target, 0, 0)).y + line.height / 2));
		syncEditor();
		repaint();
	}

	/**
	 * Brings the caret into view; subclasses with an edit field place it at the caret.
	 */
	protected void syncEditor() {
		if (lines.size() > 0) {
			Point p = getPointOf(caret);
			scrollRectToVisible(new Rectangle(p.x, p.y, 1, getCurrentLine().height));
		}
	}

	protected void onPageDown(KeyEvent e) {
		moveCaretVertically(Math.max(1, Math.min(lines.size() - 1 - caret.line, getVisibleRect().height / 20)));
	}

	protected void onPageUp(KeyEvent e) {
		moveCaretVertically(-Math.max(1, Math.min(caret.line, getVisibleRect().height / 20)));
	}

	public boolean isTextEditing() {
		return isFocusOwner() && editable;
	}

	public boolean isReadOnly() {
		return !editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	/**
	 * Whether this editor is an item in the text of its parent editor.
	 */
	public boolean isEmbeddedInParent() {
		return getParent() instanceof DocumentEditor && ((DocumentEditor) getParent()).embedded.contains(this);
	}

	public boolean hasAnyContent() {
		if (floats.size() > 0 || embedded.size() > 0)
			return true;
		for (int i = 0; i < paragraphs.size(); i++) {
			ArrayList items = ((DocContext) paragraphs.get(i)).items;
			for (int j = 0; j < items.size(); j++) {
				if (!(items.get(j) instanceof TextRun3) || ((TextRun3) items.get(j)).getText().length() > 0)
					return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- input

	protected void onPressAt(int x, int y, MouseEvent e) {
		pressPoint.setLocation(x, y);
		dragPoint.setLocation(x, y);
		requestFocus();
		if (!e.isShiftDown() && !e.isControlDown())
			clearOtherSelections(null);
		notifySelect(e);
		if (app.getSidebarSize() != 0) {
			// a palette tool is chosen: the drag draws the new component's frame
			selectionBox.setMode(SelectionFrame.MODE_SNAP);
			selectionBox.setFrame(x, y, 0, 0);
		} else if (lines.size() > 0) {
			caret = findCaretAt(new Point(x, y));
			if (e.isShiftDown()) {
				setSelection(anchor, caret);
			} else {
				anchor = copy(caret);
				setSelection(caret, caret);
			}
			syncEditor();
		}
	}

	protected void onDragAt(int x, int y, MouseEvent e) {
		dragPoint.setLocation(x, y);
		if (app.getSidebarSize() != 0) {
			selectionBox.setFrameFromDiagonal(pressPoint, dragPoint);
			repaint();
		} else if (lines.size() > 0) {
			caret = findCaretAt(new Point(x, y));
			setSelection(anchor, caret);
		}
	}

	protected void onReleaseAt(int x, int y, MouseEvent e) {
		dragPoint.setLocation(x, y);
		if (app.getSidebarSize() != 0) {
			// the palette's figure takes the drawn frame (a click gives it its default size)
			Rectangle r = new Rectangle(pressPoint);
			r.add(dragPoint);
			ComponentBase el = app.sidePalette.createSelectedFigure();
			int grid = app.getGridSize();
			el.setBounds(r.x - grid, r.y - grid, r.width + grid * 2, r.height + grid * 2);
			selectionBox.setMode(SelectionFrame.MODE_NONE);
			insertElement(el);
			app.selectComponent(el, true);
			app.refreshCurrentPage();
			return;
		}
		if (selection.hasRange())
			app.appActions.applyBrush(this);
		repaint();
	}

	protected void onCanvasClick(int x, int y, MouseEvent e) {
	}

	protected void onMouseEnter(MouseEvent e) {
	}

	protected void onMouseExit(MouseEvent e) {
	}

	protected void updateCursor(MouseEvent e) {
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	protected void showContextMenu(MouseEvent e) {
		app.editActions.show(this, e.getX(), e.getY());
	}

	/**
	 * Makes this editor the active one.
	 */
	protected void notifySelect(MouseEvent e) {
		app.setActiveComponent(this);
	}

	/**
	 * Selects the item under the mouse.
	 */
	protected void onDoubleClick(MouseEvent e) {
		if (lines.size() > 0) {
			caret = findCaretAt(e.getPoint());
			getRunsAround(true);
		}
	}

	protected void handleKeyPressed(KeyEvent e) {
		if (lines.size() == 0)
			return;
		int code = e.getKeyCode();
		boolean moved = true;
		if (code == KeyEvent.VK_LEFT) {
			moveCaretLeft();
		} else if (code == KeyEvent.VK_RIGHT) {
			moveCaretRight();
		} else if (code == KeyEvent.VK_UP) {
			moveCaretVertically(-1);
		} else if (code == KeyEvent.VK_DOWN) {
			moveCaretVertically(1);
		} else if (code == KeyEvent.VK_HOME) {
			caret = new CaretPosition(caret.line, 0, 0);
		} else if (code == KeyEvent.VK_END) {
			DocLine line = getCurrentLine();
			int n = line.items.size();
			caret = new CaretPosition(caret.line, Math.max(0, n - 1), n > 0 ? itemLength(line.items.get(n - 1)) : 0);
		} else if (code == KeyEvent.VK_PAGE_DOWN) {
			onPageDown(e);
		} else if (code == KeyEvent.VK_PAGE_UP) {
			onPageUp(e);
		} else {
			moved = false;
			if (editable && (code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE)) {
				// selected components go first (the active one's, when another editor has the focus)
				if (app.getActiveComponent() != this || !selection.hasRange() && getSelectedItems().size() > 0) {
					((javax.swing.Action) app.editActions.actions().get("delete")).actionPerformed(null);
					return;
				}
				if (!selection.hasRange()) {
					CaretPosition from = copy(caret);
					if (code == KeyEvent.VK_DELETE)
						moveCaretRight();
					else
						moveCaretLeft();
					setSelection(from, caret);
				}
				deleteSelection();
			}
		}
		if (moved) {
			if (e.isShiftDown()) {
				setSelection(anchor, caret);
			} else {
				anchor = copy(caret);
				setSelection(caret, caret);
			}
			syncEditor();
		}
	}

	protected void handleKeyTyped(KeyEvent e) {
		char ch = e.getKeyChar();
		if (!editable || e.isControlDown() || e.isAltDown() || ch == KeyEvent.CHAR_UNDEFINED || ch == '\b'
				|| ch == 0x7F || ch == 0x1B || (ch < ' ' && ch != '\n' && ch != '\t'))
			return;
		insertText(String.valueOf(ch));
	}

	// ---------------------------------------------------------------- selection

	public boolean hasSelection() {
		return selection.hasRange() || getSelectedItems().size() > 0;
	}

	public boolean hasMultipleSelected() {
		return getSelectedItems().size() > 1;
	}

	/**
	 * The selected floating and embedded components.
	 */
	protected ArrayList getSelectedItems() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < floats.size(); i++) {
			if (((DocumentEditor) floats.get(i)).selected)
				list.add(floats.get(i));
		}
		for (int i = 0; i < embedded.size(); i++) {
			if (((DocumentEditor) embedded.get(i)).selected)
				list.add(embedded.get(i));
		}
		return list;
	}

	public Rectangle getSelectionBounds() {
		Rectangle r = null;
		ArrayList items = getSelectedItems();
		for (int i = 0; i < items.size(); i++) {
			Rectangle b = ((DocumentEditor) items.get(i)).getBounds();
			r = r == null ? b : r.union(b);
		}
		return r == null ? new Rectangle() : r;
	}

	public void selectAll() {
		if (lines.size() > 0) {
			DocLine last = (DocLine) lines.get(lines.size() - 1);
			int n = last.items.size();
			setSelection(new CaretPosition(),
					new CaretPosition(lines.size() - 1, Math.max(0, n - 1), n > 0 ? itemLength(last.items.get(n - 1)) : 0));
		}
		for (int i = 0; i < floats.size(); i++) {
			((DocumentEditor) floats.get(i)).selected = true;
		}
		repaint();
	}

	/**
	 * Clears the selection flag of every component but the given one.
	 */
	public void clearOtherSelections(ComponentBase keep) {
		ArrayList all = new ArrayList(floats);
		all.addAll(embedded);
		for (int i = 0; i < all.size(); i++) {
			DocumentEditor c = (DocumentEditor) all.get(i);
			if (c != keep && c.selected) {
				c.selected = false;
				c.repaint();
			}
		}
		repaint();
	}

	/**
	 * Puts the caret after the given embedded component and selects it in the text.
	 */
	public void selectEmbedded(DocumentEditor child) {
		for (int i = 0; i < lines.size(); i++) {
			int k = ((DocLine) lines.get(i)).items.indexOf(child);
			if (k >= 0) {
				// the caret before the component, so its point is where the component is
				caret = new CaretPosition(i, k, 0);
				anchor = new CaretPosition(i, k, 1);
				setSelection(anchor, caret);
				return;
			}
		}
	}

	/**
	 * Selects the text run at the caret and returns the runs selected.
	 */
	public ArrayList getRunsAround(boolean select) {
		ArrayList list = new ArrayList();
		Object item = getCurrentItem();
		if (item instanceof TextRun3) {
			list.add(item);
			if (select) {
				int k = getCurrentLine().items.indexOf(item);
				anchor = new CaretPosition(caret.line, k, 0);
				caret = new CaretPosition(caret.line, k, ((TextRun3) item).getText().length());
				setSelection(anchor, caret);
			}
		}
		return list;
	}

	/**
	 * A component holding copies of the selected text and components, placed at the selection
	 * (atCursor) or at the origin; split keeps the paragraphs apart.
	 */
	public ComponentBase createElementFromSelection(Document2 doc, boolean atCursor, boolean split) {
		Cell2 cell = new Cell2(doc);
		if (selection.hasRange()) {
			ArrayList flat = flatItems();
			int s = flatIndex(selection.start), e = flatIndex(selection.end);
			Paragraph2 par = null;
			DocContext ctx = null;
			for (int k = s; k <= e && k < flat.size(); k++) {
				Object[] f = (Object[]) flat.get(k);
				DocLine line = (DocLine) f[0];
				Object o = f[2];
				if (line.context != ctx) {
					ctx = line.context;
					if (par == null || split) {
						par = new Paragraph2(doc, ctx.paragraph.getAttributes());
						cell.children.add(par);
					}
				}
				int a = k == s ? selection.start.offset : 0;
				int b = k == e ? selection.end.offset : itemLength(o);
				if (o instanceof TextRun3) {
					String t = ((TextRun3) o).getText();
					if (b > a)
						par.children.add(new TextRun2(((TextRun3) o).run, t.substring(a, Math.min(b, t.length()))));
				} else if (a == 0 && b > 0) {
					par.children.add(copyOf((ComponentBase) o, doc));
				}
			}
		}
		ArrayList items = getSelectedItems();
		Rectangle r = getSelectionBounds();
		for (int i = 0; i < items.size(); i++) {
			ComponentBase c = (ComponentBase) items.get(i);
			if (floats.contains(c)) {
				Cell2 e = (Cell2) copyOf(c, doc);
				e.x = app.toUnits(c.getX() - r.x);
				e.y = app.toUnits(c.getY() - r.y);
				cell.children.add(e);
				cell.width = app.toUnits(r.width);
				cell.height = app.toUnits(r.height);
			}
		}
		ComponentBase result = ComponentBase.forElement(app, cell);
		if (atCursor && lines.size() > 0) {
			result.setLocation(getPointOf(selection.hasRange() ? selection.start : caret));
		} else if (r.width > 0) {
			result.setLocation(r.getLocation());
		}
		return result;
	}

	/** The component's element with its text and children (clone copies no children). */
	static Element3 copyOf(ComponentBase c, Document2 doc) {
		try {
			return Element3.copyTree(doc, c.syncElement());
		} catch (com.hg.util.HgException ex) {
			return (Element3) c.syncElement().clone();
		}
	}

	// ---------------------------------------------------------------- clipboard and drag and drop

	/**
	 * Copies the selection to the system clipboard as xml, xdoc, json, svg, txt, img or imguri.
	 */
	public void copySelection(String format) {
		Cell2 cell = (Cell2) createElementFromSelection(getDocumentData(), false, true).syncElement();
		Transferable t;
		if (format.equals("img")) {
			t = new MultiTransferable(new Object[] { Cell2.toImage(cell) }, new DataFlavor[] { DataFlavor.imageFlavor });
		} else {
			String s;
			if (format.equals("xdoc") || format.equals("json") || format.equals("share")) {
				// the selected paragraphs and floats as the document's own, the floats at their place
				Document2 doc = new Document2();
				for (int i = 0; i < cell.children.size(); i++) {
					Element3 e = (Element3) cell.children.get(i);
					if (e instanceof Paragraph2) {
						doc.paragraphs.add(e);
					} else {
						((Cell2) e).x += cell.x;
						((Cell2) e).y += cell.y;
						doc.elements.add(e);
					}
				}
				// "share": written as the shared .xdoc file, which goes on the clipboard
				if (format.equals("share")) {
					Features.copyShare(doc);
					return;
				}
				s = format.equals("json") ? XdocCodec.toJsonText(doc) : AttributeUtil.toXml(doc);
			} else if (format.equals("svg")) {
				s = DocumentExporter.toSvgString(cell);
			} else if (format.equals("txt")) {
				s = DocTextWriter.toText(cell, false);
			} else if (format.equals("imguri")) {
				s = ImageUtil.encode(Cell2.toImage(cell));
			} else {
				s = AttributeUtil.toXml(cell);
			}
			t = new StringSelection(s);
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
	}

	public void copyAsDocument() {
		copySelection("xdoc");
	}

	public void cutSelection() {
		copyAsDocument();
		deleteSelectedAll();
	}

	public void pasteAtCaret() {
		pasteTransferable(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null), getCaretPoint());
		app.refreshCurrentPage();
	}

	/**
	 * Pastes a binding or the elements dragged from the Data tab or the ParamAndData tree, files
	 * (documents are loaded in the background), images, element or document XML, document JSON and
	 * plain text at the point.
	 */
	protected void pasteTransferable(Transferable t, Point p) {
		if (t == null)
			return;
		try {
			DataFlavor dragged = offers(t, BindingHelper.xdataFlavor) ? BindingHelper.xdataFlavor
					: offers(t, BindingHelper.varTreeFlavor) ? BindingHelper.varTreeFlavor : null;
			String[] xml = dragged == null ? new String[0] : (String[]) t.getTransferData(dragged);
			if (offers(t, BindingHelper.bindFlavor)) {
				pasteString((String) t.getTransferData(BindingHelper.bindFlavor));
			} else if (xml.length > 0 && !"__blank".equals(BuildInfo.parseElement(getDocumentData(), xml[0]).linkTarget)) {
				// the elements at the point (a table puts them in its cell); a Text drag (BindingHelper.createElement
				// marks its cell __blank) goes in as text below
				for (int i = 0; i < xml.length; i++) {
					Cell2 e = BuildInfo.parseElement(getDocumentData(), xml[i]);
					renameTaken(e, app.getCurrentPage().collectDocument());
					ComponentBase c = ComponentBase.forElement(app, e);
					c.setLocation(p);
					insertElement(c);
				}
			} else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
				for (int i = 0; i < files.size(); i++) {
					new DocumentEditor$5(this, this, ((File) files.get(i)).getPath(), p).start();
				}
			} else if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				Image im = (Image) t.getTransferData(DataFlavor.imageFlavor);
				BufferedImage bi = ImageUtil.toBufferedImage(im);
				pasteElement(ComponentBase.forElement(app, DocumentTransferHandler.imageToFrame(getDocumentData(), bi, "")), p);
			} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String s = (String) t.getTransferData(DataFlavor.stringFlavor);
				if (s.trim().startsWith("<")) {
					org.dom4j.Element root = XmlUtil.parseText(s.trim()).getRootElement();
					if (root.getName().equals("xdoc")) {
						pasteDocument(AttributeUtil.fromElement(root), p);
					} else {
						Element3 e = AttributeUtil.fromXml(getDocumentData(), root);
						if (e instanceof Cell2) {
							renameTaken(e, app.getCurrentPage().collectDocument());
							pasteElement(ComponentBase.forElement(app, (Cell2) e), p);
						} else {
							pasteText(s);
						}
					}
				} else if (s.trim().startsWith("{")) {
					// a document copied as JSON; other text in braces goes in as text
					Document2 doc = null;
					try {
						doc = XdocCodec.parseXdoc(s.trim());
					} catch (com.hg.util.HgException ex) {
						pasteText(s);
					}
					pasteDocument(doc, p);
				} else {
					pasteText(s);
				}
			}
		} catch (Exception ex) {
			app.showMessage(ex.getMessage());
		}
	}

	/**
	 * Whether t offers the flavor itself: the document's own flavors are all equal, so they are told
	 * apart by identity.
	 */
	private static boolean offers(Transferable t, DataFlavor f) {
		DataFlavor[] flavors = t.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i] == f)
				return true;
		}
		return false;
	}

	protected void pasteText(String text) {
		insertText(text);
	}

	/**
	 * A dropped binding goes in as text; a component takes it as its binding.
	 */
	protected void pasteString(String string) {
		pasteText(string);
	}

	/**
	 * Puts the component into the text at the point; it replaces the selected text only when the
	 * point lies in it (a paste at the caret).
	 */
	public void pasteElement(ComponentBase el, Point p) {
		if (lines.size() > 0) {
			caret = findCaretAt(p);
			if (caret.compareTo(selection.start) < 0 || caret.compareTo(selection.end) > 0)
				setSelection(caret, caret);
		}
		insertElementInline(el);
	}

	/**
	 * Inserts the document's paragraphs at the caret, the first joining the text before it and the
	 * last the text after it, and its floats offset by the point.
	 */
	protected void pasteDocument(Document2 doc, Point p) {
		if (doc == null)
			return;
		DocLine line = getCurrentLine();
		DocContext head = line == null || doc.paragraphs.size() == 0 ? null : line.context;
		if (head != null)
			splitParagraph();
		int index = head == null ? paragraphs.size() : paragraphs.indexOf(head) + 1;
		Document2 used = app.getCurrentPage().collectDocument();
		for (int i = 0; i < doc.paragraphs.size(); i++) {
			Paragraph2 par = (Paragraph2) doc.paragraphs.get(i);
			renameTaken(par, used);
			par.setContext(getDocumentData());
			DocContext ctx = new DocContext(app, par);
			for (int j = 0; j < ctx.items.size(); j++) {
				if (ctx.items.get(j) instanceof ComponentBase)
					addEmbedded((ComponentBase) ctx.items.get(j));
			}
			paragraphs.add(index + i, ctx);
		}
		Object[] end = null;
		if (head != null) {
			int k = index + doc.paragraphs.size() - 1;
			DocContext last = k == index ? head : (DocContext) paragraphs.get(k);
			join(head, (DocContext) paragraphs.get(index));
			int n = 0;
			for (int i = 0; i < last.items.size(); i++)
				n += itemLength(last.items.get(i));
			end = new Object[] { last, Integer.valueOf(n) };
			join(last, (DocContext) paragraphs.get(paragraphs.indexOf(last) + 1));
		}
		for (int i = 0; i < doc.elements.size(); i++) {
			Cell2 e = (Cell2) doc.elements.get(i);
			renameTaken(e, used);
			e.setContext(getDocumentData());
			ComponentBase c = ComponentBase.forElement(app, e);
			c.setLocation(c.getX() + p.x, c.getY() + p.y);
			addFloating(c);
		}
		layoutLines();
		if (end != null) {
			caret = fromParagraphOffset(end, caret);
			anchor = copy(caret);
			setSelection(caret, caret);
		}
	}

	/**
	 * A pasted element and its children whose names the document already uses get new ones.
	 */
	static void renameTaken(Element3 e, Document2 used) {
		while (used.findByName(e.name) != null)
			e.generateName();
		for (int i = 0; i < e.children.size(); i++)
			renameTaken((Element3) e.children.get(i), used);
	}

	public boolean isCdocEditor(ComponentBase el) {
		return el.element instanceof CdocComponent;
	}

	/**
	 * Pastes the sub-document of the component: the embedded one, else the one at its source.
	 */
	public void insertCdoc(CdocComponent cdoc) {
		if (cdoc.owner != null) {
			pasteDocument(cdoc.owner, new Point(0, 0));
		} else if (cdoc.src.length() > 0) {
			new DocumentEditor$5(this, this, cdoc.src, new Point(0, 0)).start();
		}
	}

	public void dragEnter(DropTargetDragEvent e) {
		dropping = true;
		repaint();
	}

	public void dragOver(DropTargetDragEvent e) {
		if (lines.size() > 0) {
			caret = findCaretAt(e.getLocation());
			repaint();
		}
	}

	public void dropActionChanged(DropTargetDragEvent e) {
	}

	public void dragExit(DropTargetEvent e) {
		dropping = false;
		repaint();
	}

	public void drop(DropTargetDropEvent e) {
		dropping = false;
		e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		pasteTransferable(e.getTransferable(), e.getLocation());
		e.dropComplete(true);
		repaint();
	}

	public void dragGestureRecognized(DragGestureEvent e) {
		// only a press where the move cursor shows (a selection's border) drags; elsewhere a drag selects
		if (hasSelection() && getCursor().getType() == Cursor.MOVE_CURSOR) {
			Cell2 cell = (Cell2) createElementFromSelection(getDocumentData(), false, true).syncElement();
			e.startDrag(null, new StringSelection(AttributeUtil.toXml(cell)));
		}
	}

	// ---------------------------------------------------------------- insert and delete

	/**
	 * Inserts the text at the caret, replacing the selected text; a line feed starts a new paragraph.
	 */
	public void insertText(String text) {
		app.refreshCurrentPage();
		if (selection.hasRange())
			deleteSelection();
		String[] parts = text.split("\n", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				splitParagraph();
			insertPlain(parts[i]);
		}
		layoutLines();
		syncEditor();
		app.refreshCurrentPage();
	}

	private void insertPlain(String s) {
		Object item = getCurrentItem();
		DocLine line = getCurrentLine();
		if (line == null || s.length() == 0)
			return;
		TextRun3 run;
		int offset;
		if (item instanceof TextRun3) {
			run = (TextRun3) item;
			offset = Math.min(caret.offset, run.getText().length());
		} else {
			DocContext ctx = line.context;
			run = new TextRun3(ctx);
			int k = item == null ? ctx.items.size() : ctx.items.indexOf(item) + (caret.offset > 0 ? 1 : 0);
			ctx.items.add(Math.max(0, k), run);
			line.items.add(item == null ? 0 : line.items.indexOf(item) + (caret.offset > 0 ? 1 : 0), run);
			offset = 0;
		}
		String t = run.getText();
		run.setText(t.substring(0, offset) + s + t.substring(offset));
		caret.item = line.items.indexOf(run);
		caret.offset = offset + s.length();
		anchor = copy(caret);
		selection.start = copy(caret);
		selection.end = copy(caret);
		placeCaret(run, caret.offset);
	}

	/**
	 * Cuts the caret's paragraph at the caret; the rest becomes a new paragraph after it.
	 */
	private void splitParagraph() {
		DocLine line = getCurrentLine();
		if (line == null)
			return;
		DocContext ctx = line.context;
		Object item = getCurrentItem();
		int k = item == null ? ctx.items.size() : ctx.items.indexOf(item);
		ArrayList rest = new ArrayList();
		if (item instanceof TextRun3) {
			rest.add(((TextRun3) item).splitAt(Math.min(caret.offset, ((TextRun3) item).getText().length())));
			k++;
		} else if (item != null && caret.offset > 0) {
			k++;
		}
		while (k >= 0 && k < ctx.items.size()) {
			rest.add(ctx.items.remove(k));
		}
		DocContext next = new DocContext(app, new Paragraph2(getDocumentData(), ctx.paragraph.getAttributes()));
		next.paragraph.generateName();
		for (int i = 0; i < rest.size(); i++) {
			if (rest.get(i) instanceof TextRun3)
				((TextRun3) rest.get(i)).context = next;
		}
		if (rest.size() == 0 || !(rest.get(0) instanceof TextRun3))
			rest.add(0, new TextRun3(next));
		next.items.addAll(rest);
		if (ctx.items.size() == 0)
			ctx.items.add(new TextRun3(ctx));
		paragraphs.add(paragraphs.indexOf(ctx) + 1, next);
		layoutLines();
		caret = fromParagraphOffset(new Object[] { next, Integer.valueOf(0) }, caret);
	}

	/**
	 * Appends the items of the later paragraph last to first; the paragraphs after first up to last
	 * go.
	 */
	private void join(DocContext first, DocContext last) {
		int i1 = paragraphs.indexOf(first), i2 = paragraphs.indexOf(last);
		for (int i = 0; i < last.items.size(); i++) {
			if (last.items.get(i) instanceof TextRun3)
				((TextRun3) last.items.get(i)).context = first;
		}
		first.items.addAll(last.items);
		for (int i = i2; i > i1; i--) {
			paragraphs.remove(i);
		}
	}

	/**
	 * Puts the component into the text at the caret.
	 */
	public void insertElementInline(ComponentBase el) {
		if (selection.hasRange())
			deleteSelection();
		DocLine line = getCurrentLine();
		if (line == null)
			return;
		DocContext ctx = line.context;
		Object item = getCurrentItem();
		int k;
		if (item instanceof TextRun3) {
			k = ctx.items.indexOf(item);
			int off = Math.min(caret.offset, ((TextRun3) item).getText().length());
			if (off > 0) {
				TextRun3 rest = ((TextRun3) item).splitAt(off);
				ctx.items.add(k + 1, rest);
				k++;
			}
		} else {
			k = item == null ? ctx.items.size() : ctx.items.indexOf(item) + (caret.offset > 0 ? 1 : 0);
		}
		ctx.items.add(Math.max(0, k), el);
		addEmbedded(el);
		layoutLines();
		placeCaret(el, 1);
		syncEditor();
	}

	/**
	 * Adds the component as a float at the location it has.
	 */
	protected void insertElement(ComponentBase el) {
		addFloating(el);
		clearOtherSelections(el);
		el.selected = true;
		repaint();
	}

	public void addFloating(ComponentBase item) {
		floats.add(item);
		add(item, 0);
		repaint();
	}

	public void addFloatingAt(ComponentBase item, Point p) {
		item.setLocation(p);
		addFloating(item);
	}

	public void removeFloating(ComponentBase item) {
		floats.remove(item);
		remove(item);
		repaint();
	}

	public void addEmbedded(ComponentBase item) {
		embedded.add(item);
		add(item);
	}

	public void removeEmbedded(ComponentBase item) {
		embedded.remove(item);
		remove(item);
	}

	public void removeSelectedFloats() {
		ArrayList items = getSelectedItems();
		for (int i = 0; i < items.size(); i++) {
			if (floats.contains(items.get(i)))
				removeFloating((ComponentBase) items.get(i));
		}
	}

	/**
	 * Deletes the selected text and the components inside it; paragraphs the range crosses are
	 * joined.
	 */
	protected void deleteSelection() {
		if (!selection.hasRange())
			return;
		app.refreshCurrentPage();
		ArrayList flat = flatItems();
		int s = flatIndex(selection.start), e = flatIndex(selection.end);
		if (s < 0 || s >= flat.size())
			return;
		DocContext first = ((DocLine) ((Object[]) flat.get(s))[0]).context;
		DocContext last = ((DocLine) ((Object[]) flat.get(Math.min(e, flat.size() - 1)))[0]).context;
		for (int k = s; k <= e && k < flat.size(); k++) {
			Object[] f = (Object[]) flat.get(k);
			DocContext ctx = ((DocLine) f[0]).context;
			Object o = f[2];
			int a = k == s ? selection.start.offset : 0;
			int b = k == e ? selection.end.offset : itemLength(o);
			if (o instanceof TextRun3) {
				String t = ((TextRun3) o).getText();
				a = Math.min(a, t.length());
				b = Math.min(b, t.length());
				if (b > a)
					((TextRun3) o).setText(t.substring(0, a) + t.substring(b));
				if (((TextRun3) o).getText().length() == 0 && ctx.items.size() > 1)
					ctx.items.remove(o);
			} else if (a == 0 && b > 0) {
				ctx.items.remove(o);
				removeEmbedded((ComponentBase) o);
			}
		}
		if (first != last)
			join(first, last);
		if (first.items.size() == 0)
			first.items.add(new TextRun3(first));
		caret = copy(selection.start);
		anchor = copy(caret);
		selection.end = copy(caret);
		layoutLines();
		syncEditor();
		app.refreshCurrentPage();
	}

	public void deleteSelectedAll() {
		removeSelectedFloats();
		deleteSelection();
		repaint();
		app.refreshCurrentPage();
	}

	/** The text of the paragraphs, one a line: what the text editor of the edit menu shows. */
	public String getValueText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < paragraphs.size(); i++)
			sb.append(i > 0 ? "\n" : "").append(((DocContext) paragraphs.get(i)).getParagraphData());
		return sb.toString();
	}

	public void setValueText(String value) {
		replaceText(value);
	}

	/**
	 * Replaces the whole text.
	 */
	public void replaceText(String text) {
		selectAll();
		deleteSelection();
		insertText(text);
	}

	/**
	 * Replaces the component by a new one of the type, at the same place.
	 */
	public ComponentBase replaceElement(ComponentBase el, String type) {
		ComponentBase ce = createElementOfType(app, el, type);
		if (ce == null)
			return null;
		ce.setBounds(el.getBounds());
		int k = floats.indexOf(el);
		if (k >= 0) {
			removeFloating(el);
			floats.remove(ce);
			floats.add(k, ce);
			add(ce, 0);
		} else {
			for (int i = 0; i < paragraphs.size(); i++) {
				ArrayList items = ((DocContext) paragraphs.get(i)).items;
				int j = items.indexOf(el);
				if (j >= 0) {
					items.set(j, ce);
					removeEmbedded(el);
					addEmbedded(ce);
				}
			}
			layoutLines();
		}
		ce.selected = true;
		repaint();
		return ce;
	}

	/**
	 * A component of the TAG_NAMES type holding the attributes and content of the given one; a
	 * "textfield:" prefix gives the input type.
	 */
	public static ComponentBase createElementOfType(DocBuilder app, ComponentBase old, String type) {
		Cell2 element = old.element;
		Document2 doc = element.context;
		String inputType = null;
		if (type.startsWith("textfield:")) {
			inputType = type.substring(10);
			type = "textfield";
		}
		int i = 0;
		while (i < TAG_NAMES.length && !TAG_NAMES[i].equals(type))
			i++;
		Cell2 el = newElementOfType(i, doc, element, inputType);
		if (el instanceof DataCell) {
			((DataCell) el).resolveInner().children.addAll(element.children);
		} else if (!(el instanceof InputElement) && !(el instanceof GroupRef)) {
			el.children.addAll(element.children);
		}
		return ComponentBase.forElement(app, el);
	}

	/**
	 * A new element of the type at index i of TAG_NAMES (a plain Cell2 for any other index) with
	 * the attributes of element; inputType is the type of an input, null for the default.
	 */
	static Cell2 newElementOfType(int i, Document2 doc, Cell2 element, String inputType) {
		HashMap attr = element.getAttributes();
		Cell2 el;
		switch (i) {
		case 0: el = new ArcConstants(doc, attr); break;
		case 2: el = new PolygonElement(doc, attr); break;
		case 3:
			el = new PatternShape(doc, attr);
			el.setAttribute("path", PathDataEncoder.encode(element.getOutlineShape()) + "Z");
			break;
		case 4: el = new CheckboxCell(doc, attr); break;
		case 5: el = new TarShapeSettings(doc, attr); break;
		case 6: el = new RepeatBlock(doc, attr); break;
		case 7: el = new WhileBlock(doc, attr); break;
		case 8: el = new DataSetComponent(doc, attr); break;
		case 10: el = new PageSetComponent(doc, attr); break;
		case 11: el = new CrossTab(doc, attr); break;
		case 12: el = new GroupSet(doc, attr); break;
		case 13: el = new TableElement(doc, attr); break;
		case 14:
			el = new ImageElement(doc, attr);
			((ImageElement) el).imageData = ImageUtil.encode(Cell2.toImage(element));
			break;
		case 15: el = new ChartItem(doc, attr); break;
		case 16: el = new CdocComponent(doc, attr); break;
		case 17: el = new ExtElement(doc, attr); break;
		case 18:
			el = new GroupRef(doc, attr);
			((GroupRef) el).text = AttributeUtil.toXml(element);
			break;
		case 19: el = new GroupCell(doc, attr); break;
		case 20:
			el = new InputElement(doc, attr);
			if (!(element instanceof InputElement))
				((InputElement) el).value = element.toString();
			if (inputType != null)
				((InputElement) el).type = inputType;
			else if (element.height > 48)
				((InputElement) el).type = "textarea";
			break;
		case 21: el = new DataCell(doc, attr); break;
		case 22:
			el = new BarcodeElement(doc, attr);
			el.setAttribute("type", "QRCode");
			break;
		case 23: el = new DictionaryElement(doc, attr); break;
		case 24: el = new SwitchField(doc, attr); break;
		case 25: el = new ArrowLine(doc, attr); break;
		case 26: el = new HttpElement(doc, attr); break;
		default: el = new Cell2(doc, attr);
		}
		return el;
	}

	/**
	 * Turns the selected floats into items of the text at the caret and the selected embedded
	 * components into floats where they are.
	 */
	public void reflowSelection() {
		ArrayList items = getSelectedItems();
		for (int i = 0; i < items.size(); i++)
			reflow((ComponentBase) items.get(i));
		layoutLines();
	}

	/**
	 * Turns a float into an item of the text at the caret and an embedded component into a float
	 * where it is.
	 */
	public void reflow(ComponentBase c) {
		if (floats.contains(c)) {
			removeFloating(c);
			insertElementInline(c);
		} else {
			Point p = c.getLocation();
			for (int j = 0; j < paragraphs.size(); j++) {
				((DocContext) paragraphs.get(j)).items.remove(c);
			}
			removeEmbedded(c);
			addFloatingAt(c, p);
		}
	}

	// ---------------------------------------------------------------- find

	public boolean findFirst(String token, boolean ignoreCase) {
		return find(new CaretPosition(), token, ignoreCase);
	}

	public boolean findNext(String token, boolean ignoreCase) {
		return find(selection.hasRange() ? selection.end : caret, token, ignoreCase);
	}

	/**
	 * Selects the first match of the token in a text run at or after the position.
	 */
	private boolean find(CaretPosition from, String token, boolean ignoreCase) {
		ArrayList flat = flatItems();
		String tk = ignoreCase ? token.toLowerCase() : token;
		for (int k = Math.max(0, flatIndex(from)); k < flat.size(); k++) {
			Object[] f = (Object[]) flat.get(k);
			if (!(f[2] instanceof TextRun3))
				continue;
			String t = ((TextRun3) f[2]).getText();
			if (ignoreCase)
				t = t.toLowerCase();
			int at = t.indexOf(tk, k == flatIndex(from) ? from.offset : 0);
			if (at >= 0) {
				int line = lines.indexOf(f[0]);
				int item = ((Integer) f[1]).intValue();
				anchor = new CaretPosition(line, item, at);
				caret = new CaretPosition(line, item, at + token.length());
				setSelection(anchor, caret);
				syncEditor();
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- arrange

	/**
	 * Moves (part 8) or resizes by a handle (parts 0-7) the selected components; paintOnly moves
	 * only the selection frame.
	 */
	public void moveSelected(int part, int dx, int dy, boolean paintOnly) {
		if (paintOnly) {
			Rectangle r = getSelectionBounds();
			selectionBox.setBounds(r);
			resizeBy(new BoundsAccessor(selectionBox), part, dx, dy);
			selectionBox.setMode(SelectionFrame.MODE_SNAP);
		} else {
			ArrayList items = getSelectedItems();
			for (int i = 0; i < items.size(); i++) {
				resizeBy(new BoundsAccessor(items.get(i)), part, dx, dy);
			}
			selectionBox.setMode(SelectionFrame.MODE_NONE);
		}
		repaint();
	}

	/**
	 * Changes the bounds by the drag of handle part: 0 top left, 1 top, 2 top right, 3 left, 4
	 * right, 5 bottom left, 6 bottom, 7 bottom right, 8 the body (moves).
	 */
	protected void resizeBy(BoundsAccessor b, int part, int dx, int dy) {
		int x = b.getX2(), y = b.getY2(), w = b.getWidth2(), h = b.getHeight2();
		if (part == 8) {
			x += dx;
			y += dy;
		} else {
			if (part == 0 || part == 3 || part == 5) {
				x += dx;
				w -= dx;
			}
			if (part == 2 || part == 4 || part == 7) {
				w += dx;
			}
			if (part == 0 || part == 1 || part == 2) {
				y += dy;
				h -= dy;
			}
			if (part == 5 || part == 6 || part == 7) {
				h += dy;
			}
		}
		b.setBounds2(x, y, w, h);
	}

	public void moveElementToTop(ComponentBase c) {
		if (floats.remove(c)) {
			floats.add(c);
			setComponentZOrder(c, 0);
			repaint();
		}
	}

	public void moveElementToBottom(ComponentBase c) {
		if (floats.remove(c)) {
			floats.add(0, c);
			setComponentZOrder(c, getComponentCount() - 1);
			repaint();
		}
	}

	public void moveElementForward(ComponentBase c) {
		int k = floats.indexOf(c);
		if (k >= 0 && k < floats.size() - 1) {
			floats.remove(k);
			floats.add(k + 1, c);
			setComponentZOrder(c, Math.max(0, getComponentZOrder(c) - 1));
			repaint();
		}
	}

	public void moveElementBackward(ComponentBase c) {
		int k = floats.indexOf(c);
		if (k > 0) {
			floats.remove(k);
			floats.add(k - 1, c);
			setComponentZOrder(c, Math.min(getComponentCount() - 1, getComponentZOrder(c) + 1));
			repaint();
		}
	}

	/**
	 * Spaces the selected components evenly between the leftmost and the rightmost.
	 */
	public void distributeHorizontally() {
		distribute(true);
	}

	public void distributeVertically() {
		distribute(false);
	}

	private void distribute(boolean horizontal) {
		ArrayList items = getSelectedItems();
		if (items.size() < 3)
			return;
		Object[] a = items.toArray();
		for (int i = 0; i < a.length; i++) {
			for (int j = i + 1; j < a.length; j++) {
				if (pos((DocumentEditor) a[j], horizontal) < pos((DocumentEditor) a[i], horizontal)) {
					Object t = a[i];
					a[i] = a[j];
					a[j] = t;
				}
			}
		}
		int total = 0;
		for (int i = 0; i < a.length; i++) {
			total += horizontal ? ((DocumentEditor) a[i]).getWidth() : ((DocumentEditor) a[i]).getHeight();
		}
		DocumentEditor last = (DocumentEditor) a[a.length - 1];
		int span = horizontal ? last.getX() + last.getWidth() - ((DocumentEditor) a[0]).getX()
				: last.getY() + last.getHeight() - ((DocumentEditor) a[0]).getY();
		int gap = (span - total) / (a.length - 1);
		int at = pos((DocumentEditor) a[0], horizontal);
		for (int i = 0; i < a.length; i++) {
			DocumentEditor c = (DocumentEditor) a[i];
			if (horizontal)
				c.setLocation(at, c.getY());
			else
				c.setLocation(c.getX(), at);
			at += (horizontal ? c.getWidth() : c.getHeight()) + gap;
		}
		repaint();
	}

	private static int pos(DocumentEditor c, boolean horizontal) {
		return horizontal ? c.getX() : c.getY();
	}

	/**
	 * Gives the selected components their average width; the remainder is dropped.
	 */
	public void matchWidth() {
		ArrayList items = getSelectedItems();
		if (items.size() == 0)
			return;
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			total += ((DocumentEditor) items.get(i)).getWidth();
		}
		for (int i = 0; i < items.size(); i++) {
			DocumentEditor c = (DocumentEditor) items.get(i);
			c.setSize(total / items.size(), c.getHeight());
		}
		repaint();
	}

	public void matchHeight() {
		ArrayList items = getSelectedItems();
		if (items.size() == 0)
			return;
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			total += ((DocumentEditor) items.get(i)).getHeight();
		}
		for (int i = 0; i < items.size(); i++) {
			DocumentEditor c = (DocumentEditor) items.get(i);
			c.setSize(c.getWidth(), total / items.size());
		}
		repaint();
	}

	// ---------------------------------------------------------------- properties

	/**
	 * Applies the property to the selected components, or without one to the caret's paragraph.
	 */
	public void applyProperty(String key, Object value) {
		ArrayList items = getSelectedItems();
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				((DocumentEditor) items.get(i)).applyProperty(key, value);
			}
		} else if (getCurrentLine() != null) {
			applyParagraphProperty(getCurrentLine().context, attributeName(key), value);
		}
		repaint();
	}

	/**
	 * The key without its leading ":", the mark of an attribute name.
	 */
	static String attributeName(String key) {
		return key.startsWith(":") ? key.substring(1) : key;
	}

	protected void applyParagraphProperty(DocContext context, String key, Object o) {
		context.paragraph.setAttribute(key, o);
		relayoutParagraph(context);
	}

	/**
	 * Sets the run property on the selected text, or without a range on the run at the caret.
	 */
	public void applyTextProperty(String key, Object value) {
		key = attributeName(key);
		ArrayList runs = getCurrentRuns();
		for (int i = 0; i < runs.size(); i++) {
			((TextRun3) runs.get(i)).run.setAttribute(key, value);
		}
		layoutLines();
	}

	public void applyPropertyToSelection(String key, Object value) {
		// a selected component with nothing chosen inside takes the property itself
		key = attributeName(key);
		ArrayList items = getSelectedItems();
		for (int i = 0; i < items.size(); i++) {
			((DocumentEditor) items.get(i)).applyProperty(key, value);
		}
		if (selection.hasRange())
			applyTextProperty(key, value);
		else if (items.size() == 0 && this instanceof ComponentBase)
			applyProperty(key, value);
		repaint();
	}

	/**
	 * Sets the paragraph attribute on the paragraphs of the selection, or of the caret.
	 */
	public void setProperty(String key, Object value) {
		key = attributeName(key);
		ArrayList done = new ArrayList();
		ArrayList runs = getCurrentRuns();
		for (int i = 0; i < runs.size(); i++) {
			DocContext ctx = ((TextRun3) runs.get(i)).context;
			if (!done.contains(ctx))
				done.add(ctx);
		}
		if (done.size() == 0 && getCurrentLine() != null)
			done.add(getCurrentLine().context);
		else if (done.size() == 0 && paragraphs.size() > 0) // not laid out yet: the caret is in the first paragraph
			done.add(paragraphs.get(0));
		// the attribute on each, then one layout through applyParagraphProperty (a page rebuilds its outline for a heading)
		for (int i = 0; i < done.size() - 1; i++)
			((DocContext) done.get(i)).paragraph.setAttribute(key, value);
		if (done.size() > 0)
			applyParagraphProperty((DocContext) done.get(done.size() - 1), key, value);
	}

	/**
	 * Sets the run attribute on the selected runs, or on the run at the caret (a component sets its
	 * element's attribute instead when no text is selected).
	 */
	public void setAttribute(String key, Object value) {
		applyTextProperty(key, value);
	}

	/**
	 * The text runs of the selection (cut at its ends, so a style set on them takes only the
	 * selected text), or the run at the caret.
	 */
	public ArrayList getCurrentRuns() {
		ArrayList list = new ArrayList();
		if (selection.hasRange()) {
			boolean caretAtEnd = caret.compareTo(anchor) >= 0;
			cutRunAt(selection.end);
			if (cutRunAt(selection.start)) {
				CaretPosition s = selection.start, e = selection.end;
				if (e.line == s.line)
					selection.end = new CaretPosition(e.line, e.item + 1, e.item == s.item ? e.offset - s.offset : e.offset);
				selection.start = new CaretPosition(s.line, s.item + 1, 0);
			}
			caret = copy(caretAtEnd ? selection.end : selection.start);
			anchor = copy(caretAtEnd ? selection.start : selection.end);
			markSelection();
			ArrayList flat = flatItems();
			int s = flatIndex(selection.start), e = flatIndex(selection.end);
			for (int k = s; k <= e && k < flat.size(); k++) {
				Object o = ((Object[]) flat.get(k))[2];
				// a run the range only touches at its end or start is not selected
				if (o instanceof TextRun3 && !(k == s && selection.start.offset >= itemLength(o)) && !(k == e && k > s && selection.end.offset == 0))
					list.add(o);
			}
		} else if (getCurrentItem() instanceof TextRun3) {
			list.add(getCurrentItem());
		}
		return list;
	}

	/**
	 * Cuts the text run at the position in two, in its line and its paragraph; false when the
	 * position is at an end of the run or not in a run.
	 */
	private boolean cutRunAt(CaretPosition p) {
		if (p.line >= lines.size())
			return false;
		DocLine line = (DocLine) lines.get(p.line);
		Object o = p.item < line.items.size() ? line.items.get(p.item) : null;
		if (!(o instanceof TextRun3) || p.offset <= 0 || p.offset >= ((TextRun3) o).getText().length()
				|| !((TextRun3) o).context.items.contains(o))
			return false;
		TextRun3 rest = ((TextRun3) o).splitAt(p.offset);
		line.items.add(p.item + 1, rest);
		ArrayList items = ((TextRun3) o).context.items;
		items.add(items.indexOf(o) + 1, rest);
		return true;
	}

	/**
	 * Rewrites the reference (a renamed item) in the text and in the components below.
	 */
	public void setItemAttribute(String ref, String newRef, int mode) {
		for (int i = 0; i < paragraphs.size(); i++) {
			ArrayList items = ((DocContext) paragraphs.get(i)).items;
			for (int j = 0; j < items.size(); j++) {
				Object o = items.get(j);
				if (o instanceof TextRun3) {
					((TextRun3) o).setText(TemplateRewriter.rewriteTemplate(((TextRun3) o).getText(), ref, newRef, mode));
				}
			}
		}
		ArrayList all = new ArrayList(floats);
		all.addAll(embedded);
		for (int i = 0; i < all.size(); i++) {
			((ComponentBase) all.get(i)).setItemAttribute(ref, newRef, mode);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static CaretPosition copy(CaretPosition p) {
		return new CaretPosition(p.line, p.item, p.offset);
	}

	private CaretPosition clamp(CaretPosition p) {
		CaretPosition c = copy(p);
		if (lines.size() == 0)
			return new CaretPosition();
		c.line = Math.max(0, Math.min(c.line, lines.size() - 1));
		DocLine line = (DocLine) lines.get(c.line);
		c.item = Math.max(0, Math.min(c.item, line.items.size() - 1));
		c.offset = line.items.size() == 0 ? 0 : Math.max(0, Math.min(c.offset, itemLength(line.items.get(c.item))));
		return c;
	}

	/**
	 * Sets the caret on the item after a layout, wherever its line is now.
	 */
	private void placeCaret(Object item, int offset) {
		for (int i = 0; i < lines.size(); i++) {
			int k = ((DocLine) lines.get(i)).items.indexOf(item);
			if (k >= 0) {
				caret = new CaretPosition(i, k, offset);
				anchor = copy(caret);
				selection.start = copy(caret);
				selection.end = copy(caret);
				return;
			}
		}
	}

	/**
	 * The position as { paragraph, characters before it in the paragraph }, or null.
	 */
	private Object[] toParagraphOffset(CaretPosition p) {
		if (lines.size() == 0 || p.line >= lines.size())
			return null;
		DocLine line = (DocLine) lines.get(p.line);
		int n = 0;
		for (int i = 0; i <= p.line; i++) {
			DocLine l = (DocLine) lines.get(i);
			if (l.context != line.context)
				continue;
			for (int j = 0; j < l.items.size() && (i < p.line || j < p.item); j++) {
				n += itemLength(l.items.get(j));
			}
		}
		if (p.item < line.items.size())
			n += Math.min(p.offset, itemLength(line.items.get(p.item)));
		return new Object[] { line.context, Integer.valueOf(n) };
	}

	/**
	 * The caret position of a paragraph offset; the clamped fallback when the paragraph is gone.
	 */
	private CaretPosition fromParagraphOffset(Object saved, CaretPosition fallback) {
		if (saved != null) {
			Object ctx = ((Object[]) saved)[0];
			int n = ((Integer) ((Object[]) saved)[1]).intValue();
			CaretPosition last = null;
			for (int i = 0; i < lines.size(); i++) {
				DocLine l = (DocLine) lines.get(i);
				if (l.context != ctx)
					continue;
				for (int j = 0; j < l.items.size(); j++) {
					int len = itemLength(l.items.get(j));
					last = new CaretPosition(i, j, Math.min(n, len));
					if (n <= len && (n < len || j == l.items.size() - 1 || l.items.get(j) instanceof TextRun3))
						return last;
					n -= len;
				}
				if (l.items.size() == 0)
					last = new CaretPosition(i, 0, 0);
			}
			if (last != null)
				return last;
		}
		return clamp(fallback);
	}

	private int itemLength(Object o) {
		return o instanceof TextRun3 ? ((TextRun3) o).getText().length() : 1;
	}

	private int itemWidth(Object o) {
		if (o instanceof TextRun3)
			return ((TextRun3) o).getRunWidth();
		return ((ComponentBase) o).getWidth() - app.getGridSize() * 2;
	}

	/**
	 * All line items in order, each as { line, item index, item }.
	 */
	private ArrayList flatItems() {
		ArrayList flat = new ArrayList();
		for (int i = 0; i < lines.size(); i++) {
			DocLine line = (DocLine) lines.get(i);
			for (int j = 0; j < line.items.size(); j++) {
				flat.add(new Object[] { line, Integer.valueOf(j), line.items.get(j) });
			}
		}
		return flat;
	}

	private int flatIndex(CaretPosition p) {
		int k = 0;
		for (int i = 0; i < p.line && i < lines.size(); i++) {
			k += ((DocLine) lines.get(i)).items.size();
		}
		return k + p.item;
	}
}
