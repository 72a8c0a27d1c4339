/*
 * Shows a table element as an editable grid of cells inside the document editor, and writes the
 * grid back into that element. loadModel turns the element's comma-separated row heights and
 * column widths into pixel arrays and fills the cells matrix, creating blank cells where none
 * exist and pointing each cell covered by a span at its spanning cell through parent. Mouse, key
 * and drag-and-drop listeners drive three pieces of shared state: the selection rectangle
 * (selStart, selEnd and each cell's resolved flag), the border-resize mode, and one inline editor
 * opened on a single cell. Structural edits such as insert, delete, merge, split and paste rewrite
 * rowHeights, colWidths and cells together and then rebuild positions through relinkSpans,
 * layoutCells or recomputeBounds. syncElement turns the arrays back into unit strings and child
 * cells, so the three arrays must stay the same size in each dimension between calls.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FileChooser;
import com.hg.swing.TypeFileFilter;
import com.hg.swing.Resource;
import com.hg.util.ClsUtil;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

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
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.im.InputMethodRequests;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * Mouse, key and drop events are routed through overrides of ComponentBase hooks. All grid
 * geometry is kept in pixels at the current zoom and is converted to units only when it is written
 * back.
 */
public class GridPanel extends ComponentBase {

  /**
   * Pixel height of each grid row. Its length always matches cells.length, and layoutCells
   * rescales the entries so they fill the panel's inner height.
   */
  public int[] rowHeights;

  /**
   * Pixel width of each grid column. Its length matches every row of cells.
   */
  public int[] colWidths;

  /**
   * Indexed as [row][column]. After loadModel every slot holds a cell. A cell covered by a span
   * has parent set to the span's top-left cell, and that top-left cell has parent null.
   */
  public DataCell[][] cells;

  /**
   * The component editing the active cell's inner element. While it is open it is a child of this
   * panel. It is null when no cell is being edited.
   */
  private ComponentBase activeEditor;

  /**
   * The document scale that was in effect at the last loadModel. paintComponent reloads the model
   * when the document scale no longer matches it.
   */
  private double zoom = 1;

  /**
   * Set by updateCursor while the pointer is on an inner cell border. onDragAt and onReleaseAt
   * read it to choose between resizing and selecting.
   */
  private boolean resizing = false;

  /**
   * Top-left corner of the selection, with x as the column and y as the row. Several methods move
   * it in place for a moment and then restore it.
   */
  public Point selStart = new Point(0, 0);

  /**
   * Bottom-right corner of the selection. Both bounds are inclusive.
   */
  private Point selEnd = new Point(0, 0);

  /**
   * The cell whose editor is open. The paint loop skips this cell so that the editor is drawn in
   * its place.
   */
  private DataCell activeCell = null;

  /**
   * Builds the cell matrix from the table, then clears the draggable and deletable flags for this
   * panel.
   */
  public GridPanel(DocBuilder app, TableElement table) {
    super(app, table);
    loadModel(table);
    draggable = false;
    deletable = false;
  }

  /**
   * Rebuilds every array from the given table. It is called at construction, after a zoom change
   * and after an Excel import, so any open selection indices may point past the new grid.
   */
  private void loadModel(TableElement table) {
    table.layout();
    // an autoheight table's rows have grown to their cells: the panel takes the grown height
    if (table.sizeMode.equals("autoheight") || table.sizeMode.equals("autosize"))
      setBoundsRaw(getX(), getY(), getWidth(), app.toPixels((double) table.height) + app.getGridSize() * 2);
    // openExcelFile passes a newly read table, so the panel's element is replaced here and not
    // only in the constructor.
    this.element = table;
    zoom = getDocumentData().scale;
    String[] rows = table.rowHeights.split(",");
    String[] cols = table.colWidths.split(",");
    rowHeights = new int[rows.length];
    colWidths = new int[cols.length];
    for (int i = 0; i < rowHeights.length; i++) {
      // Entries that cannot be parsed fall back to 20 units for a row (60 for a column below). For
      // example, "10,abc" gives heights of 10 and 20 units before the conversion to pixels.
      int height = NumberUtil.toInt(rows[i], 20);
      rowHeights[i] = app.toPixels(height);
    }
    for (int i = 0; i < colWidths.length; i++) {
      int width = NumberUtil.toInt(cols[i], 60);
      colWidths[i] = app.toPixels(width);
    }
    cells = new DataCell[rowHeights.length][colWidths.length];
    for (int i = 0; i < table.children.size(); i++) {
      if (table.children.get(i) instanceof DataCell) {
        DataCell cell = (DataCell) table.children.get(i);
        // A child whose row or column lies outside the parsed sizes is dropped. When two children
        // share a position, the later one wins.
        if (cell.row >= 0 && cell.row < cells.length && cell.col >= 0
            && cell.col < cells[cell.row].length) {
          cells[cell.row][cell.col] = cell;
        }
      }
    }
    for (int i = 0; i < rowHeights.length; i++) {
      for (int j = 0; j < colWidths.length; j++) {
        // Any position without a stored child gets a blank cell sized to its row and column.
        if (cells[i][j] == null) {
          cells[i][j] = newCell(colWidths[j], rowHeights[i]);
        }
      }
    }
    // The sizes are scaled to the panel before spans are linked. layoutCells also assigns row and
    // col to every cell through recomputeBounds.
    layoutCells();
    // Relink spans:
    for (int i = 0; i < rowHeights.length; i++) {
      for (int j = 0; j < colWidths.length; j++) {
        DataCell cell = cells[i][j];
        // Only a cell that is not already covered and that has a span greater than one is treated
        // as a span start. Cells covered by an earlier span are skipped.
        if (cell.parent == null && (cell.rowSpan > 1 || cell.colSpan > 1)) {
          // link span:
          for (int y = 0; y < cell.rowSpan; y++) {
            for (int x = 0; x < cell.colSpan; x++) {
              // The bounds check keeps a span that reaches past the grid edge from indexing
              // outside the arrays.
              if (i + y < rowHeights.length && j + x < colWidths.length) {
                cells[i + y][j + x].parent = cell;
              }
            }
          }
          // The loop also linked the span start to itself at offset 0,0, so its parent is cleared
          // again here.
          cell.parent = null;
        }
      }
    }
  }

  /**
   * Row and column are not set on the new cell. recomputeBounds assigns them from the cell's
   * matrix position.
   */
  private DataCell newCell(int w, int h) {
    DataCell cell = new DataCell(element.context);
    cell.width = w;
    cell.height = h;
    return cell;
  }

  /**
   * During a drag-and-drop this highlights the cell the drop would land in. cellAt returns the
   * span start, so a merged area highlights as one cell.
   */
  public void dragOver(DropTargetDragEvent ev) {
    DataCell cell = cellAt(ev.getLocation());
    if (cell != null) {
      selectCell(new Point(cell.col, cell.row));
      repaint();
    }
  }

