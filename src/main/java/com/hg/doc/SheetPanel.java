/*
 * Spreadsheet-style editing surface that paints the host frame's cell grid, keeps a rectangular
 * cell selection and sends mouse, keyboard, clipboard and drop input into the sheet. Painting runs
 * in layers: merged ranges from their start cell, then a cell-by-cell walk over the visible area,
 * then the selection outline with its corner handle, any drag preview and dashed page outlines. At
 * most one in-place editor component is live at a time: startEditing places it over a cell, and
 * stopEditing writes its element back into the sheet and removes it. The cursor chosen in
 * mouseMoved decides what a later drag and release do: extend the selection, move it, fill from
 * its corner handle, or draw the sidebar palette item. Every paste path (text, grid templates,
 * documents, single elements) lands at the selection origin.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.StringUtil;
import com.hg.util.TextUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.im.InputMethodRequests;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SheetPanel extends DocumentEditor implements MouseListener, MouseMotionListener, KeyListener {

///////////////////////////////////////// instance data ////////////////////////////////////////

	private DocumentFrame host;
	/**
	 * Pixel bounds of the selection as drawn by the last paint, or null when the mode was not 0 or
	 * the selection lay outside the visible area; mouseMoved and move-drags read it, so they
	 * always see the most recent paint.
	 */
	private Rectangle selection2 = null;
	/**
	 * Pixel rectangle previewed during a move, fill or palette drag; painted while non-null and
	 * cleared once mouseReleased has used it.
	 */
	private Rectangle dragRect = null;
	/**
	 * The one live in-place editor, held as a child of this panel, or null when no cell is being
	 * edited.
	 */
	private ComponentBase editor;
	/**
	 * Cell under the last mouse press; updateSelectionRange spans the selection from it to the
	 * current point.
	 */
	private CellKey anchor2 = new CellKey();
	