  /**
   * Paints the frame, every visible cell with its overlays, the open editor, the selection frame,
   * and then the icons and handles on top.
   */
  protected void paintComponent(Graphics g) {
    boolean hasSel = hasSelection();
    Graphics2D g1 = (Graphics2D) g;
    // g2 is clipped to the area inside the one-grid-size gutter and is used for the frame corners
    // and the element's clip.
    Graphics2D g2 = (Graphics2D) g1.create(app.getGridSize(), app.getGridSize(),
        getWidth() - app.getGridSize() * 2 + 1, getHeight() - app.getGridSize()
            * 2 + 1);
    if (framed) {
      drawCorners(g2, new Rectangle(0, 0, getWidth() - app.getGridSize() * 2,
          getHeight() - app.getGridSize() * 2), app.getGridSize());
    }
    g2.scale(app.getScale(), app.getScale());
    Shape clip = element.applyClip(g2);
    // (If zoom level changed, re-initialize cell sizes.)
    if (getDocumentData().scale != zoom) {
      loadModel((TableElement) element);
    }
    Color lineColor = UIManager.getColor("Table.selectionBackground");
    if (lineColor == null) {
      lineColor = Color.LIGHT_GRAY;
    }
    // The selection overlay uses the look-and-feel's table selection color at alpha 128, so cell
    // content stays visible under it.
    Color selectColor = new Color(lineColor.getRed(), lineColor.getGreen(),
        lineColor.getBlue(), 128);
    for (int i = 0; i < rowHeights.length; i++) {
      for (int j = 0; j < colWidths.length; j++) {
        Rectangle bounds = cellBounds(i, j);
        // cellBounds is measured from the content origin, so the bounds are moved by one grid size
        // into panel coordinates.
        bounds
            .setLocation(bounds.x + app.getGridSize(), bounds.y + app.getGridSize());
        // The active cell is left out here, because its editor is painted over the same area after
        // the loop.
        if (!cells[i][j].equals(activeCell)) {
          if (cells[i][j].parent != null) {
            // don't draw span'ed over cells
          }
          else {
            // A spanning cell whose size still equals a single column or row gets its full span
            // bounds. For example, colSpan 2 with width 60 and a column width of 60 becomes the
            // 120-wide area from cellBounds.
            if ((cells[i][j].colSpan > 1 && cells[i][j].width == colWidths[j])
                || (cells[i][j].rowSpan > 1 && cells[i][j].height == rowHeights[i])) {
              cells[i][j].setBounds(cellBounds(i, j));
            }
            cells[i][j].resetCache();
            // Each cell is painted at the application's scale, so the cell's context is set to
            // that scale before painting.
            cells[i][j].context.scale = app.getScale();
            if (cells[i][j].rotation == 0) {
              Graphics2D g3 = (Graphics2D) g
                  .create(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
              drawCorners(g3, bounds, app.getGridSize());
              g3.scale(app.getScale(), app.getScale());
              if (isCellLocked(cells[i][j])) {
                // The cell is one pixel smaller only while it is painted, and the size is restored
                // right after.
                cells[i][j].width -= 1;
                cells[i][j].height -= 1;
              }
              // When bindings are shown and the cell's inner element has an empty wrapped
              // expression, the cell is painted with DocGraphics.legacyFlag set. The finally block
              // resets the flag even if painting throws, so no other painter sees it.
              if (app.isShowBind()
                  && BindingHelper.getWrappedExpression(cells[i][j].resolveInner())
                      .length() == 0) {
                try {
                  DocGraphics.legacyFlag = true;
                  cells[i][j].paint(g3);
                }
                finally {
                  DocGraphics.legacyFlag = false;
                }
              }
              else {
                cells[i][j].paint(g3);
              }
              if (isCellLocked(cells[i][j])) {
                cells[i][j].width += 1;
                cells[i][j].height += 1;
              }
              if (app.isShowBind()) {
                drawExpressionHint(g3, cells[i][j].resolveInner(), 4, 4, XFont.defaultFontSize);
              }
              g3.dispose();
            }
            else {
              // rotated cell:
              int diag = (int) Math.ceil(Math.pow(Math.pow(bounds.width, 2)
                  + Math.pow(bounds.height, 2), 0.5));
              Graphics2D g3 = (Graphics2D) g.create(bounds.x
                  - (diag - bounds.width) / 2, bounds.y
                  - (diag - bounds.height) / 2, diag, diag);
              g3.transform(AffineTransform.getRotateInstance(
                  Math.toRadians(cells[i][j].rotation), diag / 2, diag / 2));
              g3.translate((diag - bounds.width) / 2, (diag - bounds.height) / 2);
              g3.scale(app.getScale(), app.getScale());
              cells[i][j].paint(g3);
              g3.dispose();
            }
            // Draw direction icon for query cells:
            if (cells[i][j].isQuery()) {
              // Query cells get a "down" icon when direction is 0 and a "right" icon otherwise,
              // drawn one grid size above and to the left of the cell.
              g.drawImage(Resource.getIcon(
                  cells[i][j].direction == 0 ? "down"
                      : "right").getImage(), bounds.x - app.getGridSize(), bounds.y
                  - app.getGridSize(), null);
            }
            // Draw type indicator for InputElements:
            if (cells[i][j].resolveInner() instanceof InputElement) {
              // FormField.resolveType maps the input's type to an icon name. A null result means
              // no icon is drawn.
              String ic = FormField.resolveType(((InputElement) cells[i][j]
                  .resolveInner()).type);
              if (ic != null) {
                g.drawImage(Resource.getIcon(ic).getImage(), bounds.x, bounds.y, null);
              }
            }
            // Highlight selected cells:
            if (cells[i][j].resolved) {
              g.setColor(selectColor);
              g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
          }
        }
      }
    }
    // The editor is painted last so that it covers the area of the cell skipped in the loop.
    if (activeEditor != null && activeCell != null) {
      Rectangle cb = activeEditor.getBounds();
      activeEditor.paint(g.create(cb.x, cb.y, cb.width, cb.height));
    }
    element.restoreClip(g2, clip);
    selectionBox.paintSelection(g);
    // Draw table icon:
    if (((TableElement) element).hasTextFrame) {
      g.drawImage(Resource.getIcon("textfield").getImage(), 0, 0, null);
    }
    else {
      // A 1 by 1 grid without a text frame shows the "xtable" icon at the top-left corner.
      if (colWidths.length == 1 && rowHeights.length == 1) {
        g.drawImage(Resource.getIcon("xtable").getImage(), 0, 0, null);
      }
    }
    // Draw selection handles when selected:
    if (selected || hover) {
      drawHandles(g1);
    }
    // Draw field name:
    if (!hover && !hasSel && app.isShowBind()) {
      int px = app.getGridSize() + app.toPixels(4);
      int py = app.getGridSize() + app.toPixels(4);
      drawExpressionHint((Graphics2D) g, element, px, py, app
          .toPixels(XFont.defaultFontSize));
    }
    if (element.locked) {
      Image locIcon = Resource.getIcon("slock").getImage();
      // The lock icon sits in the top-right corner and is scaled through toPixels like the rest of
      // the grid.
      g.drawImage(locIcon, getWidth() - app.getGridSize() * 2, 0, app
          .toPixels(locIcon.getWidth(null)), app.toPixels(locIcon.getHeight(null)),
          null);
    }
  }

  /**
   * Reports every cell as unlocked.
   */
  private boolean isCellLocked(DataCell c) {
    return false;
  }

  /**
   * Returns a cell's area in content coordinates, starting after the margin and line width. The
   * position adds up the rows above and the columns to the left, and the size adds up the rows and
   * columns the cell spans, clipped at the grid edge. For example, with margin 2, lineWidth 1 and
   * colWidths [60,80,40], the cell at column 1 with colSpan 2 gets x = 3 + 60 = 63 and w = 80 + 40
   * = 120.
   */
  public Rectangle cellBounds(int row, int col) {
    Rectangle bounds = new Rectangle();
    int x = element.margin + (int) element.lineWidth;
    int y = element.margin + (int) element.lineWidth;
    int w = 0;
    int h = 0;
    for (int i = 0; i < row; i++) {
      y = y + rowHeights[i];
    }
    for (int i = 0; i < col; i++) {
      x = x + colWidths[i];
    }
    for (int i = 0; i < cells[row][col].rowSpan; i++) {
      if (row + i < rowHeights.length) {
        h += rowHeights[row + i];
      }
    }
    for (int i = 0; i < cells[row][col].colSpan; i++) {
      if (col + i < colWidths.length) {
        w += colWidths[col + i];
      }
    }
    bounds.setFrame(x, y, w, h);
    return bounds;
  }

  /**
   * Returns null for points within two grid sizes of the panel edge, which is the handle zone.
   * Otherwise it walks the cumulative row heights and column widths from the content origin, and
   * the first row or column whose far edge passes the point is chosen. A point past the last row
   * or column gives -1 for that index.
   */
  public CellKey cellIndexAt(Point pt) {
    if (pt.x > app.getGridSize() * 2 && pt.y > app.getGridSize() * 2
        && pt.x < getWidth() - app.getGridSize() * 2
        && pt.y < getHeight() - app.getGridSize() * 2) {
      int row = -1;
      int col = -1;
      int ypos = app.getGridSize() + element.margin + (int) element.lineWidth;
      for (int i = 0; i < rowHeights.length; i++) {
        if (ypos + rowHeights[i] > pt.y) {
          row = i;
          break;
        }
        ypos += rowHeights[i];
      }
      int xpos = app.getGridSize() + element.margin + (int) element.lineWidth;
      for (int j = 0; j < colWidths.length; j++) {
        if (xpos + colWidths[j] > pt.x) {
          col = j;
          break;
        }
        xpos += colWidths[j];
      }
      return new CellKey(row, col);
    }
    else {
      return null;
    }
  }

  public DataCell cellAt(Point pt) {
    CellKey index = cellIndexAt(pt);
    // A negative index means the point is beyond the last row or column. Covered cells resolve to
    // their span start, so any point inside a merged area returns the same cell.
    if (index != null && index.row >= 0 && index.col >= 0) {
      return cells[index.row][index.col].parent == null ? cells[index.row][index.col]
          : cells[index.row][index.col].parent;
    }
    else {
      return null;
    }
  }

  /**
   * Creates a panel for a new, empty table element in the given document.
   */
  public GridPanel(DocBuilder cce, Document2 doc) {
    this(cce, new TableElement(doc));
  }

  /**
   * Selecting 0,0 and then clearing its resolved flag is the exact state that hasSelection reports
   * as no selection.
   */
  public void clearAllSelection() {
    selectCell(new Point(0, 0));
    cells[0][0].resolved = false;
  }

  /**
   * Sets up absolute layout, focus, mouse, key and drag-and-drop listeners. Each listener forwards
   * to an overridable hook.
   */
  protected void initComponents() {
    setLayout(null);
    setFocusable(true);
    addFocusListener(new FocusListener() {

      public void focusGained(FocusEvent e) {
        app.setActiveComponent((DocumentEditor) e.getSource());
      }

      public void focusLost(FocusEvent e) {
        repaint();
      }
    });
    // The selection frame must exist before the listeners run, because drags and releases draw the
    // rubber band and resize guides through it.
    selectionBox = new SelectionFrame(this, false);
    addMouseListener(new MouseListener() {

      public void mouseClicked(MouseEvent e) {
        // A single click first selects the panel itself when needed. The right button then opens
        // the context menu, and any other button goes to onCanvasClick for cell selection or
        // editing.
        if (e.getClickCount() == 1) {
          if (!selected) {
            notifySelect(e);
          }
          if (e.getButton() == MouseEvent.BUTTON3) {
            showContextMenu(e);
          }
          else {
            onCanvasClick(e.getX(), e.getY(), e);
          }
        }
        else if (e.getClickCount() == 2) {
          onDoubleClick(e);
        }

      }

      public void mousePressed(MouseEvent e) {
        // Right-button presses and releases are ignored, so a context-menu click does not start a
        // selection drag or a resize.
        if (e.getButton() == MouseEvent.BUTTON3) {
          // ignore
        }
        else {
          onPressAt(e.getX(), e.getY(), e);
        }
      }

      public void mouseReleased(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
          // ignore
        }
        else {
          onReleaseAt(e.getX(), e.getY(), e);
        }
      }

      public void mouseEntered(MouseEvent e) {
        hover = true;
        repaint();
      }

      public void mouseExited(MouseEvent e) {
        hover = false;
        repaint();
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
    // This panel is both the drop target listener and the drag gesture listener.
    new DropTarget(this, this);
    DragSource.getDefaultDragSource()
        .createDefaultDragGestureRecognizer(this,
            DnDConstants.ACTION_COPY_OR_MOVE, this);
  }

  protected void showContextMenu(MouseEvent e) {
    // the table actions work on the active component: this grid, its cell editor closed
    closeEditorIfOpen();
    app.setActiveComponent(this);
    // a right-click outside the selected cells (or with none) selects the cell under the pointer, as a click does
    DataCell cell = cellAt(e.getPoint());
    if (cell != null && (!hasSelection() || !isInSelection(cell))) {
      selectCell(new Point(cell.col, cell.row));
      app.inspector.showObject(cell.resolveInner());
    }
    // A count of 1 makes the table actions depend on there being a cell selection.
    updateContextMenu(app.getRibbon(), 1);
    app.getRibbon().show(this, e.getX(), e.getY());
  }

  /**
   * The table actions act on the selected cells: they are on only while at least count cells
   * (0 or 1) are selected.
   */
  protected void updateContextMenu(TablePopupMenu menu, int count) {
    // With a count of zero or less the actions are enabled whatever the selection. Every action in
    // the menu's map is enabled or disabled together.
    boolean on = count <= 0 || hasSelection();
    Object[] act = menu.getActions().values().toArray();
    for (int i = 0; i < act.length; i++)
      ((javax.swing.Action) act[i]).setEnabled(on);
  }

  /**
   * Enter opens the editor on the selected cell. Any other typed character except tab, Ctrl or Alt
   * combinations, escape, backspace and delete also opens the editor and is then forwarded to it
   * as the first keystroke.
   */
  protected void handleKeyTyped(KeyEvent e) {

    char ch = e.getKeyChar();

    if (ch == '\n') {
      startEditing();
    }
    else if (ch != '\t' && !e.isControlDown() && !e.isAltDown() && ch != 0x1B
        && ch != '\b' && ch != 0x7F) {
      startEditing();
      // flag records whether the editor had content before the key. Only an editor that was empty
      // is pushed onto app.navBar.
      boolean flag = activeEditor.hasAnyContent();
      activeEditor.handleKeyTyped(e);
      if (!flag) {
        app.navBar.push(activeEditor);
      }
    }

  }

  public void startEditing() {
    // Edits the cell stored at the selection's top-left index.
    openEditor(cells[selStart.y][selStart.x]);
  }

  public DataCell selectedCell() {
    return cells[selStart.y][selStart.x];
  }

  /**
   * Runs on every mouse move. It stores the pointer as pressPoint, lets the base class choose the
   * cursor, and then switches to a resize cursor near an inner cell border. resizing is reset on
   * each move, so it stays true only while the pointer remains on a border.
   */
  protected void updateCursor(MouseEvent ev) {
    pressPoint = new Point(ev.getX(), ev.getY());
    super.updateCursor(ev);
    resizing = false;
    if (!element.locked) {
      if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
        DataCell cell = cellAt(pressPoint);
        setToolTipText(cell != null ? cell.resolveInner().name : null);
        if (cell != null) {
          // Test if on left or right border:
          int xpos = app.getGridSize() + element.margin + (int) element.lineWidth;
          // Only borders between cells count. The cell must not start in the first column, and its
          // span must end before the last column. The pointer, measured from the content origin,
          // must be within one grid size of the cell's left or right edge.
          if (cell.col > 0
              && cell.col + cell.colSpan < colWidths.length
              && (ev.getX() - xpos <= cell.x + app.getGridSize() || ev.getX()
                  - xpos >= cell.x + app.toPixels(cell.width) - app.getGridSize())) {
            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            resizing = true;
          }
          else {
            // Test if on top or bottom border:
            int ypos = app.getGridSize()
                + element.margin
                + (int) element.lineWidth;
            // The same test is applied to the top and bottom borders when the pointer is not on a
            // vertical border.
            if (cell.row > 0
                && cell.row + cell.rowSpan < rowHeights.length
                && (ev.getY() - ypos <= cell.y + app.getGridSize() || ev.getY()
                    - ypos >= cell.y + app.toPixels(cell.height) - app.getGridSize())) {
              setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
              resizing = true;
            }
          }
        }
      }
    }
  }

  /**
   * While resizing, the selection frame shows the drag as a guide. With E_RESIZE it is a
   * zero-width vertical line at the pointer's x, and with S_RESIZE it is a zero-height horizontal
   * line at the pointer's y. Otherwise the drag selects a range of cells.
   */
  protected void onDragAt(int x, int y, MouseEvent ev) {
    dragPoint = new Point(x, y);
    if (resizing) {
      if (!element.locked) {
        if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR))) {
          selectionBox.setMode(SelectionFrame.MODE_BOUNDS);
          selectionBox.setBounds(app.getGridSize(), app.getGridSize(), x
              - app.getGridSize(), y - app.getGridSize());
        }
        else {
          if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
            selectionBox.setMode(SelectionFrame.MODE_BOUNDS);
            selectionBox.setBounds(x, app.getGridSize(), 0, getHeight()
                - app.getGridSize() * 2);
          }
          else {
            if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
              selectionBox.setMode(SelectionFrame.MODE_BOUNDS);
              selectionBox.setBounds(app.getGridSize(), y, getWidth()
                  - app.getGridSize() * 2, 0);
            }
          }
        }
      }
    }
    else {
      if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))
          || getCursor().equals(app.appActions.moveCursor)) {
        // The press point and the current point are normalised into a top-left point p1 and a
        // bottom-right point p2. For example, a press at 200,40 dragged to 50,90 gives p1 = 50,40
        // and p2 = 200,90.
        Point p1 = new Point(pressPoint.x < x ? pressPoint.x : x,
            pressPoint.y < y ? pressPoint.y : y);
        Point p2 = new Point(p1.x + Math.abs(pressPoint.x - x), p1.y
            + Math.abs(pressPoint.y - y));
        DataCell cell1 = cellAt(p1);
        DataCell cell2 = cellAt(p2);
        // If either corner falls outside the cells, the selection is left as it was.
        if (cell1 != null && cell2 != null) {
          Point rs1 = new Point(cell1.col, cell1.row);
          Point rs2 = new Point(cell2.col, cell2.row);
          // The far corner is extended to the end of its cell's span, so a merged cell at the edge
          // is selected whole.
          if (cell2.rowSpan > 1) {
            rs2.y += cell2.rowSpan - 1;
          }
          if (cell2.colSpan > 1) {
            rs2.x += cell2.colSpan - 1;
          }
          selectRange(rs1, rs2);
        }
      }
      else {
        if (!element.locked) {
          selectOrClearAll(true, ev.isControlDown());
        }
      }
    }
    repaint();
  }

  /**
   * Stores both corner objects as given and sets resolved on every cell inside the inclusive
   * rectangle and clears it everywhere else. Cells covered by a span are marked as well.
   */
  private void selectRange(Point p1, Point p2) {
    selStart = p1;
    selEnd = p2;
    for (int i = 0; i < rowHeights.length; i++) {
      for (int j = 0; j < colWidths.length; j++) {
        cells[i][j].resolved = i >= p1.y && i <= p2.y && j >= p1.x
            && j <= p2.x;
      }
    }
  }

  private void selectCell(Point p) {
    // The end corner is a separate Point, because callers such as insertRowBelow change selStart
    // in place.
    selectRange(p, new Point(p.x, p.y));
  }

  /**
   * Always reports content, so a grid is never treated as an empty component.
   */
  public boolean hasAnyContent() {
    return true;
  }

  /**
   * Records where the press happened for the drag and release that follow. Pressing anywhere
   * commits and closes an open cell editor.
   */
  protected void onPressAt(int x, int y, MouseEvent ev) {
    pressPoint = new Point(x, y);
    requestFocus();
    // An embedded grid asks its parent editor to select it.
    if (isEmbeddedInParent()) {
      ((DocumentEditor) getParent()).selectEmbedded(this);
    }
    if (!selected) {
      notifySelect(ev);
    }
    if (activeEditor != null) {
      closeEditor();
      requestFocus();
    }
  }

  /**
   * Writes the editor's content back and detaches it. For a cell whose kind is not "cell", the
   * synced model becomes the cell's inner element with its owner cleared. A plain cell only needs
   * syncElement. The editor is left in floats, which onReleaseAt walks, and activeEditor and
   * activeCell are cleared.
   */
  protected void closeEditor() {
    if (activeEditor != null) {
      if (!activeCell.kind.equals("cell")) {
        Cell2 model = (Cell2) activeEditor.syncElement();
        model.owner = null;
        cells[activeCell.row][activeCell.col].setInner(model);
      }
      else {
        activeEditor.syncElement();
      }
      remove(activeEditor);
      floats.add(activeEditor);
      activeEditor = null;
      activeCell = null;
    }
  }

  /**
   * Closes an editor open on another cell and creates one for the cell's inner element. The editor
   * is placed as the only float and child component.
   */
  private void openEditor(DataCell c) {
    // Opening the same cell again skips creation and only moves and focuses the editor.
    if (activeCell != c) {
      if (activeCell != null) {
        closeEditor();
      }
      // closeEditor clears activeCell, so a new editor is built only once any previous one has
      // been closed.
      if (activeCell == null) {
        activeCell = c;
        activeEditor = ComponentBase.forElement(app, activeCell.resolveInner());
        activeEditor.addMouseListener(new MouseListener() {

          public void mousePressed(MouseEvent e) {
          }

          public void mouseReleased(MouseEvent e) {
          }

          public void mouseEntered(MouseEvent e) {
          }

          public void mouseExited(MouseEvent e) {
          }

          public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
              // A left click closes the editor unless it lands in handles[8] outside the text
              // area.
              if (!activeEditor.handles[8].contains(e.getX(), e.getY())
                  || activeEditor.textArea.contains(e.getX(), e.getY())) {
                closeEditor();
                requestFocus();
                repaint();
              }
            }
          }
        });
        activeEditor.framed = false;
        // the editor keeps the cell's size below, so its text is laid out here
        activeEditor.rebuildParagraphs();
        floats.clear();
        floats.add(activeEditor);
        add(activeEditor);
      }
    }
    // The editor is placed at the cell's unshifted origin and is two grid sizes larger. This
    // matches the one-grid-size offset paintComponent adds to each cell.
    Rectangle bounds = cellBounds(c.row, c.col);
    bounds.width += app.getGridSize() * 2;
    bounds.height += app.getGridSize() * 2;
    activeEditor.setBounds(bounds);
    activeEditor.requestFocus();
    app.setActiveComponent(activeEditor);
    // Makes the selection follow the edited cell, so keyboard navigation continues from it.
    selectCell(new Point(c.col, c.row));
  }

  public void onGridResize(int check, int x, int y, boolean flag) {
  }

  protected void onDoubleClick(MouseEvent e) {
    // Only the text cursor opens an editor, so double clicks on borders and handles do not.
    if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
      DataCell cell = cellAt(new Point(e.getX(), e.getY()));
      if (cell != null) {
        openEditor(cell);
      }
    }
  }

  /**
   * Ends a press-drag gesture. With the sidebar size at 0 it either updates selection or applies a
   * border resize. Otherwise it drops the palette's selected figure into the cell under the
   * pointer.
   */
  protected void onReleaseAt(int x, int y, MouseEvent ev) {
    dragPoint = new Point(x, y);
    DataCell hitCell = null;
    if (app.getSidebarSize() == 0) {

      if (!resizing) {
        // Each float fully inside the rubber band has its selected flag toggled, and the first one
        // that becomes selected is shown in the inspector. Floats outside the band are deselected
        // unless Shift is held.
        if (selectable && !ev.isControlDown()) {
          boolean single = true;
          for (int i = 0; i < floats.size(); i++) {
            ComponentBase el = (ComponentBase) floats.get(i);
            if (selectionBox.getBounds().contains(el.getBounds())) {
              if (single && !el.selected) {
                app.inspector.showObject(el);
                single = false;
              }
              el.selected = !el.selected;
              el.repaint();
            }
            else {
              if (!ev.isShiftDown() && el.selected) {
                el.selected = false;
                el.repaint();
              }
            }
          }
          app.appActions.reset();
        }
        else {
          selectOrClearAll(false, ev.isControlDown());
          app.refreshCurrentPage();
        }
      }
      else {
        if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
          // Drag column width:
          // Which column?
          int xpos = app.getGridSize() + element.margin + (int) element.lineWidth;
          // The column whose right edge is within one grid size of the press point is resized. Its
          // new width is the old width plus the drag distance, rounded down to a whole number of
          // grid sizes and never less than one grid size. For example, with grid size 8 a width of
          // 60 dragged by +13 gives 73 and then 72.
          for (int i = 0; i < colWidths.length; i++) {
            xpos = xpos + colWidths[i];
            if (pressPoint.x >= xpos - app.getGridSize()
                && pressPoint.x < xpos + app.getGridSize()) {
              int origWidth = colWidths[i];
              if (colWidths[i] + dragPoint.x - pressPoint.x > app.getGridSize()) {
                colWidths[i] += dragPoint.x - pressPoint.x;
                colWidths[i] = (colWidths[i] / app.getGridSize())
                    * app.getGridSize();
              }
              else {
                colWidths[i] = app.getGridSize();
              }
              // In a framed panel the next column gives up the same amount. If that would leave it
              // under one grid size, the panel widens by the shortfall instead. Dragging the last
              // column widens the panel itself.
              if (framed) {
                if (i < colWidths.length - 1) {
                  colWidths[i + 1] -= (colWidths[i] - origWidth);
                  if (colWidths[i + 1] < app.getGridSize()) {
                    int gap = app.getGridSize() - colWidths[i + 1];
                    colWidths[i + 1] = app.getGridSize();
                    resizeGrid(getX(), getY(), getWidth() + gap, getHeight(), true);
                  }
                  else {
                    layoutCells();
                  }
                }
                else {
                  resizeGrid(getX(), getY(), getWidth()
                      + (colWidths[i] - origWidth), getHeight(), true);
                }
              }
              else {
                // Without a frame the next column gives up the difference and layoutCells rescales
                // everything back to the panel width.
                if (i < colWidths.length - 1) {
                  colWidths[i + 1] -= (colWidths[i] - origWidth);
                }
                layoutCells();
              }
              break;
            }
          }
          app.refreshCurrentPage();
        }
        else {
          if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
            // Drag row height:
            // Which row?
            int ypos = app.getGridSize() + element.margin + (int) element.lineWidth;
            for (int i = 0; i < rowHeights.length; i++) {
              ypos = ypos + rowHeights[i];
              // Rows follow the same rules as columns. A framed panel grows or shrinks in height
              // by the change, and an unframed one takes the change from the next row.
              if (pressPoint.y >= ypos - app.getGridSize()
                  && pressPoint.y < ypos + app.getGridSize()) {
                int origHeight = rowHeights[i];
                if (rowHeights[i] + dragPoint.y - pressPoint.y > app.getGridSize()) {
                  rowHeights[i] += dragPoint.y - pressPoint.y;
                  rowHeights[i] = (rowHeights[i] / app.getGridSize())
                      * app.getGridSize();
                }
                else {
                  rowHeights[i] = app.getGridSize();
                }
                if (framed) {
                  resizeGrid(getX(), getY(), getWidth(), getHeight()
                      + (rowHeights[i] - origHeight), true);
                }
                else {
                  if (i < rowHeights.length - 1) {
                    rowHeights[i + 1] -= (rowHeights[i] - origHeight);
                  }
                  layoutCells();
                }
                break;
              }
            }
            app.refreshCurrentPage();
          }
        }
      }
    }
    else {
      // sidebar selected
      hitCell = cellAt(ev.getPoint());
      if (hitCell != null) {
        // The new inner element takes over the cell's fill color and border mask, so dropping a
        // figure keeps the cell's look.
        ComponentBase placeholder = app.sidePalette.createSelectedFigure();
        Cell2 model = (Cell2) placeholder.syncElement();
        model.fillColor = hitCell.fillColor;
        model.borderMask = hitCell.borderMask;
        hitCell.setInner(model);
        app.clampPanelWidth();
      }
    }
    // Ends any resize guide or rubber band drawn during the drag.
    selectionBox.setMode(SelectionFrame.MODE_NONE);
    repaint();
  }

  /**
   * Writes the pixel sizes back as comma-separated unit strings in the format loadModel parses.
   */
  public Element3 syncElement() {
    // the text of an open cell editor goes into its cell first
    if (activeEditor != null) {
      activeEditor.syncElement();
    }
    // The children are rebuilt in row-major order from the matrix, including the cells covered by
    // spans. The element therefore holds exactly one child per grid position.
    element.children.clear();
    // Set tablesize:
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < rowHeights.length; i++) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(app.toUnits(rowHeights[i]));
    }
    ((TableElement) element).rowHeights = sb.toString();
    sb.setLength(0);
    for (int i = 0; i < colWidths.length; i++) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(app.toUnits(colWidths[i]));
    }
    ((TableElement) element).colWidths = sb.toString();
    for (int i = 0; i < rowHeights.length; i++) {
      for (int j = 0; j < colWidths.length; j++) {
        DataCell cell = cells[i][j];
        element.children.add(cell);
      }
    }
    return element;
  }

  /**
   * Gives every cell its row and column from its matrix position, which insertions, deletions and
   * pastes shift. x and y add up pixel sizes, while each cell's width and height add up the unit
   * sizes of its spanned rows and columns.
   */
  private void recomputeBounds() {
    int x = 0;
    int y = 0;
    int w = 0;
    int h = 0;
    for (int i = 0; i < rowHeights.length; i++) {
      x = 0;
      for (int j = 0; j < colWidths.length; j++) {
        DataCell cell = cells[i][j];
        cell.row = i;
        cell.col = j;
        w = 0;
        h = 0;
        for (int k = 0; k < cell.colSpan; k++) {
          if (k + j < colWidths.length) {
            w += app.toUnits(colWidths[k + j]);
          }
        }
        for (int k = 0; k < cell.rowSpan; k++) {
          if (k + i < rowHeights.length) {
            h += app.toUnits(rowHeights[k + i]);
          }
        }
        cell.setBounds(x, y, w, h);
        x += colWidths[j];
      }
      y += rowHeights[i];
    }
  }

  public void mergeOrSplit() {
    DataCell ur = cells[selStart.y][selStart.x];
    // The cell at the selection's top-left index decides: a spanning cell is split, and any other
    // cell is merged with the rest of the selection.
    if (ur.rowSpan > 1 || ur.colSpan > 1) {
      splitSelection();
    }
    else {
      mergeSelection();
    }
  }

  /**
   * Does nothing to the structure for a single-cell selection. Otherwise every cell in the
   * rectangle points to the top-left cell, which then spans the whole rectangle. For example,
   * selStart 1,0 to selEnd 2,1 gives rowSpan 2 and colSpan 2. The content of the covered cells is
   * kept.
   */
  public void mergeSelection() {
    if (selEnd.x > selStart.x || selEnd.y > selStart.y) {
      DataCell ur = cells[selStart.y][selStart.x];
      for (int y = selStart.y; y <= selEnd.y; y++) {
        for (int x = selStart.x; x <= selEnd.x; x++) {
          cells[y][x].parent = ur;
        }
      }
      ur.parent = null;
      ur.rowSpan = selEnd.y - selStart.y + 1;
      ur.colSpan = selEnd.x - selStart.x + 1;
      recomputeBounds();
    }
    repaint();
  }

  /**
   * The first and third arguments are rows and the second and fourth are columns. The area is
   * merged, and the previous selection corners are then restored.
   */
  public void selectArea(int ury, int urx, int dry, int drx) {
    Point ur = selStart;
    Point dr = selEnd;
    selStart = new Point(urx, ury);
    selEnd = new Point(drx, dry);
    mergeSelection();
    selStart = ur;
    selEnd = dr;
  }

  /**
   * Unlinks every cell in the span starting at the cell at selStart, using that cell's own row and
   * col. The uncovered cells other than the top-left one get empty sql and data. A span reaching
   * past the grid edge throws for those positions, and the exception is ignored.
   */
  public void splitSelection() {
    DataCell ur = cells[selStart.y][selStart.x];
    for (int i = 0; i < ur.rowSpan; i++) {
      for (int j = 0; j < ur.colSpan; j++) {
        try {
          cells[ur.row + i][ur.col + j].parent = null;
          if (i > 0 || j > 0) {
            cells[ur.row + i][ur.col + j].sql = "";
            cells[ur.row + i][ur.col + j].data = "";
          }
        }
        catch (Exception ex) {
          // ignore
        }
      }
    }
    ur.rowSpan = 1;
    ur.colSpan = 1;
    recomputeBounds();
    repaint();
  }

  public void insertRow() {
    insertRows(1);
  }

  /**
   * Inserts count rows before row selStart.y. A span that starts above and passes through the
   * insertion row in its own column grows by count, so it still covers the same cells.
   */
  private void insertRows(int count) {
    if (count > 0) {
      if (selStart.y < cells.length) {
        for (int i = 0; i < cells[selStart.y].length; i++) {
          if (cells[selStart.y][i].parent != null && cells[selStart.y][i].parent.row < selStart.y
              && cells[selStart.y][i].parent.col == i) {
            cells[selStart.y][i].parent.rowSpan += count;
          }
        }
      }
      DataCell[][] newCells = new DataCell[cells.length + count][cells[0].length];
      System.arraycopy(cells, 0, newCells, 0, selStart.y);
      // The row arrays are copied around a gap of count rows. The old cells.length is still in
      // effect here and equals the old rowHeights length.
      System.arraycopy(cells, selStart.y, newCells, selStart.y + count, cells.length
          - selStart.y);
      int[] newHeights = new int[rowHeights.length + count];
      System.arraycopy(rowHeights, 0, newHeights, 0, selStart.y);
      System.arraycopy(rowHeights, selStart.y, newHeights, selStart.y + count,
          cells.length - selStart.y);
      cells = newCells;
      rowHeights = newHeights;
      for (int i = 0; i < count; i++) {
        rowHeights[selStart.y + i] = defaultRowHeight();
        for (int col = 0; col < colWidths.length; col++) {
          cells[selStart.y + i][col] = newCell(colWidths[col],
              rowHeights[selStart.y + i]);
        }
      }
      // Span links are rebuilt from the new positions. The panel then grows by the inserted
      // height, and that resize lays out the cells again.
      relinkSpans();
      resizeGrid(getX(), getY(), getWidth(), getHeight() + defaultRowHeight()
          * count, true);
    }
  }

  /**
   * Moves the insertion point one row down for the call and then restores the original selection
   * row.
   */
  public void insertRowBelow() {
    selStart.y++;
    insertRow();
    selStart.y--;
  }

  public void insertColumnRight() {
    selStart.x++;
    insertColumn();
    selStart.x--;
  }

  public void insertColumn() {
    insertColumns(1);
  }

  /**
   * Inserts count columns before column selStart.x, using the same steps as insertRows. A span
   * that starts to the left in the same row and passes through the insertion column grows by
   * count.
   */
  private void insertColumns(int count) {
    if (count > 0) {
      for (int i = 0; i < cells.length; i++) {
        if (selStart.x < cells[i].length && cells[i][selStart.x].parent != null
            && cells[i][selStart.x].parent.col < selStart.x && cells[i][selStart.x].parent.row == i) {
          cells[i][selStart.x].parent.colSpan += count;
        }
      }
      for (int i = 0; i < cells.length; i++) {
        DataCell[] newRow = new DataCell[cells[i].length + count];
        System.arraycopy(cells[i], 0, newRow, 0, selStart.x);
        System.arraycopy(cells[i], selStart.x, newRow, selStart.x + count,
            cells[i].length - selStart.x);
        for (int j = 0; j < count; j++) {
          newRow[selStart.x + j] = newCell(defaultColWidth(), rowHeights[i]);
        }
        cells[i] = newRow;
      }
      int[] newWidths = new int[colWidths.length + count];
      System.arraycopy(colWidths, 0, newWidths, 0, selStart.x);
      System.arraycopy(colWidths, selStart.x, newWidths, selStart.x + count,
          colWidths.length - selStart.x);
      colWidths = newWidths;
      for (int i = 0; i < count; i++) {
        colWidths[selStart.x + i] = defaultColWidth();
      }
      relinkSpans();
      resizeGrid(getX(), getY(), getWidth() + defaultColWidth() * count,
          getHeight(), true);
    }
  }

  /**
   * The default column width and row height come from the application's default component size.
   */
  private int defaultColWidth() {
    return app.getDefaultSize().width;
  }

  private int defaultRowHeight() {
    return app.getDefaultSize().height;
  }

  /**
   * Removes rows selStart.y through selEnd.y. A span that starts above the deleted rows and
   * reaches into them is shortened. If it extends past them it loses the number of deleted rows,
   * and otherwise it ends just above them. For example, a cell at row 1 with rowSpan 4 loses rows
   * 2 to 3 and keeps rowSpan 2.
   */
  public void deleteRows() {
    for (int i = 0; i <= selEnd.y; i++) {
      for (int j = 0; j < cells[i].length; j++) {
        if (cells[i][j].row < selStart.y && cells[i][j].row + cells[i][j].rowSpan
            - 1 >= selStart.y) {
          if (cells[i][j].row + cells[i][j].rowSpan - 1 > selEnd.y) {
            cells[i][j].rowSpan -= selEnd.y - selStart.y + 1;
          }
          else {
            cells[i][j].rowSpan = selStart.y - cells[i][j].row;
          }
        }
        else {
          // A span that starts inside the deleted rows and extends beyond them has all its cells
          // unlinked, so the surviving rows stand alone.
          if (cells[i][j].row >= selStart.y && cells[i][j].row
              + cells[i][j].rowSpan - 1 > selEnd.y) {
            DataCell ur = cells[i][j];
            for (int k = 0; k < ur.rowSpan && k < cells.length; k++) {
              for (int l = 0; l < ur.colSpan && l < cells[k].length; l++) {
                cells[i + k][j + l].parent = null;
              }
            }
          }
        }
      }
    }
    DataCell[][] newCells = new DataCell[cells.length - (selEnd.y - selStart.y) - 1][cells[0].length];
    System.arraycopy(cells, 0, newCells, 0, selStart.y);
    System.arraycopy(cells, selEnd.y + 1, newCells, selStart.y, cells.length
        - selEnd.y - 1);
    int[] newHeights = new int[cells.length - (selEnd.y - selStart.y) - 1];
    System.arraycopy(rowHeights, 0, newHeights, 0, selStart.y);
    // The panel's new height is its current height minus the deleted rows.
    int h = getHeight();
    for (int i = selStart.y; i <= selEnd.y; i++) {
      h -= rowHeights[i];
    }
    System.arraycopy(rowHeights, selEnd.y + 1, newHeights, selStart.y, cells.length
        - selEnd.y - 1);
    cells = newCells;
    rowHeights = newHeights;
    // Deleting every row leaves one default-height row of blank cells, so the matrix never becomes
    // empty.
    if (cells.length == 0) {
      rowHeights = new int[] {
        defaultRowHeight()
      };
      cells = new DataCell[1][colWidths.length];
      for (int j = 0; j < colWidths.length; j++) {
        cells[0][j] = newCell(colWidths[j], defaultRowHeight());
      }
      h = rowHeights[0];
    }
    selEnd.setLocation(selStart);
    resizeGrid(getX(), getY(), getWidth(), h, true);
  }

  /**
   * For each cell with a span, sets parent on the cells below it in its own column and on the
   * cells to its right in its own row. Existing links are not cleared first.
   */
  private void relinkSpans() {
    for (int i = 0; i < cells.length; i++) {
      for (int j = 0; j < cells[i].length; j++) {
        if (cells[i][j].rowSpan > 1) {
          for (int k = 1; k < cells[i][j].rowSpan; k++) {
            if (i + k < cells.length) {
              cells[i + k][j].parent = cells[i][j];
            }
          }
        }
        if (cells[i][j].colSpan > 1) {
          for (int k = 1; k < cells[i][j].colSpan; k++) {
            if (j + k < cells[i].length) {
              cells[i][j + k].parent = cells[i][j];
            }
          }
        }
      }
    }
  }

  /**
   * Removes columns selStart.x through selEnd.x, using the same span handling as deleteRows.
   * Deleting every column leaves one default-width column.
   */
  public void deleteColumns() {
    for (int i = 0; i < cells.length; i++) {
      for (int j = 0; j <= selEnd.x; j++) {
        if (cells[i][j].col < selStart.x && cells[i][j].col + cells[i][j].colSpan
            - 1 >= selStart.x) {
          if (cells[i][j].col + cells[i][j].colSpan - 1 > selEnd.x) {
            cells[i][j].colSpan -= selEnd.x - selStart.x + 1;
          }
          else {
            cells[i][j].colSpan = selStart.x - cells[i][j].col;
          }
        }
        else {
          if (cells[i][j].col >= selStart.x && cells[i][j].col
              + cells[i][j].colSpan - 1 > selEnd.x) {
            DataCell ur = cells[i][j];
            for (int k = 0; k < ur.rowSpan && k < cells.length; k++) {
              for (int l = 0; l < ur.colSpan && l < cells[k].length; l++) {
                cells[i + k][j + l].parent = null;
              }
            }
          }
        }
      }
    }
    int w = getWidth();
    for (int i = selStart.x; i <= selEnd.x; i++) {
      w -= colWidths[i];
    }
    for (int i = 0; i < cells.length; i++) {
      DataCell[] newRow = new DataCell[cells[i].length - (selEnd.x - selStart.x)
          - 1];
      System.arraycopy(cells[i], 0, newRow, 0, selStart.x);
      System.arraycopy(cells[i], selEnd.x + 1, newRow, selStart.x, cells[i].length
          - selEnd.x - 1);
      cells[i] = newRow;
    }
    int[] newWidths = new int[colWidths.length - (selEnd.x - selStart.x) - 1];
    System.arraycopy(colWidths, 0, newWidths, 0, selStart.x);
    System.arraycopy(colWidths, selEnd.x + 1, newWidths, selStart.x, colWidths.length
        - selEnd.x - 1);
    colWidths = newWidths;
    if (cells[0].length == 0) {
      colWidths = new int[] {
        defaultColWidth()
      };
      for (int r = 0; r < cells.length; r++) {
        cells[r] = new DataCell[] {
          newCell(defaultColWidth(), rowHeights[r])
        };
      }
      w = colWidths[0];
    }
    selEnd.setLocation(selStart);
    resizeGrid(getX(), getY(), w, getHeight(), true);
  }

  /**
   * Any failure, such as an index outside the grid, leaves the cells unchanged.
   */
  public void setTextAt(int row, int col, String text) {
    try {
      Cell2.setText(cells[row][col].resolveInner(), text);
    }
    catch (Exception ex) {
      // ignore
    }
  }

  /**
   * Returns a view of the first cell in row-major order whose name matches, or null if none does.
   */
  public FrameView findElementByName(String name) {
    for (int i = 0; i < rowHeights.length; i++) {
      for (int j = 0; j < colWidths.length; j++) {
        DataCell c = cells[i][j];
        if (c.name.equals(name)) {
          return new FrameView(app, c);
        }
      }
    }
    return null;
  }

  /**
   * Sets the fillColor attribute on each selected cell itself, not on its inner element.
   */
  public void fillSelection(String color) {
    for (int x = selStart.x; x <= selEnd.x; x++) {
      for (int y = selStart.y; y <= selEnd.y; y++) {
        DataCell cell = cells[y][x];
        cell.setAttribute("fillColor", color);
      }
    }
  }

  public void copyAsDocument() {
    Cell2 tbl = buildSelectionModel(getDocumentData());
    ClipboardUtil.copy(tbl);
  }

  protected void deleteSelection() {
    deleteSelectedAll();
  }

  /**
   * Builds a standalone table from the selected rectangle. Sizes are converted to units, and each
   * cell is deep-copied with its row and column made relative to the selection. A cell that fails
   * to copy is skipped.
   */
  public Cell2 buildSelectionModel(Document2 doc) {
    TableElement tbl = new TableElement(doc);
    StringBuffer rows = new StringBuffer();
    StringBuffer cols = new StringBuffer();
    int w = 0;
    int h = 0;
    for (int i = selStart.y; i <= selEnd.y; i++) {
      if (i > selStart.y) {
        rows.append(",");
      }
      rows.append(app.toUnits(rowHeights[i]));
      h += app.toUnits(rowHeights[i]);
    }
    for (int i = selStart.x; i <= selEnd.x; i++) {
      if (i > selStart.x) {
        cols.append(",");
      }
      cols.append(app.toUnits(colWidths[i]));
      w += app.toUnits(colWidths[i]);
    }
    tbl.width = w;
    tbl.height = h;
    tbl.rowHeights = rows.toString();
    tbl.colWidths = cols.toString();
    StringBuffer buff = new StringBuffer();
    for (int i = selStart.y; i <= selEnd.y; i++) {
      if (i > selStart.y) {
        buff.append("\r\n");
      }
      for (int j = selStart.x; j <= selEnd.x; j++) {
        if (j > selStart.x) {
          buff.append("\t");
        }
        buff.append(cells[i][j].toString());
        try {
          DataCell cell = new DataCell((Cell2) Element3
              .copyTree(getDocumentData(), cells[i][j].resolveInner()));
          cell.row = i - selStart.y;
          cell.col = j - selStart.x;
          tbl.children.add(cell);
        }
        catch (HgException _x) {
          // ignore
        }
      }
    }
    // A temporary component with a white fill and the table's size plus gutter supplies the outer
    // cell. The table goes inside it in a single paragraph, and autosize lets the cell follow the
    // table's size.
    ComponentBase tmp = new ComponentBase(app, new Cell2(new Document2()));
    tmp.paragraphs.clear();
    tmp.setSize(w + app.getGridSize() * 2, h + app.getGridSize() * 2);
    tmp.element.fillColor = Color.WHITE;
    Cell2 cell = (Cell2) tmp.syncElement();
    Paragraph2 par = new Paragraph2(tbl.context);
    par.children.add(tbl);
    cell.children.add(par);
    cell.sizeMode = "autosize";
    return cell;
  }

  /**
   * Wraps a model of the current cell selection in a new component. The atCursor and extend flags
   * are not read.
   */
  public ComponentBase createElementFromSelection(Document2 doc, boolean atCursor,
      boolean extend) {
    return ComponentBase.forElement(app, buildSelectionModel(doc));
  }

  /**
   * A click outside the cells clears the cell selection and shows the grid in the inspector. A
   * click on a selected cell opens its editor. A click on any other cell selects it and shows its
   * inner element.
   */
  protected void onCanvasClick(int x, int y, MouseEvent ev) {
    DataCell selectedCell = cellAt(new Point(ev.getX(), ev.getY()));
    if (selectedCell == null) {
      selectCell(new Point(0, 0));
      cells[0][0].resolved = false;
      app.inspector.showObject(this);
      app.inspector.showObject(this);
    }
    else {
      if (isInSelection(selectedCell)) {
        openEditor(selectedCell);
      }
      else {
        selectCell(new Point(selectedCell.col, selectedCell.row));
        app.inspector.showObject(cells[selectedCell.row][selectedCell.col].resolveInner());
      }
    }
  }

  /**
   * Compares the cell's own row and column with the inclusive selection rectangle. For a merged
   * area the check uses the span start's position.
   */
  private boolean isInSelection(DataCell cell) {
    if (cell.col >= selStart.x && cell.col <= selEnd.x && cell.row >= selStart.y
        && cell.row <= selEnd.y) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Clears the content and query of each selected cell. With no cell selection, the parent editor
   * deletes its own selection, which removes the table instead.
   */
  public void deleteSelectedAll() {
    if (hasSelection()) {
      for (int y = selStart.y; y <= selEnd.y; y++) {
        for (int x = selStart.x; x <= selEnd.x; x++) {
          cells[y][x].resolveInner().clearContent();
          cells[y][x].clearQuery();
        }
      }
      repaint();
    }
    else {
      // If no cell selected, delete this TableElement instead:
      ((DocumentEditor) super.getParent()).deleteSelectedAll();
    }
  }

  public void cutSelection() {
    copyAsDocument();
    deleteSelectedAll();
  }

  /**
   * Reads the system clipboard and pastes its contents at the current selection.
   */
  public void pasteAtCaret() {
    Transferable trans = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(
        null);
    pasteTransferable(trans, new Point(0, 0));
    repaint();
  }

  /**
   * Splits the text into rows on "\n". The delimiter is chosen from the first row: a comma found
   * after its first character, otherwise a space, otherwise a tab. For example, "a,b\nc,d" fills a
   * 2 by 2 block starting at selStart and grows the grid as needed.
   */
  protected void pasteText(String text) {
    String[] rows = text.split("\n");
    ensureRows(selStart.y + rows.length);
    String delim = "\t";
    if (rows[0].indexOf(",") > 0) {
      delim = ",";
    }
    else if (rows[0].indexOf(" ") > 0) {
      delim = " ";
    }
    for (int i = 0; i < rows.length; i++) {
      String[] cols = null;
      // A row that starts with "{%" and ends with "%}" is kept whole in a single cell.
      if (rows[i].startsWith("{%") && rows[i].endsWith("%}")) {
        // Do not split expression fields:
        cols = new String[] {
          rows[i]
        };
      }
      else {
        cols = rows[i].split(delim);
      }
      ensureColumns(selStart.x + cols.length);
      for (int j = 0; j < cols.length; j++) {
        try {
          Cell2.setText(cells[selStart.y + i][selStart.x + j], cols[j]);
        }
        catch (Exception ex) {
          // ignore
        }
      }
    }
  }

  /**
   * Appends rows at the end until there are i rows, by moving the insertion point to the row count
   * for the call. For example, with 3 rows, ensureRows(5) inserts two rows at index 3.
   */
  public void ensureRows(int i) {
    if (i > rowHeights.length) {
      int r = selStart.y;
      selStart.y = rowHeights.length;
      insertRows(i - rowHeights.length);
      selStart.y = r;
    }
  }

  /**
   * Appends columns at the right end in the same way until there are i columns.
   */
  public void ensureColumns(int i) {
    if (i > colWidths.length) {
      int c = selStart.x;
      selStart.x = colWidths.length;
      insertColumns(i - colWidths.length);
      selStart.x = c;
    }
  }

  public void selectAll() {
    selectRange(new Point(0, 0), new Point(colWidths.length - 1,
        rowHeights.length - 1));
    repaint();
  }

  /**
   * Arrow keys move a single-cell selection, wrapping between rows for left and right. Home and
   * End jump to the first and last column of the row. Backspace clears the selected cells, and
   * Delete does the same unless Ctrl is held, in which case the parent editor deletes its
   * selection.
   */
  protected void handleKeyPressed(KeyEvent e) {

    int keyCode = e.getKeyCode();
    if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT
        || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
        || keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END) {
      if (keyCode == KeyEvent.VK_LEFT) {
        onLeftEdge();
      }
      else if (keyCode == KeyEvent.VK_RIGHT) {
        onRightEdge();
      }
      else if (keyCode == KeyEvent.VK_UP) {
        onTopEdge();
      }
      else if (keyCode == KeyEvent.VK_DOWN) {
        onBottomEdge();
      }
      else if (keyCode == KeyEvent.VK_HOME) {
        selectCell(new Point(0, selStart.y));
      }
      else if (keyCode == KeyEvent.VK_END) {
        selectCell(new Point(colWidths.length - 1, selStart.y));
      }
      repaint();
    }
    else if (keyCode == KeyEvent.VK_BACK_SPACE) {
      deleteSelection();
      repaint();
    }
    else if (keyCode == KeyEvent.VK_DELETE) {
      if (e.isControlDown()) {
        ((DocumentEditor) getParent()).deleteSelection();
      }
      else {
        deleteSelection();
      }
    }
  }

  /**
   * Commits and closes an open editor and returns the keyboard focus to the grid.
   */
  private void closeEditorIfOpen() {
    if (activeEditor != null) {
      closeEditor();
      requestFocus();
      repaint();
    }
  }

  /**
   * At the first column the selection wraps to the last column of the previous row. At 0,0 it
   * stays where it is.
   */
  protected void onLeftEdge() {
    if (selStart.x > 0) {
      selectCell(new Point(selStart.x - 1, selStart.y));
    }
    else {
      if (selStart.y > 0) {
        selectCell(new Point(colWidths.length - 1, selStart.y - 1));
      }
    }
    closeEditorIfOpen();
  }

  /**
   * At the last column the selection wraps to the first column of the next row. At the last cell
   * it stays where it is.
   */
  protected void onRightEdge() {
    if (selStart.x < colWidths.length - 1) {
      selectCell(new Point(selStart.x + 1, selStart.y));
    }
    else {
      if (selStart.y < rowHeights.length - 1) {
        selectCell(new Point(0, selStart.y + 1));
      }
    }
    closeEditorIfOpen();
  }

  protected void onTopEdge() {
    if (selStart.y > 0) {
      selectCell(new Point(selStart.x, selStart.y - 1));
    }
    closeEditorIfOpen();
  }

  protected void onBottomEdge() {
    if (selStart.y < rowHeights.length - 1) {
      selectCell(new Point(selStart.x, selStart.y + 1));
    }
    closeEditorIfOpen();
  }

  /**
   * Applies the property to each selected cell only when this grid is the active component and has
   * a selection. In every other case it falls back to the base behavior.
   */
  public void applyPropertyToSelection(String name, Object value) {
    if (app.getActiveComponent().equals(this)) {
      if (hasSelection()) {
        for (int x = selStart.x; x <= selEnd.x; x++) {
          for (int y = selStart.y; y <= selEnd.y; y++) {
            DataCell cell = cells[y][x];
            // The name "lineWeight" is stored as "weight" on cells.
            if (name.equals("lineWeight")) {
              name = "weight";
            }
            if (name.equals("$translate$")) {
              String text = cell.toString();
              // "$translate$" wraps a cell's non-empty text in a "{%t('...')%}" expression, unless
              // the text already starts with "{%".
              if (text.length() > 0 && !text.startsWith("{%")) {
                Cell2.setText(cell, new StringBuffer("{%t('").append(text)
                    .append("')%}").toString());
              }
            }
            else {
              String val = null;
              // Values become strings: null becomes empty, a Color becomes its hex string, and
              // anything else uses toString. A leading ":" is removed from the name.
              if (value == null) {
                val = "";
              }
              else if (value instanceof Color) {
                val = ColorUtil.toHexString((Color) value);
              }
              else {
                val = value.toString();
              }
              if (name.startsWith(":")) {
                name = name.substring(1);
              }
              cell.setAttribute(name, val);
            }
          }
        }
      }
      else {
        super.applyPropertyToSelection(name, value);
      }
    }
    else {
      super.applyPropertyToSelection(name, value);
    }
    repaint();
  }

  /**
   * Applies the property to the selected cells, or to every cell when nothing is selected. It does
   * nothing except repaint when another component is active.
   */
  public void applyProperty(String name, Object value) {
    if (app.getActiveComponent().equals(this)) {
      if (hasSelection()) {
        for (int y = selStart.y; y <= selEnd.y; y++) {
          for (int x = selStart.x; x <= selEnd.x; x++) {
            setPropertyOnCell(name, value, cells[y][x]);
          }
        }
      }
      else {
        // Nothing selected: Set the property on all cells:
        for (int y = 0; y < cells.length; y++) {
          for (int x = 0; x < cells[y].length; x++) {
            setPropertyOnCell(name, value, cells[y][x]);
          }
        }
      }
    }
    repaint();
  }

  /**
   * The local component is a temporary view of the cell's inner element and is not the panel's
   * open editor. A form field takes the property directly, and other components apply it to all
   * their content. The synced model, with its owner cleared, then replaces the inner element.
   */
  private void setPropertyOnCell(String name, Object value, DataCell cell) {
    ComponentBase activeEditor = ComponentBase.forElement(app, cell.resolveInner());
    if (activeEditor instanceof FormField) {
      activeEditor.applyProperty(name, value);
    }
    else {
      activeEditor.applyPropertyAll(name, value);
    }
    Cell2 model = (Cell2) activeEditor.syncElement();
    model.owner = null;
    cell.setInner(model);
  }

  /**
   * Like applyProperty, but for text properties, and it goes through applyPropertyToCell.
   */
  public void applyTextProperty(String name, Object value) {
    if (app.getActiveComponent().equals(this)) {
      if (hasSelection()) {
        for (int y = selStart.y; y <= selEnd.y; y++) {
          for (int x = selStart.x; x <= selEnd.x; x++) {
            applyPropertyToCell(name, value, cells[y][x]);
          }
        }
      }
      else {
        // Nothing selected: Set the property on all cells:
        for (int y = 0; y < cells.length; y++) {
          for (int x = 0; x < cells[y].length; x++) {
            applyPropertyToCell(name, value, cells[y][x]);
          }
        }
      }
    }
    repaint();
  }

  /**
   * The same round trip as setPropertyOnCell, except that form fields get applyTextProperty.
   */
  private void applyPropertyToCell(String name, Object value, DataCell cell) {
    ComponentBase ce = ComponentBase.forElement(app, cell.resolveInner());
    if (ce instanceof FormField) {
      ce.applyTextProperty(name, value);
    }
    else {
      ce.applyPropertyAll(name, value);
    }
    Cell2 model = (Cell2) ce.syncElement();
    model.owner = null;
    cell.setInner(model);
  }

  /**
   * Reports a selection when the top-left corner is away from 0,0 or when cell 0,0 is marked
   * resolved. Selecting only 0,0 through selectCell therefore counts, while clearAllSelection does
   * not.
   */
  public boolean hasSelection() {
    return !selStart.equals(new Point(0, 0)) || cells[0][0].resolved;
  }

  /**
   * The copy gets a deep copy of the table element. If the copy fails, the base clone is returned.
   */
  public Object clone() {
    try {
      return new GridPanel(app, (TableElement) Element3.copyTree(
          getDocumentData(), element));
    }
    catch (HgException ex) {
      return super.clone();
    }
  }

  /**
   * After a file is chosen, it checks that the "poi" library is present, reads a sheet into a new
   * table element, and replaces the whole grid with it. Any failure is reported and the grid is
   * left as it was.
   */
  public void openExcelFile() {
    FileChooser fc = new FileChooser();
    fc.setFileFilter(new TypeFileFilter("xls", "Excel"));
    fc.setDialogTitle(Messages.getText("swing.Open"));
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    try {
      ClsUtil.checkLib("poi");
      TableElement table = ExcelImporter.readSheetFromPath(getDocumentData(),
          fc.getSelectedFile().getPath());
      loadModel(table);
    }
    catch (Exception e) {
      ErrorReporter.report(null, e);
    }
  }

  /**
   * Marks the panel as selected and as a drop target so that it paints in that state during the
   * drag.
   */
  public void dragEnter(DropTargetDragEvent dtde) {
    selected = true;
    dropping = true;
    repaint();
  }

  /**
   * Moves the selection one row down and makes sure that row exists.
   */
  protected void onPasteGap() {
    selStart.y++;
    ensureRows(selStart.y + 1);
  }

  /**
   * Unwraps a pasted component that holds exactly one item in one paragraph and no floats, or a
   * single float. A nested grid is merged cell by cell, and any other component becomes the
   * selected cell's content. Multiple floats or text content are inserted as a whole.
   */
  public void pasteElement(ComponentBase el, Point p) {

    if (el.floats.size() == 0 && el.paragraphs.size() == 1
        && ((DocContext) el.paragraphs.get(0)).items.size() == 1
        && ((DocContext) el.paragraphs.get(0)).items.get(0) instanceof ComponentBase) {
      ComponentBase elem = (ComponentBase) ((DocContext) el.paragraphs.get(0)).items
          .get(0);
      if (elem instanceof GridPanel) {
        pasteGrid((GridPanel) elem);
      }
      else {
        insertElement(elem);
      }
    }
    else {
      if (el.floats.size() > 1 || el.hasTextContent()) {
        insertElement(el);
      }
      else {
        if (el.floats.size() == 1) {
          ComponentBase elem = (ComponentBase) el.floats.get(0);
          if (elem instanceof GridPanel) {
            pasteGrid((GridPanel) elem);
          }
          else {
            insertElement(elem);
          }
        }
      }
    }

  }

  /**
   * Grows the grid to fit the pasted grid at selStart, then deep-copies each source cell into
   * place and sets its new row and column. A cell that fails to copy leaves the existing cell in
   * place.
   */
  protected void pasteGrid(GridPanel grid) {
    ensureRows(selStart.y + grid.rowHeights.length);
    ensureColumns(selStart.x + grid.colWidths.length);
    for (int i = 0; i < grid.rowHeights.length; i++) {
      for (int j = 0; j < grid.colWidths.length; j++) {
        try {
          this.cells[selStart.y + i][selStart.x + j] = (DataCell) Element3
              .copyTree(getDocumentData(), grid.cells[i][j]);
          this.cells[selStart.y + i][selStart.x + j].row = selStart.y + i;
          this.cells[selStart.y + i][selStart.x + j].col = selStart.x + j;
        }
        catch (Exception ex) {
          // failure
        }
      }
    }
    layoutCells();
  }

  /**
   * Puts a component's model into the selected cell as its inner element. Cdoc editors are handled
   * separately, and a blank or unnamed component takes over the cell's attributes.
   */
  protected void insertElement(ComponentBase el) {
    if (isCdocEditor(el)) {
      insertCdoc((CdocComponent) el.element);
      return;
    }
    Cell2 model = (Cell2) el.syncElement();
    if (BuildInfo.isBlank(el.element) || el.getName().length() == 0) {
      model.setAttributes(cells[selStart.y][selStart.x].getAttributes());
    }
    if (model instanceof DataSetComponent) {
      // A data set becomes a DataCell that carries its connection name, SQL text, data text and
      // children.
      DataCell cell = new DataCell(model.context, model.getAttributes());
      cell.conn = ((DataSetComponent) model).connName;
      cell.sql = ((DataSetComponent) model).sqlText;
      cell.data = ((DataSetComponent) model).dataText;
      // Unwrap an xpath binding into a plain expression:
      if (cell.data.startsWith("${xpath(") && cell.data.endsWith(")}")) {
        cell.data = new StringBuffer("${").append(
            cell.data.substring(8, cell.data.length() - 2)).append("}").toString();
      }
      cell.children = model.children;
      cell.row = selStart.y;
      cell.col = selStart.x;
      model = cell;
    }
    if (model instanceof DataCell) {
      // A DataCell model takes over the target cell's size, position and spans, so the grid
      // structure stays as it is.
      DataCell cell = cells[selStart.y][selStart.x];
      model.x = 0;
      model.y = 0;
      model.width = cell.width;
      model.height = cell.height;
      model.col = cell.col;
      model.colSpan = cell.colSpan;
      model.row = cell.row;
      model.rowSpan = cell.rowSpan;
    }
    model.borderMask = "11110000";
    if (model.fillColor == null) {
      model.fillColor = Color.BLACK;
    }
    cells[selStart.y][selStart.x].setInner(model);
  }

  /**
   * Returns the origin for every caret position.
   */
  public Point getPointOf(CaretPosition pos, int addr) {
    return new Point(0, 0);
  }

  public void drop(DropTargetDropEvent dtde) {
    dropping = false;
    // The drop is always accepted as a copy. When the transfer offers BindingHelper.xdataFlavor,
    // the drop is completed before pasting; otherwise it is completed after pasting.
    dtde.acceptDrop(DnDConstants.ACTION_COPY);
    DataFlavor[] flavors = dtde.getTransferable().getTransferDataFlavors();
    boolean eventComplete = false;
    Transferable trans = dtde.getTransferable();
    for (int i = 0; i < flavors.length; i++) {
      if (flavors[i] == BindingHelper.xdataFlavor) {
        dtde.getDropTargetContext().dropComplete(true);
        eventComplete = true;
      }
    }
    pasteTransferable(trans, new Point(0, 0));
    if (!eventComplete) {
      dtde.getDropTargetContext().dropComplete(true);
    }
    selectionBox.setMode(SelectionFrame.MODE_NONE);
    repaint();
  }

  /**
   * Closes the editor, restyles the selection, and then reopens the editor on the same cell. It
   * always returns null.
   */
  public ComponentBase replaceElement(ComponentBase el, String type) {
    DataCell keySel = activeCell;
    closeEditor();
    applyStyleToSelection(type);
    openEditor(keySel);
    return null;
  }

  /**
   * Replaces the inner element of each selected cell with a new element of the named type, built
   * from the old element's attributes.
   */
  public void applyStyleToSelection(String type) {
    Cell2 el = null;
    String inputType = null;
    // A "textfield:" prefix carries an input type, so "textfield:x" gives the type "textfield"
    // with input type "x".
    if (type.startsWith("textfield:")) {
      inputType = type.substring(10);
      type = "textfield";
    }
    for (int y = selStart.y; y <= selEnd.y; y++) {
      for (int x = selStart.x; x <= selEnd.x; x++) {
        Cell2 element = cells[y][x].resolveInner();
        HashMap attr = element.getAttributes();
        for (int i = 0; i < TAG_NAMES.length; i++) {
          // Only a type found in TAG_NAMES changes a cell. Its index chooses the class, and
          // indexes without a case of their own get a plain Cell2.
          if (TAG_NAMES[i].equals(type)) {
            if (i == 0) {
              el = new ArcConstants(getDocumentData(), attr);
            }
            else if (i == 2) {
              el = new PolygonElement(getDocumentData(), attr);
            }
            else if (i == 3) {
              // The new element's path is the old element's outline encoded as path data with "Z"
              // appended.
              Shape outline = element.getOutlineShape();
              el = new PatternShape(getDocumentData(), attr);
              el.setAttribute("path", new StringBuffer().append(
                  PathDataEncoder.encode(outline)).append("Z").toString());
            }
            else if (i == 4) {
              el = new CheckboxCell(getDocumentData(), attr);
            }
            else if (i == 5) {
              el = new TarShapeSettings(getDocumentData(), attr);
            }
            else if (i == 6) {
              el = new RepeatBlock(getDocumentData(), attr);
            }
            else if (i == 7) {
              el = new WhileBlock(getDocumentData(), attr);
            }
            else if (i == 8) {
              el = new DataSetComponent(getDocumentData(), attr);
            }
            else if (i == 10) {
              el = new PageSetComponent(getDocumentData(), attr);
            }
            else if (i == 11) {
              el = new CrossTab(getDocumentData(), attr);
            }
            else if (i == 12) {
              el = new GroupSet(getDocumentData(), attr);
            }
            else if (i == 13) {
              el = new TableElement(getDocumentData(), attr);
              ((TableElement) el).setGridBounds(1, 1, 96, 24);
            }
            else if (i == 14) {
              el = new ImageElement(getDocumentData(), attr);
              ((ImageElement) el).imageData = ImageUtil
                  .encode((Image) Cell2.toImage(element));
            }
            else if (i == 15) {
              el = new ChartItem(getDocumentData(), attr);
            }
            else if (i == 16) {
              el = new CdocComponent(getDocumentData(), attr);
            }
            else if (i == 17) {
              el = new ExtElement(getDocumentData(), attr);
            }
            else if (i == 18) {
              el = new GroupRef(getDocumentData(), attr);
              ((GroupRef) el).text = AttributeUtil.toXml(element);
            }
            else if (i == 19) {
              el = new GroupCell(getDocumentData(), attr);
            }
            else if (i == 20) {
              el = new InputElement(getDocumentData(), attr);
              // An input built from a non-input element takes over its text as its value. Without
              // an explicit input type, a cell taller than 48 becomes a "textarea".
              if (!(element instanceof InputElement)) {
                ((InputElement) el).value = element.toString();
              }
              if (inputType == null) {
                if (element.height > 48) {
                  ((InputElement) el).type = "textarea";
                }
              }
              else {
                ((InputElement) el).type = inputType;
              }
            }
            else if (i == 21) {
              el = new DataCell(getDocumentData(), attr);
            }
            else if (i == 22) {
              el = new BarcodeElement(getDocumentData(), attr);
              el.setAttribute("type", "QRCode");
            }
            else if (i == 23) {
              el = new DictionaryElement(getDocumentData(), attr);
            }
            else if (i == 24) {
              el = new SwitchField(getDocumentData(), attr);
            }
            else if (i == 25) {
              el = new ArrowLine(getDocumentData(), attr);
            }
            else if (i == 26) {
              el = new HttpElement(getDocumentData(), attr);
            }
            else {
              el = new Cell2(getDocumentData(), attr);
            }
            // Children move into the new element, or into a DataCell's inner element. InputElement
            // and GroupRef do not take children.
            if (el instanceof DataCell) {
              ((DataCell) el).resolveInner().children.addAll(element.children);
            }
            else {
              if (!(el instanceof InputElement) && !(el instanceof GroupRef)) {
                el.children.addAll(element.children);
              }
            }
            cells[y][x].setInner(el);
            break;
          }
        }
      }
    }
    if (hasSelection()) {
      app.inspector.showObject(cells[selStart.y][selStart.x].resolveInner());
    }
    app.refreshCurrentPage();
    repaint();
  }

  /**
   * Sets the panel bounds and then refits the cells. Without force, a change in only one dimension
   * is taken up by the last column or row when the left or top edge stayed put, and by the first
   * column or row otherwise. For example, widening from 300 to 340 at the same x adds 40 to the
   * last column before layoutCells rescales.
   */
  private void resizeGrid(int x, int y, int w, int h, boolean force) {
    int origw = getWidth();
    int origh = getHeight();
    super.setBounds(x, y, w, h);
    if (colWidths != null) {
      // inc/dec last width:
      if (!force) {
        if (origw != getWidth() && origh == getHeight()) {
          int wdiff = origw - getWidth();
          if (x == getX()) {
            colWidths[colWidths.length - 1] -= wdiff;
          }
          else {
            colWidths[0] -= wdiff;
          }
        }
        else if (origh != getHeight() && origw == getWidth()) {
          int hdiff = origh - getHeight();
          if (y == getY()) {
            rowHeights[rowHeights.length - 1] -= hdiff;
          }
          else {
            rowHeights[0] -= hdiff;
          }
        }
      }
      if (origw != getWidth() || origh != getHeight()) {
        layoutCells();
      }
    }
    // An embedded grid makes its parent editor resync the current paragraph, because the grid's
    // new size changes that paragraph's layout.
    if (origw != w || origh != h) {
      if (getParent() instanceof DocumentEditor && isEmbeddedInParent()) {
        ((DocumentEditor) getParent()).syncCurrentParagraph();
      }
      if (getParent() != null) {
        getParent().repaint();
      }
    }
  }

  /**
   * A minimal frame (a click with a palette tool) keeps the table's own size, one default cell per
   * row and column, where other components get the default square.
   */
  public void setBounds(int x, int y, int w, int h) {
    // This applies only once the panel already has a width. A brand-new panel still takes the
    // minimal size.
    if (w == app.getGridSize() * 2 && h == app.getGridSize() * 2 && getWidth() > 0) {
      w = getWidth();
      h = getHeight();
    }
    resizeGrid(x, y, w, h, false);
  }

  /**
   * Scales the row heights and column widths so they exactly fill the panel's inner area, which is
   * the panel size minus the gutter, line width and margin on each side. Each entry is clamped to
   * at least one grid size, scaled in proportion, clamped again, and then the last entry takes up
   * the rounding remainder. For example, with an inner height of 100 and rows [30,30,30], each row
   * becomes 33, and the last becomes 34 to reach 100.
   */
  private void layoutCells() {
    int avail = getHeight() - app.getGridSize() * 2 - (int) element.lineWidth * 2
        - element.margin * 2;
    int lastw = getWidth() - app.getGridSize() * 2 - (int) element.lineWidth * 2
        - element.margin * 2;
    int totalw = 0;
    int totalh = 0;
    for (int i = 0; i < colWidths.length; i++) {
      if (colWidths[i] < app.getGridSize()) {
        colWidths[i] = app.getGridSize();
      }
      totalw += colWidths[i];
    }
    for (int i = 0; i < rowHeights.length; i++) {
      if (rowHeights[i] < app.getGridSize()) {
        rowHeights[i] = app.getGridSize();
      }
      totalh += rowHeights[i];
    }
    for (int i = 0; i < rowHeights.length; i++) {
      rowHeights[i] = (int) (((double) rowHeights[i] / (double) totalh) * avail);
    }
    for (int i = 0; i < colWidths.length; i++) {
      colWidths[i] = (int) (((double) colWidths[i] / (double) totalw) * lastw);
    }
    int w = 0;
    int h = 0;
    for (int i = 0; i < colWidths.length; i++) {
      if (colWidths[i] < app.getGridSize()) {
        colWidths[i] = app.getGridSize();
      }
      w += colWidths[i];
    }
    for (int i = 0; i < rowHeights.length; i++) {
      if (rowHeights[i] < app.getGridSize()) {
        rowHeights[i] = app.getGridSize();
      }
      h += rowHeights[i];
    }
    rowHeights[rowHeights.length - 1] += (avail - h);
    if (rowHeights[rowHeights.length - 1] < app.getGridSize()) {
      rowHeights[rowHeights.length - 1] = app.getGridSize();
    }
    colWidths[colWidths.length - 1] += (lastw - w);
    if (colWidths[colWidths.length - 1] < app.getGridSize()) {
      colWidths[colWidths.length - 1] = app.getGridSize();
    }
    recomputeBounds();
  }

  /**
   * Gives each selected column the average width. Integer division drops the remainder, so widths
   * of 50 and 61 both become 55 and the total goes from 111 to 110.
   */
  public void matchWidth() {
    int totw = 0;
    for (int x = selStart.x; x <= selEnd.x; x++) {
      totw += colWidths[x];
    }
    int w = totw / ((selEnd.x - selStart.x) + 1);
    for (int x = selStart.x; x <= selEnd.x; x++) {
      colWidths[x] = w;
    }
    recomputeBounds();
    repaint();
  }

  /**
   * Gives each selected row the average height, with the same integer rounding as matchWidth.
   */
  public void matchHeight() {
    int toth = 0;
    for (int y = selStart.y; y <= selEnd.y; y++) {
      toth += rowHeights[y];
    }
    int h = toth / ((selEnd.y - selStart.y) + 1);
    for (int y = selStart.y; y <= selEnd.y; y++) {
      rowHeights[y] = h;
    }
    recomputeBounds();
    repaint();
  }

  protected void pasteDocument(Document2 doc, Point p) {
    // A document holding only one table in one paragraph is merged cell by cell through a
    // temporary grid. Anything else is wrapped in a cell, converted into this document, and pasted
    // as a single element.
    if (doc.elements.size() == 0 && doc.paragraphs.size() == 1
        && ((Paragraph2) doc.paragraphs.get(0)).children.size() == 1
        && ((Paragraph2) doc.paragraphs.get(0)).children.get(0) instanceof TableElement) {
      pasteGrid((GridPanel) ComponentBase.forElement(app,
          (Cell2) ((Paragraph2) doc.paragraphs.get(0)).children.get(0)));
    }
    else {
      Cell2 cell = new Cell2(doc);
      cell.children.addAll(doc.paragraphs);
      cell.children.addAll(doc.elements);
      pasteElement(new ComponentBase(app, (Cell2) ConvertOptions.convert(
          getDocumentData(), cell)), p);
    }
  }

  /**
   * Sets text on the cell at selStart itself, and only when there is a selection.
   */
  public void setCellText(String text) {
    if (hasSelection()) {
      Cell2.setText(cells[selStart.y][selStart.x], text);
      repaint();
    }
  }

  public String selectedCellText() {
    if (hasSelection()) {
      return cells[selStart.y][selStart.x].toString();
    }
    else {
      return "";
    }
  }

  /**
   * Runs the table element's query on the given connection and returns its rows.
   */
  public RowSet queryRows(DbConnection con) throws HgException {
    return ((TableElement) element).queryRows(con);
  }

  public String cellTextAt(int row, int col) {
    // Indices past the last row or column give an empty string.
    if (row < cells.length && col < cells[row].length) {
      return cells[row][col].toString();
    }
    else {
      return "";
    }
  }

  /**
   * Returning null means the grid offers no input method requests, so typed text reaches it only
   * through the key listener.
   */
  public InputMethodRequests getInputMethodRequests() {
    return null;
  }

}