///////////////////////////////////////// construction ////////////////////////////////////////

	public SheetPanel(DocumentFrame host)
	{
		super(host.getDocumentEditor());
		this.host = host;
		selectionBox = new SelectionFrame(this, false);
		setFocusable(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		// The DropTarget attaches itself to this component, so the instance needs no field; this
		// panel gets its drag events, such as dragOver below.
		new DropTarget(this, this);
		// Drag gestures that start on the panel are reported back to this panel, allowing either
		// copy or move.
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
			this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

///////////////////////////////////////// overrides ////////////////////////////////////////

	protected void paintComponent(Graphics gr)
	{
		Graphics2D g2 = (Graphics2D)gr;
		if (host.getDocumentEditor().isEditable())
			ImageUtil.applyRenderingHints(g2);
			
		int x = 0;
		int y = 0;
		int row = 0, col = 0;
		// Stroke one pixel wide with 2-pixel dashes and 2-pixel gaps, shared by the empty-cell
		// grid lines and the page outlines.
		BasicStroke dashes = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL,
			0.0f, new float[] {2}, 0.0f);
		Rectangle visibleArea = getVisibleRect();
		
		// The visible area is cleared first, because empty cells only get grid lines drawn over
		// them.
		g2.setColor(Color.WHITE);
		g2.fill(visibleArea);
		
		// Merged ranges are painted in their own pass, from their start cell with the bounds the
		// sheet reports for it; the grid walk below skips every position where isMerged is true,
		// so these areas are not painted twice.
		for (Iterator it=this.getSheet().merges.keySet().iterator(); it.hasNext();) {
			CellRange range = (CellRange)this.getSheet().merges.get(it.next());
			
			Rectangle bounds = this.getSheet().getCellBounds(range.startCol, range.startRow);
			if (!visibleArea.intersects(bounds))
				continue;
			Cell2 cell = this.getSheet().getCell(range.startCol, range.startRow);
			// The cell under the live editor is skipped here, because paintChildren draws the
			// editor on top of it.
			if (cell != null && !isEditedCell(cell)) {
				// The cell's size is reset from the pixel bounds into document units, and its
				// origin is zeroed, so it paints from its own top-left corner in the translated
				// graphics.
				cell.width = cell.context.toUnits(bounds.width);
				cell.height = cell.context.toUnits(bounds.height);
				cell.originX = 0;
				cell.originY = 0;
				// The child graphics is one pixel wider and taller than the cell, so strokes drawn
				// exactly on its right and bottom edges are not clipped away.
				Graphics2D g3 = (Graphics2D)g2.create(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
				g3.scale(cell.context.scale, cell.context.scale);
				cell.paint(g3);
				if (cell instanceof InputElement) {
					String iconName = FormField.resolveType(((InputElement)cell).type);
					if (iconName != null)
						g3.drawImage(Resource.getIcon(iconName).getImage(), 0, 0, null);
				}
				if (cell instanceof DataCell) {
					DataCell dataCell = (DataCell)cell;
					// Query cells get an arrow: direction 0 draws "down" and any other value draws
					// "right"; it is drawn on the unscaled graphics at pixel position, so the icon
					// does not zoom.
					if (dataCell.isQuery()) {
						gr.drawImage(Resource.getIcon(dataCell.direction == 0 ? "down" : "right").getImage(),
							bounds.x, bounds.y, null);
					}
				}
				if (app.isShowingGrid()) {
					ComponentBase.drawExpressionHint(g3, cell, 4, 4, XFont.defaultFontSize);
				}
			}
		}
		// The walk starts at cell (0,0) whatever the scroll position and moves right, adding each
		// column's width to x. Once x passes the right edge of the visible area it moves down one
		// row and restarts at column 0, and it stops when y passes the bottom. With a visible
		// width of 300 and columns 100 wide, columns 0 to 3 are visited in each row before the
		// wrap. Only cells that intersect the visible area are painted, and the do-while visits at
		// least one cell.
		do {
			Rectangle bounds = new Rectangle(x, y, this.host.sheet.colPixelWidth(col),
				this.host.sheet.rowPixelHeight(row));
			if (visibleArea.intersects(bounds)) {
				// Positions inside a merge skip the cell paint here but still receive the
				// selection tint below.
				if (!this.host.sheet.isMerged(row, col)) {
					Cell2 cell = this.host.sheet.getCell(row, col);
					if (cell != null) {
						cell.width = cell.context.toUnits(bounds.width);
						cell.height = cell.context.toUnits(bounds.height);
						cell.originX = 0;
						cell.originY = 0;
						Graphics2D g3 = (Graphics2D)g2.create(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
						g3.scale(cell.context.scale, cell.context.scale);
						cell.paint(g3);
						if (cell instanceof InputElement) {
							String iconName = FormField.resolveType(((InputElement)cell).type);
							if (iconName != null)
								g3.drawImage(Resource.getIcon(iconName).getImage(), 0, 0, null);
						}
						if (cell instanceof DataCell) {
							DataCell dataCell = (DataCell)cell;
							if (dataCell.isQuery()) {
								gr.drawImage(Resource.getIcon(dataCell.direction == 0 ? "down" : "right").getImage(),
									bounds.x, bounds.y, null);
							}
						}
						if (app.isShowingGrid()) {
							ComponentBase.drawExpressionHint(g3, cell, 4, 4, XFont.defaultFontSize);
						}
					} else { // empty cell: dotted grid lines
						g2.setStroke(dashes);
						g2.setColor(Color.LIGHT_GRAY);
						// Only the bottom and right edges are drawn for each empty cell, so the
						// neighbouring cells supply the other two sides of the grid.
						int bottom = bounds.y + bounds.height;
						int right = bounds.x + bounds.width;
						g2.draw(new Line2D.Double(bounds.x, bottom, bounds.x + bounds.width, bottom));
						g2.draw(new Line2D.Double(right, bounds.y, right, bounds.y + bounds.height));
					}
				}
				if (this.host.sheet.isCellSelected(row, col)) {
					g2.setColor(SwingUtil.getTranslucentSelection());
					g2.fill(bounds);
				}
			}
		  	// The post-increment adds the current column's width first and then moves on to the
		  	// next column.
		  	x += this.host.sheet.colPixelWidth(col++);
			if (x > visibleArea.x + visibleArea.width) {
				y += this.host.sheet.rowPixelHeight(row++);
				x = col = 0;
			}
		} while (y <= visibleArea.y + visibleArea.height);

		// Reset on every paint, so a selection that has scrolled away or changed mode leaves no
		// stale bounds behind.
		selection2 = null;
		// Drawn only in selection mode 0, the mode that every single-range setSelection call in
		// this class uses.
		if (this.host.sheet.mode == 0) {
			Rectangle bounds = this.host.sheet.getSelectionBounds();
			if (visibleArea.intersects(bounds)) {
				selection2 = bounds;
				g2.setStroke(new BasicStroke(app.getLineWidth()));
				g2.setColor(SwingUtil.getTranslucentSelection());
				g2.draw(bounds);
				// The handle is a square one line width wide, centred on the bottom-right corner:
				// a line width of 4 and a corner at (200,100) give (198,98,4,4).
				g2.fill(new Rectangle(selection2.x + selection2.width - app.getLineWidth() / 2,
					selection2.y + selection2.height - app.getLineWidth() / 2,
					app.getLineWidth(), app.getLineWidth()));
			}
		}
		if (dragRect != null) {
			g2.setStroke(new BasicStroke(app.getLineWidth()));
			g2.setColor(SwingUtil.getTranslucentSelection());
			g2.draw(dragRect);
		}

		// Dashed page outlines. The page size is the printable width and height in
		// pixels, and outlines are tiled across, then down, until both run past the visible area.
		// The -1 offset puts the line just outside each page.
		PageSetup setup = this.host.pageEditor.getPageSettings();
		// The x of each outline is topMargin times pageWidth and the y is leftMargin times
		// pageHeight, so topMargin counts page columns and leftMargin counts page rows, both
		// starting from the origin.
		int topMargin = 0, leftMargin = 0;
		g2.setStroke(dashes);
		g2.setColor(Color.GRAY);
		int pageWidth = this.host.getDocumentEditor().toPixels((double)setup.getPrintableWidth()),
			pageHeight = this.host.getDocumentEditor().toPixels((double)setup.getPrintableHeight());
		for (;;) {
			Rectangle bounds = new Rectangle(topMargin * pageWidth - 1, leftMargin * pageHeight - 1,
				pageWidth, pageHeight);
			if (visibleArea.intersects(bounds))
				g2.draw(bounds);

			// A row of pages wraps once a page starts past the right edge, and the loop ends after
			// a row that starts below the bottom. With a pageWidth of 500 and a visible right edge
			// at 1200, pages start at 0, 500 and 1000, and the page at 1500 triggers the wrap.
			if (topMargin * pageWidth > visibleArea.x + visibleArea.width) {
				topMargin = 0;
				if (leftMargin * pageHeight > visibleArea.y + visibleArea.height)
					break;
				++leftMargin;
			} else
				++topMargin;
		}
	}

	/**
	 * True only when an editor is live and its element has the same row and col as the cell; a
	 * null cell gives false.
	 */
	private boolean isEditedCell(Cell2 cell)
	{
		if (this.editor == null || cell == null)
			return false;
		if (cell.row == this.editor.element.row && cell.col == this.editor.element.col)
			return true;
		return false;
	}
	
	/**
	 * The first left click on a cell selects it, and a click on a cell that is already selected
	 * opens the editor. Because anchor2 was set on press, the updateSelectionRange call here gives
	 * a 1 by 1 range at the click unless the press was elsewhere.
	 */
	public void mouseClicked(MouseEvent mev)
	{
		if (mev.getButton() == mev.BUTTON1) {
			CellKey key = this.host.sheet.keyAt(mev.getPoint());
			if (this.host.sheet.isCellSelected(key.row, key.col)) {
				startEditing(key.row, key.col);
			}
			updateSelectionRange(mev.getPoint());
		} else if (mev.getButton() == MouseEvent.BUTTON3) {
			// the sheet's context menu: its row, column and merge actions, then the edit actions
			new DocContextMenu(app).show(this, mev.getX(), mev.getY());
		}
	}
	
	/**
	 * Looks the cell up with lookupCell(row, col, true), the same way pasteText does. An editor
	 * open on another cell is first written back exactly as stopEditing does, while an editor
	 * already on this cell is kept and only refocused.
	 */
	private void startEditing(int row, int col)
	{
		Cell2 cell = this.host.sheet.lookupCell(row, col, true);
		if (this.editor != null && (this.editor.element.row != row || this.editor.element.col != col)) {
			Cell2 edited = (Cell2)this.editor.syncElement();
			edited.owner = null;
			this.host.sheet.setCell(edited.row, edited.col, edited);
			remove(this.editor);
			this.editor = null;
		}
		if (this.editor == null) {
			this.editor = ComponentBase.forElement(this.host.getDocumentEditor(), cell);
			this.editor.fastEdit = false;
			add(this.editor);
			Rectangle bounds = this.host.sheet.getCellBounds(row, col);
			int wd = this.host.getDocumentEditor().getLineWidth();
			this.editor.syncing = true;
			// The editor is one line width larger on every side, so its frame surrounds the cell
			// border: cell bounds (100,40,80,20) with a width of 2 give (98,38,84,24).
			this.editor.setBounds(bounds.x - wd, bounds.y - wd, bounds.width + wd * 2, bounds.height + wd * 2);
			this.editor.syncing = false;
		}
		this.editor.requestFocus();
	}

	/**
	 * Does nothing when no editor is live. Otherwise the synced element is detached from its
	 * owner, stored back at its own row and col, and the editor component is removed.
	 */
	public void stopEditing()
	{
		if (this.editor != null) {
			Cell2 edited = (Cell2)this.editor.syncElement();
			edited.owner = null;
			this.host.sheet.setCell(edited.row, edited.col, edited);
			remove(this.editor);
			this.editor = null;
		}
	}
	
	public ComponentBase getEditor()
	{
		return this.editor;
	}
	
	public void mousePressed(MouseEvent mev)
	{
		// Any open edit is committed before the anchor or selection moves.
		stopEditing();
		requestFocus();
		app.setActiveComponent(this);
		app.inspector.showObject(null);
		anchor2 = this.host.sheet.keyAt(mev.getPoint());
		// While the sidebar palette is open, the press selects its single cell right away.
		if (app.getSidebarSize() != 0) {
			CellKey key = this.host.sheet.keyAt(mev.getPoint());
			this.host.sheet.setSelection(0, new CellRange(key.row, key.col, 1, 1));
		}
		this.repaint();
	}

	public void mouseReleased(MouseEvent mev)
	{
		// With the select tool active, each selected cell is opened and closed in an editor in
		// turn, and the tool is deactivated during each pass.
		if (app.selectTool.selectButton.isSelected()) {
			List v = this.getSheet().getSelectedCells();
			for (int i = 0; i < v.size(); i++) {
				Cell2 cell = (Cell2)v.get(i);
				startEditing(cell.row, cell.col);
				app.selectTool.deactivate();
				stopEditing();
			}
			repaint();
		}
		if (app.getSidebarSize() == 0) {
			// Predefined cursors are cached instances, so comparing by identity tells which mode
			// mouseMoved set.
			if (this.getCursor() == Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)) {
				dragRect = null;
				// A move is a copy followed by a paste at the release cell; the source is deleted
				// only when Ctrl is not held, so Ctrl+drag copies instead.
				copyAsDocument();
				if (!mev.isControlDown())
					deleteSelectedAll();
				CellKey key = this.host.sheet.keyAt(mev.getPoint());
				CellRange range = this.host.sheet.getSelection();
				range.startCol = key.row;
				range.startRow = key.col;
				this.host.sheet.setSelection(0, range);
				pasteAtCaret();
			} else if (this.getCursor() == DocumentEditor.drawCursor && dragRect != null) {
				copyAsDocument();
				// Both corners are moved one pixel inward, so keyAt resolves cells inside the
				// preview rather than neighbours on its border.
				Point p1 = dragRect.getLocation();
				p1.translate(1, 1);
				CellKey key = this.host.sheet.keyAt(p1);
				p1.translate(dragRect.width - 2, dragRect.height - 2);
				CellKey key2 = this.host.sheet.keyAt(p1);
				CellRange range = this.host.sheet.getSelection();
				// The clipboard block is pasted repeatedly across the preview, with strides equal
				// to the block's column and row counts, so the copies sit side by side without
				// overlapping.
				for (int col = key.row; col <= key2.row; col += range.cols) {
					for (int row = key.col; row <= key2.col; row += range.rows) {
						this.host.sheet.setSelection(0, new CellRange(col, row, 1, 1));
						pasteAtCaret();
					}
				}
				// continue trailing numbers of the source cells across the filled range
				for (int i = 0; i < range.cols; i++) {
					for (int j = 0; j < range.rows; j++) {
						Cell2 nextCell = this.host.sheet.getCell(key.row + i, key.col + j);
						if (nextCell == null)
							continue;
						// Numbered cells hold their text in the first text element of the first
						// paragraph, so that element is rewritten through setText. The plain
						// cell.text pass below still runs for them as well.
						if (Cell2.isNumbered(nextCell)) {
							try {
								TextRun2 child = (TextRun2)((Paragraph2)nextCell.children.get(0)).children.get(0);
								String numtext = child.text;
								String digits = "";
								// Digits are gathered from the end of the text: "Item09" gives
								// digits "09", number 9 and prefix "Item".
								for (int i2 = numtext.length() - 1; i2 >= 0 && Character.isDigit(numtext.charAt(i2)); i2--)
									digits = numtext.charAt(i2) + digits;
								if (digits.length() > 0) {
									int number = Integer.parseInt(digits);
									String prefix = numtext.substring(0, numtext.length() - digits.length());
									for (int col = key.row; col <= key2.row; col += range.cols) {
										for (int row = key.col; row <= key2.col; row += range.rows) {
											// The number grows by 1 per copy step along key.col
											// and by ceil(span / range.rows) per step along
											// key.row. For a one-row source filled over a span of
											// 3, "Item09" becomes 09, 10, 11, and then 12, 13, 14
											// in the next stride.
											String item = String.valueOf(number + (col - key.row) * (int)Math.ceil((double)(key2.col - key.col + 1) / range.rows)
												+ (row - key.col) / range.rows);
											// Shorter results are padded with "0" back to the
											// source digit count, so 9 stays "09".
											if (item.length() < digits.length())
												item = StringUtil.pad(item, digits.length(), "0");
											Cell2 cell = this.host.sheet.getCell(col + i, row + j);
											Cell2.setText(cell, prefix + item);
										}
									}
								}
							} catch (Exception e) {}
						}
						try {
							String numtext = nextCell.toString();
							String digits = "";
							for (int i2 = numtext.length() - 1; i2 >= 0 && Character.isDigit(numtext.charAt(i2)); i2--)
								digits = numtext.charAt(i2) + digits;
							if (digits.length() > 0) {
								int number = Integer.parseInt(digits);
								String prefix = numtext.substring(0, numtext.length() - digits.length());
								for (int col = key.row; col <= key2.row; col += range.cols) {
									for (int row = key.col; row <= key2.col; row += range.rows) {
										String item = String.valueOf(number + (col - key.row) * (int)Math.ceil((double)(key2.col - key.col + 1) / range.rows)
											+ (row - key.col) / range.rows);
										if (item.length() < digits.length())
											item = StringUtil.pad(item, digits.length(), "0");
										Cell2 cell = this.host.sheet.getCell(col + i, row + j);
										Cell2.setText(cell, prefix + item);
									}
								}
							}
						} catch (Exception e) {}
					}
				}
				// Afterwards the selection covers the whole filled area.
				dragRect = null;
				this.host.sheet.setSelection(0, new CellRange(key.row, key.col,
					key2.row - key.row + 1, key2.col - key.col + 1));
			}
		} else {
			// The palette item is cloned from the sidebar's selected type and placed at the
			// release cell; a drawn rectangle first merges its area and then receives the item at
			// its top-left cell.
			CellKey key = this.host.sheet.keyAt(mev.getPoint());
			Cell2 template = (Cell2)app.sidePalette.createFigure(app.sidePalette.getSelectedType()).element.clone();
			// Color(0, true) is ARGB 0, which gives a fully transparent border.
			template.lineColor = new Color(0, true);
			template.row = key.row;
			template.col = key.col;
			if (this.dragRect != null) {
				Point p1 = dragRect.getLocation();
				p1.translate(1, 1);
				CellKey key1 = this.host.sheet.keyAt(p1);
				Point p2 = new Point(dragRect.x + dragRect.width - 1, dragRect.y + dragRect.height - 1);
				CellKey key2 = this.host.sheet.keyAt(p2);
				this.host.sheet.setSelection(0, new CellRange(key1.row, key1.col,
					key2.row - key1.row + 1, key2.col - key1.col + 1));
				this.host.sheet.mergeSelection();
				this.host.sheet.setCell(key1.row, key1.col, template);
				this.dragRect = null;
			} else
				this.host.sheet.setCell(key.row, key.col, template);
			this.repaint();
		}
	}
	
	public Document2 getDocumentData()
	{
		return this.host.sheet.getContext();
	}
	
	public void mouseEntered(MouseEvent mev)
	{
	}

	public void mouseExited(MouseEvent mev)
	{
	}
	
	public void mouseDragged(MouseEvent mev)
	{
		// In select mode the view scrolls by 32 pixels when the pointer comes within 32 pixels of
		// an edge, checking one direction per event with horizontal first. With x 0 and width 500,
		// a pointer at x 480 passes 468 and shifts the view right.
		if (getCursor() == Cursor.getDefaultCursor() || getCursor() == app.selectTool.selectCursor) {
			Point p = mev.getPoint();
			int margin = 32;
			Rectangle bounds = getVisibleRect();
			if (p.x > bounds.width + bounds.x - margin) {
				bounds.x += margin;
				this.scrollRectToVisible(bounds);
			} else if (p.x < bounds.x + margin) {
				bounds.x -= margin;
				this.scrollRectToVisible(bounds);
			} else if (p.y < bounds.y + margin) {
				bounds.y -= margin;
				this.scrollRectToVisible(bounds);
			} else if (p.y > bounds.height + bounds.y - margin) {
				bounds.y += margin;
				this.scrollRectToVisible(bounds);
			}
			updateSelectionRange(p);
		} else if (getCursor() == Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)) {
			// The move cursor is only set while selection2 is non-null, and the preview keeps the
			// drawn selection's size while snapping to the cell under the pointer.
			dragRect = (Rectangle)selection2.clone();
			dragRect.setLocation(this.host.sheet.getCellBoundsAt(mev.getPoint()).getLocation());
			repaint();
		} else if (getCursor() == DocumentEditor.drawCursor) {
			// The fill preview is the union of the cell under the pointer and the selection
			// origin's cell.
			Rectangle bounds = this.host.sheet.getCellBoundsAt(mev.getPoint()).getBounds();
			CellKey key2 = this.host.sheet.getSelection().origin();
			bounds.add(this.host.sheet.getCellBounds(key2.row, key2.col));
			dragRect = bounds;
			repaint();
		}
	}

	/**
	 * Builds a normalised range between anchor2 and the point: anchor (5,2) and key (3,4) give
	 * start (3,2) with a size of 3 by 3.
	 */
	private void updateSelectionRange(Point p)
	{
		CellKey key = this.host.sheet.keyAt(p);
		int oldMode = this.host.sheet.mode;
		this.host.sheet.setSelection(0,
			new CellRange(Math.min(anchor2.row, key.row), Math.min(anchor2.col, key.col),
			Math.abs(anchor2.row - key.row) + 1, Math.abs(anchor2.col - key.col) + 1));
		// When the mode was not 0 before the call, the whole host is repainted rather than just
		// this panel.
		if (oldMode != 0)
			this.host.repaint();
		else
			this.repaint();
	}
	
	/**
	 * The tests run in priority order. A box two line widths wide on the bottom-right corner gives
	 * the fill cursor, and a ring around the border gives the move cursor. With a width of 2 and
	 * selection (100,50,80,40), the handle box is (178,88,4,4), the outer box is (98,48,84,44) and
	 * the inner box is (102,52,78,38), so the point (101,60) gets the move cursor.
	 */
	public void mouseMoved(MouseEvent mev)
	{
		Cursor cursor = Cursor.getDefaultCursor();
		if (app.selectTool.selectButton.isSelected())
			cursor = app.selectTool.selectCursor;
		else if (app.getSidebarSize() != 0)
			cursor = DocumentEditor.drawCursor;

		if (selection2 != null) {
			Rectangle bounds = new Rectangle(selection2.x + selection2.width - app.getLineWidth(),
				selection2.y + selection2.height - app.getLineWidth(), app.getLineWidth() * 2, app.getLineWidth() * 2);
			if (bounds.contains(mev.getPoint())) {
				cursor = DocumentEditor.drawCursor;
			} else {
				bounds = new Rectangle(selection2.x - app.getLineWidth(), selection2.y - app.getLineWidth(),
					selection2.width + app.getLineWidth() * 2, selection2.height + app.getLineWidth() * 2);
				if (bounds.contains(mev.getPoint())) {
					bounds = new Rectangle(selection2.x + app.getLineWidth(), selection2.y + app.getLineWidth(),
						selection2.width - app.getLineWidth(), selection2.height - app.getLineWidth());
					if (!bounds.contains(mev.getPoint()))
						cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				}
			}
		}
		setCursor(cursor);

		CellKey key = this.host.sheet.keyAt(mev.getPoint());
		Cell2 cell = this.host.sheet.getCell(key.row, key.col);
		// The tooltip shows the hovered cell's text and nothing over an empty cell.
		setToolTipText(cell != null ? cell.toString() : null);
	}
	
	public void keyTyped(KeyEvent kev)
	{
		char ch = kev.getKeyChar();
		// Enter opens the editor on the selection origin. Tab, Ctrl or Alt combinations, Escape
		// (27), Backspace (8) and Delete (127) are ignored, and any other character opens the
		// editor and is forwarded, so typing starts an edit.
		if (ch == '\n') {
			CellKey key = this.host.sheet.getSelectionOrigin();
			startEditing(key.row, key.col);
		} else if (ch == '\t' || kev.isControlDown() || kev.isAltDown() || ch == 27 || ch == 8 || ch == 127)
			;
		else {
			CellKey key = this.host.sheet.getSelectionOrigin();
			startEditing(key.row, key.col);
			boolean hasContents = editor.hasAnyContent();
			editor.handleKeyTyped(kev);
			// An editor that was empty before the keystroke is pushed onto the navigation bar.
			if (!hasContents)
				app.navBar.push(editor);
		}
	}

	public void keyPressed(KeyEvent kev)
	{
		int code = kev.getKeyCode();
		// The arrow keys move a single-cell selection and Home jumps to (0,0). End passes the test
		// but changes nothing, so it only collapses the selection to its origin. Rows and columns
		// are clamped at 0, with no upper bound.
		if (code == kev.VK_LEFT || code == kev.VK_RIGHT || code == kev.VK_UP || code == kev.VK_DOWN
				|| code == kev.VK_HOME || code == kev.VK_END) {
			CellKey key = this.host.sheet.getSelectionOrigin();
			if (code == kev.VK_LEFT)
				key.col--;
			else if (code == kev.VK_RIGHT)
				key.col++;
			else if (code == kev.VK_UP)
				key.row--;
			else if (code == kev.VK_DOWN)
				key.row++;
			else if (code == kev.VK_HOME) {
				key.row = 0;
				key.col = 0;
			}
			if (key.row < 0)
				key.row = 0;
			if (key.col < 0)
				key.col = 0;
			this.host.sheet.setSelection(0, new CellRange(key.row, key.col, 1, 1));
			this.host.repaint();
		} else if (code == KeyEvent.VK_DELETE) {
			deleteSelectedAll();
		}
	}

	public void keyReleased(KeyEvent kev)
	{
	}

	public void moveSelected(int i, int j, int k, boolean b)
	{
	}

	/**
	 * Paints only the live editor: the inside of its frame is blanked within one line width, and
	 * the editor is then drawn in a graphics clipped to its bounds.
	 */
	protected void paintChildren(Graphics g)
	{
		if (editor != null) {
			Rectangle bounds = editor.getBounds();
			editor.framed = false;
			g.setColor(Color.WHITE);
			g.fillRect(bounds.x + app.getLineWidth(), bounds.y + app.getLineWidth(),
				bounds.width - app.getLineWidth() * 2, bounds.height - app.getLineWidth() * 2);
			editor.paint(g.create(bounds.x, bounds.y, bounds.width, bounds.height));
		}
	}

	public void applyPropertyToSelection(String prop, Object value)
	{
		this.host.sheet.setProperty(prop, value);
		this.repaint();
	}

	public void applyProperty(String prop, Object value)
	{
		this.host.sheet.applyBlockStyle(prop, value);
		this.repaint();
	}

	public void applyTextProperty(String prop, Object value)
	{
		this.host.sheet.applyTextStyle(prop, value);
		this.repaint();
	}

	public void copyAsDocument()
	{
		this.host.sheet.copySelection();
	}
	
	/**
	 * The returned panel wraps the first child of the first paragraph that extractSelection
	 * produces, read as a TableElement.
	 */
	public ComponentBase createElementFromSelection(Document2 doc, boolean wantShared, boolean shallSplit)
	{
		return new GridPanel(app,
			(TableElement)((Paragraph2)this.host.sheet.extractSelection().children.get(0)).children.get(0));
	}
	
	public boolean hasSelection()
	{
		return true;
	}
	
	public void pasteAtCaret()
	{
		// Reads the system clipboard and pastes it with a zero offset, then reapplies the host's
		// scale and repaints.
		Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		pasteTransferable(contents, new Point(0, 0));
		this.host.applyScale();
		this.host.repaint();
	}

	public void undo()
	{
		this.host.sheet.insertRows();
		this.host.repaint();
	}

	public void redo()
	{
		this.host.sheet.insertColumns();
		this.host.repaint();
	}

	public void insertCells()
	{
		this.host.sheet.toggleMerge();
		this.repaint();
	}
	
	public void selectAll()
	{
		// Mode 3 with no range selects everything.
		this.host.sheet.setSelection(3, null);
		this.repaint();
	}
	
	public void deleteSelectedAll()
	{
		this.host.sheet.deleteSelection();
		// The repaint target is chosen from the mode after deletion.
		if (this.host.sheet.mode == 0)
			this.repaint();
		else
			this.host.repaint();
	}
	
	public void dragOver(DropTargetDragEvent dtde)
	{
		// The selection follows the pointer during a drop drag, so the paste paths, which use the
		// selection origin, land under the pointer.
		CellKey key = this.host.sheet.keyAt(dtde.getLocation());
		this.host.sheet.setSelection(0, new CellRange(key.row, key.col, 1, 1));
		this.repaint();
	}

	public void dragEnter(DropTargetDragEvent dtde)
	{
	}	

	protected void pasteText(String text)
	{
		CellKey key = this.host.sheet.getSelectionOrigin();
		// Item j of row i goes to the origin offset by (i,j); a failure on one cell is ignored and
		// the rest still paste.
		List v = TextUtil.splitRows(text);
		for (int i = 0; i < v.size(); i++) {
			List items = (List)v.get(i);
				for (int j = 0; j < items.size(); j++) {
					try {
					Cell2 cell = this.host.sheet.lookupCell(key.row + i, key.col + j, true);
					String nextItemText = (String)items.get(j);
					Cell2.setText(cell, nextItemText);
				} catch (Exception e1) {
				}
			}
		}
	}	

	protected void pasteTemplate(GridPanel container)
	{
		// A grid pasted at origin (4,1) with 2 rows and 3 columns fills rows 4 to 5 and columns 1
		// to 3 with deep copies of each cell's resolved inner element. isMerged is checked as each
		// position is reached, so merges added earlier in the loop are seen. Column widths and row
		// heights are copied last.
		CellKey key = this.host.sheet.getSelectionOrigin();
		for (int i = 0; i < container.rowHeights.length; i++) {
			for (int j = 0; j < container.colWidths.length; j++) {
				try {
					if (!this.host.sheet.isMerged(key.row + i, key.col + j)) {
						this.host.sheet.setCell(key.row + i, key.col + j,
							(Cell2)Element3.copyTree(getDocumentData(), container.cells[i][j].resolveInner()));
						if (container.cells[i][j].rowSpan > 1 || container.cells[i][j].colSpan > 1)
							this.host.sheet.addMerge(key.row + i, key.col + j,
								container.cells[i][j].rowSpan, container.cells[i][j].colSpan);
					}
				} catch (Exception e1) {
				}
			}
		}
		for (int i = 0; i < container.colWidths.length; i++)
			this.host.sheet.setColumnWidth(key.col + i, container.colWidths[i]);
		for (int i = 0; i < container.rowHeights.length; i++)
			this.host.sheet.setRowHeight(key.row + i, container.rowHeights[i]);
	}
	
	protected void onPasteGap()
	{
		// Moves the selection one row down in the same column.
		CellKey key = this.host.sheet.getSelectionOrigin();
		getSheet().setSelection(0, new CellRange(key.row + 1, key.col, 1, 1));
	}	

	protected void insertElement(ComponentBase insertElement)
	{
		if (isCdocEditor(insertElement)) {
			insertCdoc((CdocComponent)insertElement.element);
			return;
		}
		CellKey key = this.host.sheet.getSelectionOrigin();
		if (insertElement instanceof GridPanel) {
			pasteTemplate((GridPanel)insertElement);
			TableElement from = (TableElement)insertElement.element;
			// When the table carries data, the cell headerRows below the origin is replaced by a
			// DataCell that takes its attributes and children, the table's text and its data:
			// headerRows 1 at origin (2,0) gives the cell (3,0).
			if (from.data.length() > 0) {
				int dy = from.headerRows;
				Cell2 target = this.host.sheet.lookupCell(key.row + dy, key.col, true);
				DataCell holder = new DataCell(getDocumentData(), target.getAttributes());
				holder.children.addAll(target.children);
				Cell2.setText(holder, from.toString());
				holder.data = ((TableElement)insertElement.element).data;
				this.host.sheet.setCell(key.row + dy, key.col, holder);
			}
			return;
		}
		Cell2 target = (Cell2)insertElement.syncElement();
		// Blank or unnamed elements take over the attributes of the cell they replace.
		if (BuildInfo.isBlank(insertElement.element) || insertElement.getName().length() == 0) {
			Cell2 cell = this.host.sheet.getCell(key.row, key.col);
			if (cell != null)
				target.setAttributes(cell.getAttributes());
		}
		target.row = key.row;
		target.col = key.col;
		// A DataSetComponent is stored as a DataCell that carries its SQL, data and connection
		// name along with its attributes and children.
		if (target instanceof DataSetComponent) {
			DataCell holder = new DataCell(target.context);
			holder.setAttributes(target.getAttributes());
			holder.sql = ((DataSetComponent)target).sqlText;
			holder.data = ((DataSetComponent)target).dataText;
			holder.conn = ((DataSetComponent)target).connName;
			holder.children.addAll(target.children);
			target = holder;
		}
		this.host.sheet.setCell(key.row, key.col, target);
	}
	
	public void pasteElement(ComponentBase inEditor, Point oldOffset)
	{
		// A lone component in a single paragraph is pasted by itself, several floats or any text
		// paste the whole editor as one element, and a single float is pasted by itself; when none
		// of these holds, nothing is pasted.
		if (inEditor.floats.size() == 0 && inEditor.paragraphs.size() == 1
				&& ((DocContext)inEditor.paragraphs.get(0)).items.size() == 1
				&& ((DocContext)inEditor.paragraphs.get(0)).items.get(0) instanceof ComponentBase) {
			ComponentBase insertElement = (ComponentBase)((DocContext)inEditor.paragraphs.get(0)).items.get(0);
			if (insertElement instanceof GridPanel)
				pasteTemplate((GridPanel)insertElement);
			else
				insertElement(insertElement);
		} else if (inEditor.floats.size() > 1 || inEditor.hasTextContent()) {
			insertElement(inEditor);
		} else if (inEditor.floats.size() == 1) {
			ComponentBase insertElement = (ComponentBase)inEditor.floats.get(0);
			if (insertElement instanceof GridPanel)
				pasteTemplate((GridPanel)insertElement);
			else
				insertElement(insertElement);
		}
	}	

	protected void pasteDocument(Document2 doc, Point offset)
	{
		// A document holding only one paragraph with one table is pasted as a grid template.
		if (doc.elements.size() == 0 && doc.paragraphs.size() == 1
				&& ((Paragraph2)doc.paragraphs.get(0)).children.size() == 1
				&& ((Paragraph2)doc.paragraphs.get(0)).children.get(0) instanceof TableElement) {
			pasteTemplate((GridPanel)ComponentBase.forElement(app, (Cell2)((Paragraph2)doc.paragraphs.get(0)).children.get(0)));
			return;
		}
		// Any other document has its paragraphs, then its floating elements, wrapped in one cell,
		// which is converted into this sheet's document before pasteElement.
		Cell2 cell = new Cell2(doc);
		cell.children.addAll(doc.paragraphs);
		cell.children.addAll(doc.elements);
		pasteElement(new ComponentBase(app, (Cell2)ConvertOptions.convert(getDocumentData(), cell)), offset);
	}

	public void setCellType(String type)
	{
		Cell2 newCell = null;
		String cellType = null;
		// "textfield:" is 10 characters long, so "textfield:password" gives the type "textfield"
		// and the cellType "password".
		if (type.startsWith("textfield:")) {
			cellType = type.substring(10);
			type = "textfield";
		}
		List v = this.host.sheet.getSelectedCells();
		for (int i = 0; i < v.size(); i++) {
			Cell2 cell = (Cell2)v.get(i);
			HashMap attr = cell.getAttributes();
			newCell = null;
			// Each selected cell is replaced by an element chosen by the index of the first match
			// in TAG_NAMES, and it keeps the cell's attributes. Index 9 has no branch, so newCell
			// stays null and the cell is left unchanged, as is any type that matches nothing.
			for (int k = 0; k < TAG_NAMES.length; k++) {
				if (!TAG_NAMES[k].equals(type))
					continue;
				if (k == 0)
					newCell = new ArcConstants(getDocumentData(), attr);
				else if (k == 1)
					newCell = new Cell2(getDocumentData(), attr);
				else if (k == 2)
					newCell = new PolygonElement(getDocumentData(), attr);
				else if (k == 3) {
					Shape shape = cell.getOutlineShape();
					newCell = new PatternShape(getDocumentData(), attr);
					// The cell's outline shape becomes an encoded path closed with "Z".
					newCell.setAttribute("path", PathDataEncoder.encode(shape) + "Z");
				} else if (k == 4)
					newCell = new CheckboxCell(getDocumentData(), attr);
				else if (k == 5)
					newCell = new TarShapeSettings(getDocumentData(), attr);
				else if (k == 6)
					newCell = new RepeatBlock(getDocumentData(), attr);
				else if (k == 7)
					newCell = new WhileBlock(getDocumentData(), attr);
				else if (k == 8)
					newCell = new DataSetComponent(getDocumentData(), attr);
				else if (k == 10)
					newCell = new PageSetComponent(getDocumentData(), attr);
				else if (k == 11)
					newCell = new CrossTab(getDocumentData(), attr);
				else if (k == 12)
					newCell = new GroupSet(getDocumentData(), attr);
				else if (k == 13) {
					newCell = new TableElement(getDocumentData(), attr);
					((TableElement)newCell).setGridBounds(1, 1, 96, 24);
				} else if (k == 14) {
					newCell = new ImageElement(getDocumentData(), attr);
					((ImageElement)newCell).imageData = ImageUtil.encode((Image)Cell2.toImage(cell));
				} else if (k == 15)
					newCell = new ChartItem(getDocumentData(), attr);
				else if (k == 16)
					newCell = new CdocComponent(getDocumentData(), attr);
				else if (k == 17)
					newCell = new ExtElement(getDocumentData(), attr);
				else if (k == 18) {
					newCell = new GroupRef(getDocumentData(), attr);
					((GroupRef)newCell).text = AttributeUtil.toXml(cell);
				} else if (k == 19)
					newCell = new GroupCell(getDocumentData(), attr);
				else if (k == 20) {
					newCell = new InputElement(getDocumentData(), attr);
					if (!(cell instanceof InputElement))
						((InputElement)newCell).value = cell.toString();
					if (cellType == null) {
						// With no explicit field type, a row taller than 48 makes the input a
						// textarea.
						if (cell.row < this.host.sheet.rowHeights.length && this.host.sheet.rowHeights[cell.row] > 48)
							((InputElement)newCell).type = "textarea";
					} else
						((InputElement)newCell).type = cellType;
				} else if (k == 21)
					newCell = new DataCell(getDocumentData(), attr);
				else if (k > 21)
					newCell = newElementOfType(k, getDocumentData(), cell, cellType);
				if (newCell == null)
					break;
				// Children are moved over for every type except inputs and group references.
				if (!(newCell instanceof InputElement) && !(newCell instanceof GroupRef))
					newCell.children.addAll(cell.children);
				this.host.sheet.setCell(cell.row, cell.col, newCell);
				break;
			}
		}
		if (v.size() > 0)
			app.inspector.showObject((Cell2)this.host.sheet.getSelectedCells().get(0));
		app.refreshAll();
		this.repaint();
	}
	
	public CellGrid getSheet()
	{
		return this.host.sheet;
	}

	public Point getPointOf(DocumentEditor.CaretPosition caret, int offset)
	{
		return new Point(0, 0);
	}

	public void insertText(String text)
	{
	}

	/**
	 * Collapses the selection to one cell and takes focus back from the editor that has just been
	 * removed.
	 */
	private void selectCell(CellKey key)
	{
		this.host.sheet.setSelection(0, new CellRange(key.row, key.col, 1, 1));
		this.requestFocus();
		this.host.repaint();
	}
	
	/**
	 * Each edge handler commits the edit and steps the selection one cell. Left and up stop at 0,
	 * while right and down have no limit.
	 */
	protected void onLeftEdge()
	{
		stopEditing();
		CellKey key = this.host.sheet.getSelectionOrigin();
		if (key.col > 0)
			--key.col;
		selectCell(key);
	}

	protected void onRightEdge()
	{
		stopEditing();
		CellKey key = this.host.sheet.getSelectionOrigin();
		++key.col;
		selectCell(key);
	}
	
	protected void onTopEdge()
	{
		stopEditing();
		CellKey key = this.host.sheet.getSelectionOrigin();
		if (key.row > 0)
			--key.row;
		selectCell(key);
	}

	protected void onBottomEdge()
	{
		stopEditing();
		CellKey key = this.host.sheet.getSelectionOrigin();
		++key.row;
		selectCell(key);
	}


	public InputMethodRequests getInputMethodRequests()
	{
		return null;
	}

}
