/*
 * Edits one Cell2 element on the page as a Swing view: its pixel bounds mirror the element's x, y,
 * width and height plus a one-grid-cell margin on each side that holds the resize handles.
 * setElement builds paragraph layouts, embedded items and floating child views from the element's
 * children, and syncElement writes them back in the order paragraphs first, then floats. Painting
 * runs paintComponent → paintContent → paintBackground (the element's shape) and paintOverlay
 * (floats, rules, text). A mouse press picks a cursor in updateCursor; onPressAt reads that cursor
 * to decide whether the drag moves or resizes through selectOrClearAll. The syncing flag stops
 * setBounds from writing pixels back into the element while the bounds are being derived from it.
 */
package com.hg.doc;

import com.hg.swing.FastEditDialog;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JToolTip;

/**
 * Cloneable: clone builds the copy through createCopy and forElement, so the copy has the same
 * view subclass as the element's type picks.
 */
public class ComponentBase extends DocumentEditor implements Cloneable {

	/**
	 * Resize handles; index 8 is the body area
	 */

	protected Rectangle2D[] handles = new Rectangle2D[9];
	/**
	 * Strip along the inside bottom of the frame that moves the component when pressed; it is an
	 * empty rectangle when fullHandles is false, so nothing can hit it then.
	 */
	protected Rectangle2D textArea;

	/**
	 * The element underlying this component
	 */

	public Cell2 element;

	/**
	 * Whether the fast-edit button is shown and active
	 */

	protected boolean fastEdit = true;

	/**
	 * Created on the first createToolTip call and reused after that.
	 */
	private JToolTip toolTip;

	/**
	 * While true, setBounds only lays the view out and leaves element.x, y, width and height
	 * untouched; syncBounds and updateContent set it around their own bounds changes.
	 */
	protected boolean syncing = false;

	/**
	 * Static, so every instance shares the one 8×8 tile that getHatchPaint builds on first use.
	 */
	private static TexturePaint hatchPaint;

	/**
	 * Checked together with element.showRules in drawRowLines; both must be true for ruled lines
	 * to be drawn.
	 */
	public boolean showRules = true;

	public String getName() {
		return element.name;
	}

	public void setName(String name) {
		element.name = name;
	}

	/**
	 * True: eight small square handles plus the textArea move strip. False: the four edge handles
	 * stretch across the whole side between the corners, and there is no move strip.
	 */
	protected boolean fullHandles = true;
	protected boolean draggable = true;
	public boolean framed = true;

	/**
	 * Set by onMouseEnter and cleared by onMouseExit; while true, paintComponent draws the dashed
	 * frame and the handles.
	 */
	protected boolean hover = false;

	/** False for a component the user may not select, such as the page background. */
	public boolean selectable = true;

	/** False for a component the user may not delete. */
	public boolean deletable = true;

	/** Whether the handles of a selected component are painted. */
	public boolean showSelection = true;

	/**
	 * Insertion is allowed for an element at most 48 units high, for any component whose parent is
	 * a GridPanel, or when the laid-out text is more than one empty run.
	 */
	protected boolean isInsertAllowed() {
		return (element.height <= 48 || getParent() instanceof GridPanel
				|| hasLineContent());
	}

	/**
	 * Returns false only for exactly one line holding exactly one TextRun3 with empty text; no
	 * lines at all, or any other content, counts as content. Unlike hasTextContent, this reads the
	 * laid-out lines, not the paragraphs.
	 */
	private boolean hasLineContent() {
		if (lines.size() == 1) {
			DocLine line = (DocLine) lines.get(0);
			if (line.items.size() == 1 && line.items.get(0) instanceof TextRun3) {
				TextRun3 tr = (TextRun3) line.items.get(0);
				if (tr.run.text.length() == 0)
					return false;
			}
		}
		return true;
	}

	/**
	 * One ComponentLabel per component, built lazily so a component that never shows a tooltip
	 * never creates one.
	 */
	public JToolTip createToolTip() {
		if (toolTip == null)
			toolTip = new ComponentLabel(this);
		return toolTip;
	}

	/**
	 * Pasted text is not inserted as text here; BindingHelper applies it as a frame binding of
	 * this component.
	 */
	protected void pasteString(String string) {
		BindingHelper.applyFrameBinding(app, this, string);
	}

	public Document2 getDocumentData() {
		return element.context;
	}

	/**
	 * Subclasses that return false skip the paragraph and float build in setElement, and
	 * syncElement then returns their element with its children left as they are.
	 */
	protected boolean isContainer() {
		return true;
	}

	/**
	 * Rebuilds all child views from the element. Non-DataCell child cells become floating
	 * components, and embedded components come from paragraph layouts. A container with no
	 * paragraphs gets one empty text run, so it always has at least one paragraph.
	 */
	public void setElement(Cell2 el) {
		element = el;
		// Old Swing children and the three view lists are cleared before rebuilding, so calling
		// setElement again (as updateContent does) does not duplicate views.
		this.removeAll();
		floats.clear();
		embedded.clear();
		paragraphs.clear();
		// Bounds are applied from the element before the child views exist, so floats and embedded
		// items are placed inside an already sized parent; the rebuildParagraphs call at the end
		// catches up the layout.
		syncBounds();
		if (this.isContainer()) {
			for (int i = 0; i < element.children.size(); i++) {
				Element3 e3 = (Element3) element.children.get(i);
				if (e3 instanceof Paragraph2) {
					Paragraph2 par = (Paragraph2) e3;
					DocContext lay = new DocContext(app, par);
					paragraphs.add(lay);
					for (int j = 0; j < lay.items.size(); j++) {
						Object item = lay.items.get(j);
						if (item instanceof ComponentBase) {
							addEmbedded((ComponentBase) item);
						}
					}
				} else if (e3 instanceof Cell2 && !(e3 instanceof DataCell)) {
					ComponentBase child = forElement(app, (Cell2) e3);
					addFloating(child);
				}
			}
			// An empty text run keeps the invariant that a container has at least one paragraph,
			// so the caret and text editing have somewhere to go.
			if (paragraphs.size() == 0) {
				DocContext lay = new DocContext(app, getDocumentData());
				TextRun3 textRun = new TextRun3(lay);
				lay.items.add(textRun);
				paragraphs.add(lay);
			}
		}
		// the bounds were set before the views existed
		rebuildParagraphs();
	}

	/**
	 * Order matters: the element must be set before initComponents, and syncBounds runs again
	 * afterwards so the bounds and handle rectangles come from the element once more, whatever
	 * initComponents changed.
	 */
	public ComponentBase(DocBuilder view, Cell2 el) {
		super(view);

		setElement(el);

		initComponents();
		syncBounds();
		
		setToolTipText(el.name);
	}

	/**
	 * Clones the element and builds a fresh view for it through forElement, so the copy gets the
	 * same view subclass as this one.
	 */
	protected ComponentBase createCopy() {
		return forElement(app, (Cell2) element.clone());
	}

	/**
	 * The copy gets cloned paragraph layouts, and their embedded items are re-registered before
	 * relayout. Each float of this component is then cloned again and added to the copy as a
	 * float.
	 */
	public Object clone() {
		ComponentBase item = createCopy();
		// createCopy's setElement has already built paragraphs from the cloned element; they are
		// thrown away and replaced by clones of this view's current layouts, which may hold edits
		// not yet written to the element.
		item.paragraphs.clear();
		for (int i = 0; i < paragraphs.size(); i++) {
			DocContext lay = (DocContext) paragraphs.get(i);
			lay = (DocContext) lay.clone();
			for (int j = 0; j < lay.items.size(); j++) {
				if (lay.items.get(j) instanceof ComponentBase) {
					ComponentBase tv = (ComponentBase) lay.items.get(j);
					item.addEmbedded(tv);
				}
			}
			item.paragraphs.add(lay);
		}
		// Floating positions are recomputed only after the cloned layouts' embedded components are
		// registered with the copy.
		item.relayoutFloating();

		for (int i = 0; i < floats.size(); i++) {
			ComponentBase el = (ComponentBase) floats.get(i);
			item.addFloating((ComponentBase) el.clone());
		}
		return item;
	}

	/**
	 * The first instanceof test that matches wins, so a subclass's test must stay above the test
	 * of any element class it extends; a plain Cell2 falls through to a ComponentBase, and a null
	 * element matches nothing and returns null.
	 */
	public static ComponentBase forElement(DocBuilder app, Cell2 element) {
		ComponentBase result = null;
		if (element instanceof ArrowLine) {
			result = new OrientedShape(app, (ArrowLine) element);
		} else if (element instanceof CheckboxCell) {
			result = new TextShape2(app, (CheckboxCell) element);
		} else if (element instanceof PolygonElement) {
			result = new PolygonShape(app, (PolygonElement) element);
		} else if (element instanceof PatternShape) {
			result = new PathTool(app, (PatternShape) element);
		} else if (element instanceof ArcConstants) {
			result = new SimplePage(app, (ArcConstants) element);
		} else if (element instanceof GroupRef) {
			result = new ShapeElement(app, (GroupRef) element);
		} else if (element instanceof ImageElement) {
			result = new ImageTag(app, (ImageElement) element);
		} else if (element instanceof TarShapeSettings) {
			result = new IfBlock(app, (TarShapeSettings) element);
		} else if (element instanceof RepeatBlock) {
			result = new ForBlock(app, (RepeatBlock) element);
		} else if (element instanceof GroupSet) {
			result = new GroupElement(app, (GroupSet) element);
		} else if (element instanceof CrossTab) {
			result = new CrossTableView(app, (CrossTab) element);
		} else if (element instanceof PageSetComponent) {
			result = new PageSetView(app, (PageSetComponent) element);
		} else if (element instanceof TocDocument) {
			result = new DirectoryPanel(app, (TocDocument) element);
		} else if (element instanceof DataSetComponent) {
			result = new TableBlock(app, (DataSetComponent) element);
		} else if (element instanceof WhileBlock) {
			result = new WhileTool(app, (WhileBlock) element);
		} else if (element instanceof ChartItem) {
			result = new ChartView(app, (ChartItem) element);
		} else if (element instanceof TableElement) {
			// A free-form table gets a TableComponent whose height is forced to 200 units
			// converted to pixels, keeping the width its constructor set; any other table becomes
			// a GridPanel.
			if (((TableElement) element).freeForm) {
				result = new TableComponent(app, (TableElement) element);
				result.setSize(result.getWidth(), app.toPixels(200.0));
			} else
				result = new GridPanel(app, (TableElement) element);
		} else if (element instanceof DataCell) {
			result = new FrameView(app, (DataCell) element);
		} else if (element instanceof CdocComponent) {
			result = new DocView(app, (CdocComponent) element);
		} else if (element instanceof GroupCell) {
			result = new HtmlComponent(app, (GroupCell) element);
		} else if (element instanceof InputElement) {
			result = new FormField(app, (InputElement) element);
		} else if (element instanceof BarcodeElement) {
			result = new BarcodeItemView(app, (BarcodeElement) element);
		} else if (element instanceof DictionaryElement) {
			result = new DictionaryField(app, (DictionaryElement) element);
		} else if (element instanceof SwitchField) {
			result = new SwitchComponent(app, (SwitchField) element);
		} else if (element instanceof PageDocument) {
			result = new FloatingComponent(app, (PageDocument) element);
		} else if (element instanceof ExtElement) {
			result = new TextElement(app, (ExtElement) element);
		} else if (element instanceof HttpElement) {
			result = new HttpComponent(app, (HttpElement) element);
		} else if (element instanceof Cell2) {
			result = new ComponentBase(app, element);
		}

		return result;
	}

	/**
	 * Wraps a new, empty Cell2 of the given document and goes through the main constructor.
	 */
	public ComponentBase(DocBuilder app, Document2 document) {
		this(app, new Cell2(document));
	}

	/**
	 * Sets the component bounds and, unless syncing, writes them back to the
	 * element
	 */

	public void setBounds(int x, int y, int w, int h) {
		// Every size rule below is in grid cells: the frame margin is one cell per side, so the
		// handle squares are two cells wide.
		int cell = app.getGridSize();
		// Width and height are raised to at least two cells, the margin with an empty inside; with
		// a grid of 4, a requested width of 3 becomes 8.
		if (w < cell * 2)
			w = cell * 2;
		if (h < cell * 2)
			h = cell * 2;

		// a minimal rectangle gets a default size

		if (w == cell * 2 && h == cell * 2)
			w = h = cell * 8;

		// Compared against the old size before super.setBounds changes it, so the relayout choice
		// below sees what actually changed.
		boolean w_changed = (getWidth() != w);
		boolean h_changed = (getHeight() != h);

		// The element keeps the inner box in units: with a grid of 4, a 100-pixel-wide component
		// stores toUnits(92) as its width, and syncBounds adds the 8 pixels back.
		if (!syncing) {
			element.x = app.toUnits(x);
			element.y = app.toUnits(y);
			
			element.width = app.toUnits(w
					- app.getGridSize() * 2);
			element.height = app.toUnits(h
					- app.getGridSize() * 2);
		}

		super.setBounds(x, y, w, h);

		// A width change reflows floating children, and so does a height change of an "autofont"
		// box. Another height change only updates frame bounds, and an unchanged size does neither.
		if (w_changed || h_changed && element.sizeMode.equals("autofont"))
			relayoutFloating();
		else if (h_changed)
			updateFrameBounds();

		// update position of handles

		handles[0] = new Rectangle2D.Double(0, 0, cell * 2, cell * 2);

		handles[2] = new Rectangle2D.Double(
				getWidth() - cell * 2, 0,
				cell * 2, cell * 2);

		handles[5] = new Rectangle2D.Double(0,
				getHeight() - cell * 2,
				cell * 2, cell * 2);

		handles[7] = new Rectangle2D.Double(
				getWidth() - cell * 2,
				getHeight() - cell * 2, cell * 2,
				cell * 2);

		if (fullHandles) {
			// Edge handles are centred on each side: with width 100 and grid 4, handle 1 spans x
			// 46 to 54.
			handles[1] = new Rectangle2D.Double(
					(getWidth() / 2) - cell, 0, cell * 2,
					cell * 2);

			handles[3] = new Rectangle2D.Double(0, (getHeight() / 2) - cell,
					cell * 2, cell * 2);

			handles[4] = new Rectangle2D.Double(
					getWidth() - cell * 2,
					(getHeight() / 2) - cell, cell * 2,
					cell * 2);

			handles[6] = new Rectangle2D.Double(
					(getWidth() / 2) - cell,
					getHeight() - cell * 2, cell * 2,
					cell * 2);

			// One cell high, from three cells to two cells above the bottom, inset one cell on
			// each side: with a grid of 4 and height 80, it spans y 68 to 72.
			textArea = new Rectangle2D.Double(cell, 
					getHeight() - cell * 3, 
					getWidth() - cell * 2,
					cell);
		} else {
			// Edge-strip handles fill each side between the corner squares, so every margin point
			// outside the corners resizes.
			handles[1] = new Rectangle2D.Double(
					cell * 2, 0, getWidth() - cell * 4,
					cell * 2);

			handles[6] = new Rectangle2D.Double(
					cell * 2, getHeight() - cell * 2,
					getWidth() - cell * 4, 
					cell * 2);

			handles[3] = new Rectangle2D.Double(0,
					cell * 2, cell * 2,
					getHeight() - cell * 4);

			handles[4] = new Rectangle2D.Double(
					getWidth() - cell * 2,
					cell * 2, cell * 2,
					getHeight() - cell * 4);
			
			textArea = new Rectangle2D.Double(0,0,0,0);
		}

		// fill handle

		handles[8] = new Rectangle2D.Double(
				cell * 2,
				cell * 2, getWidth() - cell * 4,
				getHeight() - cell * 4);
	}

	/**
	 * Sets the bounds without writing them back to the element
	 */

	public void setBoundsRaw(int px, int py, int pw, int ph) {
		super.setBounds(px, py, pw, ph);
	}

	/**
	 * Colors, gradual style, line style getters
	 */

	public Color getFillColor() {
		// Getters read typed fields of the element, while the setters below write string
		// attributes through applyProperty; getStyleName, getLineType and getStrokeStyle all
		// return the same lineStyle field.
		return element.fillColor;
	}

	public void setColor(Color color) {
		// Colors are stored as hex strings made by ColorUtil.
		applyProperty("color", ColorUtil.toHexString(color));
	}

	public void setSizeType(String sizeType) {
		applyProperty("sizeType", sizeType);
	}

	public Color getBorderColor() {
		return element.lineColor;
	}

	public String getStyleName() {
		return element.lineStyle;
	}

	public Color getFillColor2() {
		return element.fillColor2;
	}

	public String getLineType() {
		return element.lineStyle;
	}

	public String getGradualMode() {
		return element.gradual;
	}

	/**
	 * Colors, gradual style, line style setters
	 */

	public void setFillColor(Color fillColor) {
		applyProperty("fillColor", ColorUtil.toHexString(fillColor));
	}

	public void setFillColor2(Color c) {
		applyProperty("fillColor2", ColorUtil.toHexString(c));
	}

	public void setFillImg(String fillImgName) {
		applyProperty("fillImg", fillImgName);
	}

	public void setLine(String lineType) {
		applyProperty("line", lineType);
	}

	public void setGradual(String gradualMode) {
		applyProperty("gradual", gradualMode);
	}

	public double getStrokeWidth() {
		return element.lineWidth;
	}

	public void setStrokeWidth(double width) {
		applyProperty("strokeWidth", String.valueOf(width));
	}

	public String getStrokeStyle() {
		return element.lineStyle;
	}

	public void setStrokeStyle(String strokeStyle) {
		applyProperty("strokeStyle", strokeStyle);
	}

	/**
	 * Sets an attribute on the underlying element
	 */

	public void applyProperty(String key, Object value) {
		element.setAttribute(key, value);
	}

	/** An attribute of the element; with text selected, of the selected runs. */
	public void setAttribute(String key, Object value) {
		// With a text range selected the attribute goes to the selected runs through the inherited
		// editor; otherwise the key is mapped by attributeName, set on the element, and the
		// component repaints.
		if (selection.hasRange()) {
			super.setAttribute(key, value);
		} else {
			element.setAttribute(attributeName(key), value);
			repaint();
		}
	}

	protected int getTopInset() {
		// Pixels from the component's top edge to the text: the element's top pad plus the
		// one-cell frame margin.
		return (app.toPixels((double) element.getTopPad()) + app.getGridSize());
	}

	protected int getLeftInset() {
		return (app.toPixels((double) element.getLeftPad()) + app.getGridSize());
	}

	/**
	 * The lines move down by the free height for a "center" or "bottom" element, as Cell2 lays
	 * them out.
	 */
	protected int getTextShift() {
		// No lines means no shift.
		if (lines.size() == 0)
			return 0;
		DocLine last = (DocLine) lines.get(lines.size() - 1);
		// Free height is the inner height (element height minus the top pad taken twice) minus the
		// last line's bottom: inner 100 px and a last line ending at 60 leave 40, so "center" or
		// "middle" shifts by 20, "bottom" by 40, and anything else by 0.
		int free = app.toPixels((double) (element.height - 2 * element.getTopPad())) - (last.top + last.height);
		if (free <= 0)
			return 0;
		if (element.verticalAlign.equals("center") || element.verticalAlign.equals("middle"))
			return free / 2;
		return element.verticalAlign.equals("bottom") ? free : 0;
	}

	/**
	 * Lays the text out; "autofont" again at smaller sizes until all of it fits, as Cell2 does.
	 */
	protected void layoutLines() {
		// fitRuns is run once with 0 and its result is the starting size for the shrink loop; the
		// first layout uses whatever that call leaves on the runs.
		int size = TextRun2.fitRuns(getTextRuns(), 0);
		super.layoutLines();
		// Each pass lowers size by one, refits every run and lays out again, stopping as soon as
		// the last line's bottom fits the inner height or size reaches 1, so text that cannot fit
		// ends at size 1 and overflows.
		while (element != null && element.sizeMode.equals("autofont") && size > 1 && lines.size() > 0) {
			DocLine last = (DocLine) lines.get(lines.size() - 1);
			if (last.top + last.height <= app.toPixels((double) (element.height - 2 * element.getTopPad())))
				break;
			TextRun2.fitRuns(getTextRuns(), --size);
			super.layoutLines();
		}
		// "column": the lines flow into the columns side by side, each filled to the inner height
		int columns = getColumns();
		int bottom = element == null ? 0 : app.toPixels((double) (element.height - 2 * element.getTopPad()));
		int step = getColumnStep();
		int column = 0;
		int shift = 0;
		// The column pass runs only for two or more columns; a line that is not already at the top
		// of its column and would cross the bottom starts the next column, and the last column
		// takes every remaining line even if they overflow.
		for (int i = 0; i < lines.size() && columns > 1; i++) {
			DocLine line = (DocLine) lines.get(i);
			if (column < columns - 1 && line.top - shift > 0 && line.top - shift + line.height > bottom) {
				column++;
				// The overflowing line's top becomes the new shift, so it lands at 0 in the next
				// column: with an inner height of 100 and 40-px lines at 0, 40 and 80, the third
				// line moves to column 1 with top 0 and indent raised by one column step.
				shift = line.top;
			}
			line.top -= shift;
			line.indent += column * step;
		}
	}

	/**
	 * The line at point: with columns, in the column under point.
	 */
	protected DocLine findLineAt(Point point) {
		int columns = getColumns();
		if (columns == 1)
			return super.findLineAt(point);
		int step = getColumnStep();
		// The column comes from x relative to the text start, clamped to the column range: with
		// step 120, left inset 10 and x 250, it is column 2 if there are at least three columns.
		int column = Math.max(0, Math.min(columns - 1, (point.x - getLeftInset()) / step));
		// y is made relative to the first line, taking both the top inset and the
		// vertical-alignment shift into account.
		int y = point.y - getTopInset() - getTextShift();
		DocLine found = null;
		for (int i = 0; i < lines.size(); i++) {
			DocLine line = (DocLine) lines.get(i);
			// A line's column is recovered from its indent divided by the step, the indent that
			// layoutLines added; the loop keeps the last line of that column and stops at the
			// first one whose bottom is below y.
			if (line.indent / step == column) {
				found = line;
				if (y < line.top + line.height)
					break;
			}
		}
		// If no line matches, such as an empty column, the inherited one-column lookup is used.
		return found != null ? found : super.findLineAt(point);
	}

	/**
	 * From one text column's start to the next one's.
	 */
	private int getColumnStep() {
		// One column's width plus the gap between columns, converted from units to pixels.
		return getLineWidth() + app.toPixels((double) Cell2.COLUMN_GAP);
	}

	private int getColumns() {
		// The "column" attribute, at least 1; a missing attribute or no element gives one column.
		return element == null ? 1 : Math.max(1, MapUtil.getInt(element.attributes, "column", 1));
	}

	/**
	 * The width of one text column.
	 */
	protected int getLineWidth() {
		int columns = getColumns();
		// Gaps are subtracted before dividing: a 300-px text width with 3 columns and a 10-px gap
		// gives (300 − 20) / 3 = 93.
		return (super.getLineWidth() - (columns - 1) * app.toPixels((double) Cell2.COLUMN_GAP)) / columns;
	}

	/**
	 * The runs of the text; a layout replaces them by the pieces of its lines.
	 */
	private ArrayList getTextRuns() {
		// Collects the run behind every TextRun3 across all paragraphs in order, so fitRuns can
		// resize the text as one list.
		ArrayList runs = new ArrayList();
		for (int i = 0; i < paragraphs.size(); i++) {
			ArrayList items = ((DocContext) paragraphs.get(i)).items;
			for (int j = 0; j < items.size(); j++) {
				if (items.get(j) instanceof TextRun3)
					runs.add(((TextRun3) items.get(j)).run);
			}
		}
		return runs;
	}

	protected int getViewHeight() {
		// The element's height in pixels, without the frame margin; drawRowLines stops ruling
		// against it.
		return (app.toPixels((double) element.height));
	}

	/**
	 * Draws an L-shaped mark four handle sizes long in each corner of rect, in the graphics' own
	 * coordinates starting at 0,0, so the caller translates first; the rect's x and y are ignored.
	 */
	public static void drawCorners(Graphics2D g2, Rectangle rect, int handleSize) {
		GeneralPath path = new GeneralPath();
		int hint = handleSize * 4;
		path.moveTo(0, hint);
		path.lineTo(0, 0);
		path.lineTo(hint, 0);

		path.moveTo(rect.width - hint, 0);
		path.lineTo(rect.width, 0);
		path.lineTo(rect.width, hint);

		path.moveTo(rect.width, rect.height - hint);
		path.lineTo(rect.width, rect.height);
		path.lineTo(rect.width - hint, rect.height);

		path.moveTo(hint, rect.height);
		path.lineTo(0, rect.height);
		path.lineTo(0, rect.height - hint);

		g2.setStroke(new BasicStroke(0.5f));
		g2.setColor(Color.GRAY);
		g2.draw(path);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// a float on the pages asks its visible condition for the page it lies on
		if (getParent() instanceof PageEditor && ((PageEditor) getParent()).floats.contains(this))
			element.context.currentPage = ((PageEditor) getParent()).getPageOf(this);
		
		if (framed) {
			// The corner marks are drawn in a sub-graphics moved in by one grid cell, so they
			// outline the inner element box and not the handle margin.
			Graphics2D corners = (Graphics2D) g2.create(
					app.getGridSize(),
					app.getGridSize(),
					getWidth() - app.getGridSize() * 2 + 1,
					getHeight() - app.getGridSize() * 2 + 1);
			drawCorners(corners, new Rectangle(0, 0,
					getWidth() - app.getGridSize() * 2,
					getHeight() - app.getGridSize() * 2), app.getGridSize());
			corners.dispose();
		}

		/**
		 * Image fill
		 */

		// the image filter (attribute "filter"; the fill image itself is painted with the shape)
		if (com.hg.util.MapUtil.getString(element.attributes, "filter", "").length() > 0) {

			// The content is drawn into an offscreen ARGB image one pixel larger than the
			// component, so the filter can work on pixels.
			BufferedImage img1 = new BufferedImage(getWidth() + 1,
					getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
			
			Graphics2D g1 = (Graphics2D) img1.getGraphics();
			
			ImageUtil.applyRenderingHints(g1);
			
			// Selection is switched off and viewFiltered set while painting offscreen, so handles
			// do not end up inside the filtered image; both are restored afterwards.
			boolean sel = selected;
			selected = false;
			element.viewFiltered = true;
			String drawMode = com.hg.util.MapUtil.getString(element.attributes, "filterTarget", "all");
			
			// "content" filters only the overlay (floats, rules, text) over a plain shape; "shape"
			// filters only the shape under a plain overlay; "all" filters everything; "back"
			// paints a filtered copy with the plain content on top. Any other value paints no
			// content here.
			if (drawMode.equals("content")) {
				paintBackground(g);
				paintOverlay(g1);
				drawFillImage(g, img1);
			} else if (drawMode.equals("shape")) {
				paintBackground(g1);
				drawFillImage(g, img1);
				paintOverlay(g);
			} else if (drawMode.equals("all")) {
				paintContent(g1);
				drawFillImage(g, img1);
			} else if (drawMode.equals("back")) {
				paintContent(g1);
				drawFillImage(g, img1);
				paintContent(g);
			}
			
			g1.dispose();
			selected = sel;
			element.viewFiltered = false;
			
			drawIcon(g2);
		} else {
			paintContent(g);
		}

		/**
		 * Draw leading icon for vertical text
		 */

		if (element.textDirection.equals("v")) {
			// The vertical-text marker is drawn at a fixed 16 pixels from the left on the top
			// edge.
			g.drawImage(Resource.getIcon("vtxt").getImage(), 16, 0, null);
		}

		/**
		 * Show frame as dotted border on component hover
		 */

		if (hover) {
			// The dashed frame traces the inner element box, one grid cell in from each side.
			Rectangle2D.Double frame = new Rectangle2D.Double(app.getGridSize(),
					app.getGridSize(), getWidth() - app.getGridSize() * 2,
					getHeight() - app.getGridSize() * 2);
			g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_BEVEL, 0f, new float[] { 4f }, 0));
			g2.setColor(Color.DARK_GRAY);
			g2.draw(frame);

			if (!element.locked || isEmbeddedInParent()) {
				getHatchPaint();
				g2.setPaint(getHatchPaint());
				// The hatch fills the textArea strip with twice its height, i.e. from three cells
				// down to one cell above the bottom, marking where a press moves the component.
				g2.fill(new Rectangle(
						(int) textArea.getX(), (int) textArea.getY(),
						(int) textArea.getWidth(), (int) textArea.getHeight() * 2));
			}

		}

		/**
		 * Draw handles if selected
		 */

		if (showSelection && (selected || hover)) {
			drawHandles(g2);
			drawFastEditButton(g2);
		} else if (app.isShowBind() && framed) {
			drawExpressionHint((Graphics2D) g, element, app.getGridSize()
					+ app.toPixels(4.0), app.getGridSize() + app.toPixels(4.0), 
				app.toPixels((double) XFont.defaultFontSize));
		}

		/**
		 * Draw lock icon for locked elements
		 */

		if (element.locked) {
			Image img = Resource.getIcon("slock").getImage();
			// The lock icon sits in the top-right margin, scaled from its pixel size by toPixels.
			g.drawImage(img, getWidth() - app.getGridSize() * 2, 0, 
				app.toPixels((double) img.getWidth(null)),
				app.toPixels((double) img.getHeight(null)), null);
		}
	}

	private Paint getHatchPaint() {
		// The tile is drawn once with three light-gray diagonals and kept in the static field, so
		// every component shares it.
		if (hatchPaint == null) {
			BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(0, 3, 3, 0);
			g.drawLine(0, 7, 7, 0);
			g.drawLine(4, 7, 7, 4);
			g.dispose();
			hatchPaint = new TexturePaint(bi, new Rectangle(0, 0, 8, 8));
		}
		return hatchPaint;
	}

	private void drawFillImage(Graphics g, BufferedImage img1) {
		// The margin of one grid cell is cut off before filtering, so only the inner box is
		// filtered and drawn back at (cell, cell).
		BufferedImage cache = img1.getSubimage(app.getGridSize(),
				app.getGridSize(), img1.getWidth() - app.getGridSize() * 2,
				img1.getHeight() - app.getGridSize() * 2);
		// The filter name and its optional parameter come from the "filter" and "filterParam"
		// attributes.
		g.drawImage(ImageFilters.applyFilter(cache, com.hg.util.MapUtil.getString(element.attributes, "filter", ""), com.hg.util.MapUtil.getString(element.attributes, "filterParam", "")),
				app.getGridSize(), app.getGridSize(), null);
	}

	protected void paintOverlay(final Graphics g) {
		// Order sets the layering: bottom-layer floats, ruled lines, text, then the other floats,
		// then the icon on top.
		paintLayer(g, true);
		drawRowLines((Graphics2D) g);
		paintText(g);
		paintLayer(g, false);
		drawIcon(g);
	}

	protected void paintBackground(final Graphics g) {
		paintShape((Graphics2D) g);
	}

	protected static void drawExpressionHint(Graphics2D g, Cell2 el, int x, int y,
			int fontSize) {
		// An empty expression draws nothing; otherwise the text goes at baseline y plus fontSize,
		// outlined in yellow for contrast.
		String s = BindingHelper.getWrappedExpression(el);
		if (s.length() > 0) {
			g.setColor(Color.BLACK);
			g.setFont(XFont.createFont(XFont.defaultFontName,
					(Font.PLAIN), fontSize));
			DocGraphics.drawStrokedText(g, s, x, y + fontSize, Color.YELLOW);
		}
	}

	protected void paintContent(Graphics g) {
		paintBackground(g);
		paintOverlay(g);
	}

	/**
	 * Draw row lines only if we have background color
	 */

	private void drawRowLines(Graphics2D g) {
		// Rules are drawn only when both flags allow and the element has a fill color.
		if (!showRules || !element.showRules || element.fillColor == null)
			return;

		int y = getTopInset();

		int viewHeight = getViewHeight();

		element.paintRuled(g);

		int w = getLeftInset();
		int fontSize = XFont.defaultFontSize;

		// Each laid-out line's height moves the next rule down, drawn one pixel above the line's
		// bottom; it stops once the rules pass the view height.
		for (int i = 0; i < lines.size(); i++) {
			DocLine l = (DocLine) lines.get(i);
			fontSize = l.height;
			y += fontSize;
			g.draw(new Line2D.Double(w, y - 1, getWidth() - w, y - 1));
			if (y > viewHeight)
				break;
		}

		// if more rows than content;
		// draw by font last used for reference

		for (int i = y + fontSize; i < w + viewHeight; i += fontSize) {
			g.draw(new Line2D.Double(w, i - 1, getWidth() - w, i - 1));
		}
	}

	protected String getImageName() {
		// Null means no icon; subclasses return an icon name for drawIcon.
		return null;
	}

	protected void drawIcon(Graphics g) {
		if (getImageName() != null) {
			Image img = Resource.getIcon(getImageName()).getImage();
			g.drawImage(img,
					0,
					0,
					app.toPixels((double) img.getWidth(null)),
					app.toPixels((double) img.getHeight(null)),
					null);
		}
	}

	protected void updateCursor(MouseEvent e) {
		String name = "";
		// Records the pointer as pressPoint, which the handle tests here and onPressAt then use.
		pressPoint.setLocation(e.getX(), e.getY());

		// A locked component that is not embedded shows a text cursor, except over the fast-edit
		// button, where it shows a hand.
		if (element.locked && !isEmbeddedInParent()) {
			Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

			if (fastEdit && getFastEditRect().contains(pressPoint.x, pressPoint.y)) {

				cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
				name = Messages.getText("doc.StateFastEdit");

			}

			app.showMessage(name);

			setCursor(cursor);

		} else if (framed) {

			name = Messages.getText("doc.StateAdjustSize");
			Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

			// Alt wins over every region: move cursor, with Ctrl as drag-copy.
			if (e.isAltDown()) {
				cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				if (e.isControlDown()) {
					name = Messages.getText("doc.StateDragCopy");
				} else {
					name = Messages.getText("doc.StateDrag");
				}
			} else if (e.isControlDown()) {
				// Ctrl alone moves a standalone component; for an embedded one it leaves the text
				// cursor and an empty message.
				if (isEmbeddedInParent()) {
					name = "";
				} else {
					cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
					name = Messages.getText("doc.StateMove");
				}
			} else if (handles[0].contains(pressPoint.x, pressPoint.y))
				cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			else if (handles[1].contains(pressPoint.x, pressPoint.y))
				cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			else if (handles[2].contains(pressPoint.x, pressPoint.y))
				cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			else if (handles[3].contains(pressPoint.x, pressPoint.y))
				cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			else if (handles[4].contains(pressPoint.x, pressPoint.y))
				cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			else if (handles[5].contains(pressPoint.x, pressPoint.y))
				cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			else if (handles[6].contains(pressPoint.x, pressPoint.y))
				cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			else if (handles[7].contains(pressPoint.x, pressPoint.y))
				cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			else if (textArea.contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				name = Messages.getText("doc.StateMove");	
			}
			else if (handles[8].contains(pressPoint.x, pressPoint.y)) {

				// are we in brush mode ?

				if (app.appActions.brush.isSelected()) {
					cursor = app.appActions.cursor;
					name = Messages.getText("doc.StateClickBrush");
				} else if (selection.hasRange()) {
					CaretPosition position = findCaretAt(e.getPoint());
					// Outside the selected range the caret cursor stays; inside it the selection
					// can be dragged, copied with Ctrl.
					if (position.compareTo(selection.start) < 0
							|| position.compareTo(selection.end) > 0) {
						name = "";
					} else {
						cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
						if (e.isControlDown())
							name = Messages.getText("doc.DragCopySelected");
						else
							name = Messages.getText("doc.DragSelected");
					}
				} else if (app.getSidebarSize() != 0) {
					cursor = drawCursor;
					name = Messages.getText("doc.StateDraw");
				} else if (draggable) {
					// While the text is being edited, or with edge-strip handles, the body keeps
					// the text cursor and only tells the user which key to hold to move.
					if (isTextEditing() || !fullHandles) {
						if (isEmbeddedInParent())
							name = Messages.getText("doc.StatePressAltDrag");
						else
							name = Messages
									.getText("doc.StatePressCtrlMove");
					} else {
						cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
						name = Messages.getText("doc.StateMove");
					}
				}
			} else if (fastEdit && getFastEditRect().contains(pressPoint.x, pressPoint.y)) {

				cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
				name = Messages.getText("doc.StateFastEdit");

			} else {
				cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				if (isEmbeddedInParent())
					name = Messages.getText("doc.StateDrag");
				else
					name = Messages.getText("doc.StateMove");
			}

			app.showMessage(name);

			setCursor(cursor);

		}
		/**
		 * Unframed component: only brush, selection drag and draw modes
		 */

		else {

			// Without a frame there are no handles, so only brush, selection-drag and draw modes
			// change the cursor.
			name = "";
			Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

			if (app.appActions.brush.isSelected()) {
				cursor = app.appActions.cursor;
				name = Messages.getText("doc.StateClickBrush");
			} else if (selection.hasRange()) {
				CaretPosition position = findCaretAt(e.getPoint());
				if (position.compareTo(selection.start) < 0
						|| position.compareTo(selection.end) > 0) {
					name = "";
				} else {
					cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
					if (e.isControlDown())
						name = Messages.getText("doc.DragCopySelected");
					else
						name = Messages.getText("doc.DragSelected");
				}
			} else if (app.getSidebarSize() != 0) {
				cursor = drawCursor;
				name = Messages.getText("doc.StateDraw");
			}

			app.showMessage(name);
			setCursor(cursor);
		}

		// In draw mode a zero-size snapping selection frame is started at the pointer.
		if (app.getSidebarSize() != 0) {
			// draw selection frame to reflect current mode

			selectionBox.setMode(SelectionFrame.MODE_SNAP);
			selectionBox.setFrame(e.getX(), e.getY(), 0, 0);
			repaint();
		}
	}

	/**
	 * Selects this component and clears other selections unless Shift or Ctrl
	 * is held
	 */

	protected void notifySelect(MouseEvent e) {
		// A component that is not selectable ignores the press entirely, so it never becomes
		// selected.
		if (!selectable)
			return;
		super.notifySelect(e);
		selected = true;

		repaint();

		if (getParent() instanceof DocumentEditor) {
			DocumentEditor editor = (DocumentEditor) getParent();
			// Without Shift or Ctrl the parent editor drops every other selection.
			if (!e.isShiftDown() && !e.isControlDown()) {
				editor.clearOtherSelections(this);
			}
		}
	}

	/**
	 * paintOnly is true while dragging, to preview, and false on release, to apply; forceMove
	 * sends any press to a move instead of a resize.
	 */
	protected void selectOrClearAll(boolean paintOnly, boolean forceMove) {
		if (element.locked) {
			// locked elements are neither moved nor resized
		} else if (!(getParent() instanceof DocumentEditor)
				&& !(getParent() instanceof DocumentCanvas)) {
			int dx = dragPoint.x - pressPoint.x;
			int dy = dragPoint.y - pressPoint.y;

			for (int i = 0; i < handles.length; i++) {
				if (i < handles.length - 1 && handles[i].contains(pressPoint)) {
					if (!paintOnly)
						resizeBy(new BoundsAccessor(this), i, dx, dy);
					break;
				}
			}
		} else {

			DocumentEditor parent = null;

			// On a DocumentCanvas the moves go to the canvas's model editor.
			if (getParent() instanceof DocumentCanvas) {
				parent = ((DocumentCanvas) getParent()).getModel();
			} else {
				parent = (DocumentEditor) getParent();
			}

			int dx, dy;

			// rotation handle is never active here
			int handleid = 0;

			dx = dragPoint.x - pressPoint.x;
			dy = dragPoint.y - pressPoint.y;

			if (handleid > 0 && selectionBox != null) {
				int angle = (int) (Math.atan(((double) (dragPoint.y - getHeight() / 2))
						/ (dragPoint.x - getWidth() / 2))
						/ Math.PI * 360.0 + 180);

				if (isEmbeddedInParent()) {
					((ComponentBase) app.getActiveComponent()).applyProperty(
							handleid == 9 ? "rotate" : "srotate",
							String.valueOf(angle));
					parent.repaint();
				} else {
					parent.moveSelected(handleid, angle, 0, false);
				}
				selectionBox.setMode(SelectionFrame.MODE_NONE);

			} else {

				dx = dragPoint.x - pressPoint.x;
				dy = dragPoint.y - pressPoint.y;

				// An embedded component can only be resized; a press that hits no handle 0–7
				// returns without doing anything.
				if (isEmbeddedInParent()) {
					for (int i = 0; i < handles.length; i++) {
						if (i < handles.length - 1
								&& handles[i].contains(pressPoint)) {

							if (paintOnly) {

								// The preview runs on the parent's selection box, set to the inner
								// element box (bounds minus one cell each side), so the component
								// itself does not change until release.
								Rectangle bounds = getBounds();

								bounds.setFrame(
										bounds.getX() + app.getGridSize(),
										bounds.getY() + app.getGridSize(),
										bounds.getWidth() - app.getGridSize()
												* 2,
										bounds.getHeight() - app.getGridSize()
												* 2);

								parent.selectionBox
										.setMode(SelectionFrame.MODE_SNAP);
								parent.selectionBox.setFrame(bounds);

								resizeBy(new BoundsAccessor(
										parent.selectionBox), i, dx, dy);

							} else {
								// On release the component is resized itself, and the parent
								// re-syncs its current paragraph so the text flow matches the new
								// size.
								resizeBy(new BoundsAccessor(this), i, dx, dy);
								parent.syncCurrentParagraph();
								parent.selectionBox
										.setMode(SelectionFrame.MODE_NONE);
							}

							parent.repaint();

							return;
						}
					}
					return;
				} else {
					// With Ctrl, or a press on the textArea strip, the whole selection moves by
					// the drag delta.
					if (forceMove) {
						parent.moveSelected(8, dx, dy, paintOnly);

					} else if (textArea.contains(pressPoint)) {

						parent.moveSelected(8, dx, dy, paintOnly);
					
					} else {

						// The first of handles 0–7 that holds the press point resizes the
						// selection; only when none does is index 8 reached, which moves, unless
						// the press is on the body while text is being edited.
						for (int i = 0; i < handles.length; i++) {
							if (i < handles.length - 1) {
								if (handles[i].contains(pressPoint)) {
									parent.moveSelected(i, dx, dy, paintOnly);
									break;
								}
							} else if (handles[i].contains(pressPoint)
									&& isTextEditing()) {
								// body press while editing text moves nothing

							} else {
								parent.moveSelected(i, dx, dy, paintOnly);
							}
						}
					}
				}

				if (!paintOnly) {
					// After a real move or resize the active component is selected again,
					// refreshing whatever shows the selection.
					app.selectComponent(app.getActiveComponent(), true);
				}
			}
		}
	}

	protected Rectangle getLeftButtonBounds() {
		// Two-cell squares in the top margin on each side of the middle, one cell from the centre:
		// the left ends at width/2 − cell and the right starts at width/2 + cell.
		return new Rectangle(getWidth() / 2 - app.getGridSize() * 3, 0,
				app.getGridSize() * 2, app.getGridSize() * 2);
	}

	protected Rectangle getRightButtonBounds() {
		return new Rectangle(getWidth() / 2 + app.getGridSize(), 0,
				app.getGridSize() * 2, app.getGridSize() * 2);
	}

	protected boolean isOnBody() {
		// True for the inner body except the textArea move strip.
		if (handles[8].contains(pressPoint.x, pressPoint.y) && 
			!textArea.contains(pressPoint.x, pressPoint.y))
			return true;
		return false;
	}

	protected boolean isOverElement() {
		// Returns false when the press point is outside the textArea and inside a handle, a side
		// button or the fast-edit button, and true otherwise, including presses on the textArea.
		if (!textArea.contains(pressPoint.x, pressPoint.y)
				&& (handles[0].contains(pressPoint.x, pressPoint.y)
						|| handles[1].contains(pressPoint.x, pressPoint.y)
						|| handles[2].contains(pressPoint.x, pressPoint.y)
						|| handles[3].contains(pressPoint.x, pressPoint.y)
						|| handles[4].contains(pressPoint.x, pressPoint.y)
						|| handles[5].contains(pressPoint.x, pressPoint.y)
						|| handles[6].contains(pressPoint.x, pressPoint.y)
						|| handles[7].contains(pressPoint.x, pressPoint.y)
						|| handles[8].contains(pressPoint.x, pressPoint.y)
						|| getLeftButtonBounds().contains(pressPoint.x, pressPoint.y)
						|| getRightButtonBounds().contains(pressPoint.x, pressPoint.y) 
						|| (fastEdit && 
								getFastEditRect().contains(pressPoint.x, pressPoint.y)))) {
			return false;
		}

		return true;
	}

	protected String getAlign() {
		return (String) element.getAttribute("align");
	}

	protected void paintLayer(Graphics g, boolean bottomLayer) {
		// The selection box is painted first, so the floats draw over it.
		selectionBox.paintSelection(g);
		for (int i = 0; i < floats.size(); i++) {
			ComponentBase tv = (ComponentBase) floats.get(i);
			// Only floats of the requested layer whose top-left corner lies inside this
			// component's size are drawn; a float starting at or beyond the right or bottom edge
			// is skipped.
			if (((bottomLayer && tv.isBottomLayer()) || (!bottomLayer && !tv.isBottomLayer()))
					&& tv.getX() < getWidth() && tv.getY() < getHeight()) {
				if (tv instanceof OrientedShape) {
					((ArrowLine) (((OrientedShape) tv).element)).paintAt(
							(Graphics2D) g, tv.getX() + app.getGridSize(), tv.getY()
									+ app.getGridSize());
				}
				// Each float prints into a sub-graphics moved to its position; an OrientedShape
				// also has its arrow painted directly, shifted by the margin.
				tv.print(g.create(tv.getX(), tv.getY(), tv.getWidth(), tv.getHeight()));
			}
		}
	}

	protected void paintShape(Graphics2D g) {
		// The sub-graphics starts at the inner box and is scaled by the zoom, so the element
		// paints in its own units.
		Graphics2D g2 = (Graphics2D) g.create(
				app.getGridSize(),
				app.getGridSize(),
				getWidth() - app.getGridSize() * 2 + 1,
				getHeight() - app.getGridSize() * 2 + 1);
		g2.scale(app.getScale(), app.getScale());
		// the text and the child components are this editor's own views (paintOverlay), so the
		// element paints its shape without them
		java.util.ArrayList views = element.children;
		// The children are swapped out so the element paints only its shape; the finally block
		// puts them back even if painting throws.
		element.children = new java.util.ArrayList();
		try {
			element.paint(g2);
		} finally {
			element.children = views;
			// the lines laid out without the children must not be painted elsewhere (sheet, output)
			element.invalidate();
		}
	}

	protected Shape getTransformedShape(Graphics2D g) {
		// The outline is moved by one grid cell so it lines up with the inner box in component
		// coordinates.
		Shape shape = element.getOutlineShape();
		AffineTransform t = new AffineTransform();
		t.translate(app.getGridSize(), app.getGridSize());
		return t.createTransformedShape(shape);
	}

	private Rectangle2D getFastEditRect() {
		Rectangle2D handle = handles[2];
		// Twice as wide as a handle, ending half a handle width left of corner handle 2: with a
		// grid of 4 the handle is 8 wide at width − 8, so the button spans width − 28 to width −
		// 12.
		return new Rectangle2D.Double(handle.getX() - handle.getWidth() * 2.5,
				handle.getY(), handle.getWidth() * 2, handle.getHeight());
	}

	protected void drawHandles(Graphics2D g2) {
		// Unframed or locked components show no handles.
		if (!framed || element.locked)
			return;
		DocumentEditor editor = app.getActiveComponent();

		g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0f, null, 0));

		// Only handles 0–7 are drawn; the body handle 8 is not.
		for (int i = 0; i < handles.length - 1; i++) {
			Rectangle2D handle = handles[i];
			Rectangle2D.Double rect = new Rectangle2D.Double(handle.getX() + 1,
					handle.getY() + 1, handle.getWidth() - 2, handle.getHeight() - 2);
			if (fullHandles) {
				// Square handles are green during a drop, gray on the active component and white
				// on others, each inset by a pixel with a black outline; edge strips are hatched
				// instead.
				if (dropping)
					g2.setColor(Color.GREEN);
				else if (this == editor)
					g2.setColor(Color.GRAY);
				else
					g2.setColor(Color.WHITE);
				g2.fill(rect);

				g2.setColor(Color.BLACK);
				g2.draw(rect);
			} else {
				g2.setPaint(getHatchPaint());
				g2.fill(rect);
			}
		}
	}

	private void drawFastEditButton(Graphics2D g2) {

		if (!fastEdit)
			return;

		g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0f, null, 0));

		Rectangle2D handle = getFastEditRect();

		// Drawn inside the fast-edit rectangle, inset by a pixel, with corners rounded at 4, in
		// the selection background color.
		RoundRectangle2D.Double rect = new RoundRectangle2D.Double(
				handle.getX() + 1, handle.getY() + 1,
				handle.getWidth() - 2, handle.getHeight() - 2, 4, 4);

		g2.setColor(SwingUtil.getSelectionBackground());
		g2.fill(rect);
	}

	protected int getStrokeWidthPx() {
		// The line width is truncated to whole units before converting, so 1.5 units paints as 1
		// unit.
		return app.toPixels((double) (int) element.lineWidth);
	}

	protected void paintElement(Graphics2D g2) {
		element.paint(g2);
	}

	public void setLocationFromPoints(double x, double y, double height) {
		// Places the inner box with its left edge at x and its bottom edge at y + height, by
		// taking the one-cell margin and the current height into account.
		setLocation((int) x - app.getGridSize(), (int) (y
				+ height - getHeight() + app.getGridSize()));
	}

	public Element3 syncElement() {
		if (isContainer()) {
			// Children are rebuilt from the views: every paragraph's data first, then each float's
			// element synced recursively, which is the order setElement reads back.
			element.children.clear();
			for (int i = 0; i < paragraphs.size(); i++) {
				DocContext lay = (DocContext) paragraphs.get(i);
				element.children.add(lay.getParagraphData());
			}
			for (int i = 0; i < floats.size(); i++) {
				ComponentBase fl = (ComponentBase) floats.get(i);
				element.children.add(fl.syncElement());
			}
			element.owner = null;
		}
		return element;
	}

	public void refreshTree() {
		// Bounds come from the element for this component and then for every float and embedded
		// component, recursively.
		syncBounds();

		for (int i = 0; i < floats.size(); i++) {
			((ComponentBase) floats.get(i)).refreshTree();
		}

		for (int i = 0; i < embedded.size(); i++) {
			((ComponentBase) embedded.get(i)).refreshTree();
		}
	}

	public void syncBounds() {
		syncing = true;
		try {
			// Adds the two-cell margin: an element 50 units wide that converts to 100 px, with a
			// grid of 4, gives a 108-px component; setBounds's minimum-size rule can still make it
			// larger than the element.
			setBounds(app.toPixels((double) element.x),
					app.toPixels((double) element.y),
					app.toPixels((double) element.width) + app.getGridSize() * 2,
					app.toPixels((double) element.height) + app.getGridSize() * 2);
		} finally {
			// Cleared in finally so a failing setBounds cannot leave later user resizes unsaved.
			syncing = false;
		}
	}

	public void setAlign(String align) {
		applyProperty("align", align);
	}

	protected void moveByDirection(final int dir, final boolean move) {

		// Keyboard nudges fake a drag of one pixel step and run it through selectOrClearAll; with
		// move set the press point sits on the centre of the right-edge handle 4 for horizontal
		// keys or the bottom handle 6 for vertical keys.
		if (move) {
			if (dir == DIR_LEFT) {
				pressPoint.setLocation(handles[4].getCenterX(),
						handles[4].getCenterY());

				dragPoint.setLocation(
						pressPoint.getX() - app.getPixelStep(),
						pressPoint.getY());
			} else if (dir == DIR_RIGHT) {
				pressPoint.setLocation(handles[4].getCenterX(),
						handles[4].getCenterY());

				dragPoint.setLocation(
						pressPoint.getX() + app.getPixelStep(),
						pressPoint.getY());
			} else if (dir == DIR_UP) {
				pressPoint.setLocation(handles[6].getCenterX(),
						handles[6].getCenterY());

				dragPoint.setLocation(
						pressPoint.getX(),
						pressPoint.getY() - app.getPixelStep());
			} else if (dir == DIR_DOWN) {
				pressPoint.setLocation(handles[6].getCenterX(),
						handles[6].getCenterY());

				dragPoint.setLocation(
						pressPoint.getX(),
						pressPoint.getY() + app.getPixelStep());
			}
		} else {
			// Otherwise the press point is placed one pixel below corner handle 0, and
			// selectOrClearAll applies whatever region holds that point.
			pressPoint.setLocation(handles[0].getCenterX(),	handles[0].getY()
							+ app.getGridSize() * 2 + 1);

			if (dir == DIR_LEFT) {

				dragPoint.setLocation(pressPoint.getX()
						- app.getPixelStep(),
						pressPoint.getY());
			} else if (dir == DIR_RIGHT) {

				dragPoint.setLocation(pressPoint.getX()
						+ app.getPixelStep(),
						pressPoint.getY());
			} else if (dir == DIR_UP) {

				dragPoint.setLocation(pressPoint.getX(),
						pressPoint.getY() - app.getPixelStep());
			} else if (dir == DIR_DOWN) {

				dragPoint.setLocation(pressPoint.getX(),
						pressPoint.getY() + app.getPixelStep());
			}
		}

		selectOrClearAll(false, false);
	}

	public void setItemAttribute(String ref, String newRef, int mode) {
		super.setItemAttribute(ref, newRef, mode);

		// Every attribute value goes through the template rewriter, so references to ref inside
		// expressions follow the rename.
		Iterator<String> iter = element.attributes.keySet().iterator();

		while (iter.hasNext()) {
			String key = iter.next();
			element.attributes.put(key, TemplateRewriter.rewriteTemplate(
					(String) element.attributes.get(key), ref, newRef, mode));
		}

		if (element instanceof DataSetComponent) {
			DataSetComponent tag = (DataSetComponent) element;
			// Mode 2 renames a matching rowset name, while modes 1 and 4 rename a matching
			// connection name; in every mode the SQL text has its parameters rewritten.
			if (mode == 2) {
				if (tag.rowsetName != null && tag.rowsetName.equals(ref))
					tag.rowsetName = newRef;
			} else if (mode == 1 || mode == 4) {
				if (tag.connName != null && tag.connName.equals(ref))
					tag.connName = newRef;
			}

			tag.sqlText = TemplateRewriter.rewriteParams(tag.sqlText,
					ref, newRef, mode);
		} else if (element instanceof ChartItem) {
			ChartItem tag = (ChartItem) element;
			if (mode == 2) {
				if (tag.rowsetName != null && tag.rowsetName.equals(ref))
					tag.rowsetName = newRef;
			} else if (mode == 1 || mode == 4) {
				if (tag.connName != null && tag.connName.equals(ref))
					tag.connName = newRef;
			}

			tag.sql = TemplateRewriter.rewriteParams(tag.sql,
					ref, newRef, mode);
		}
	}

	protected void onCanvasClick(final int pressX, final int pressY, final MouseEvent e) {
		// A single click acts only on the fast-edit button.
		if (fastEdit && getFastEditRect().contains(pressX, pressY)) {

			openEditor();

		}
	}

	protected void onDoubleClick(MouseEvent e) {
		// With fast edit on and no text editing, a double click opens the dialog; otherwise the
		// inherited double click runs and the component is selected.
		if (fastEdit && !isTextEditing()) {
			openEditor();
		} else {
			super.onDoubleClick(e);
			app.selectComponent(this, true);
		}
		
	}

	protected void openEditor() {
		new FastEditDialog(this).setVisible(true);
	}

	public void drop(final DropTargetDropEvent dtde) {
		Point location = dtde.getLocation();
		// A drop into the one-cell margin is completed as accepted, but nothing is inserted; only
		// drops inside the inner box reach the editor.
		if (location.x < app.getGridSize() || location.x >= getWidth() - app.getGridSize()
				|| location.y < app.getGridSize()
				|| location.y >= getHeight() - app.getGridSize()) {

			dtde.dropComplete(true);

		} else {
			super.drop(dtde);
		}
	}

	/** Set by a press whose cursor (updateCursor) moves or resizes: the drag goes to selectOrClearAll. */
	private boolean moving, wasSelected;

	protected void onPressAt(int x, int y, MouseEvent e) {
		pressPoint.setLocation(x, y);
		updateCursor(e);
		// The cursor chosen by updateCursor decides: the range from SW_RESIZE_CURSOR to
		// E_RESIZE_CURSOR covers all eight resize cursors, and a move cursor counts only with Ctrl
		// or without a selected text range.
		int t = getCursor().getType();
		moving = framed && app.getSidebarSize() == 0 && !element.locked && !e.isAltDown()
				&& (t == Cursor.MOVE_CURSOR && (e.isControlDown() || !selection.hasRange())
						|| t >= Cursor.SW_RESIZE_CURSOR && t <= Cursor.E_RESIZE_CURSOR);
		// Any other press goes to the inherited text-editing handling.
		if (!moving) {
			super.onPressAt(x, y, e);
			return;
		}
		// The selection state before this press is kept, so release can tell a click on an already
		// selected component from the click that selects it.
		wasSelected = selected;
		// The drag point starts at the press point, so a drag preview begins with a zero delta.
		dragPoint.setLocation(x, y);
		notifySelect(e);
	}

	protected void onDragAt(int x, int y, MouseEvent e) {
		if (!moving) {
			super.onDragAt(x, y, e);
			return;
		}
		dragPoint.setLocation(x, y);
		// Drags only preview (paintOnly); Ctrl turns the drag into a move.
		selectOrClearAll(true, e.isControlDown());
	}

	protected void onReleaseAt(int x, int y, MouseEvent e) {
		if (!moving) {
			super.onReleaseAt(x, y, e);
			return;
		}
		// Cleared first so the next press starts fresh.
		moving = false;
		dragPoint.setLocation(x, y);
		// A real drag applies the move or resize and refreshes the page; a click without movement
		// on an already selected component passes to text editing; the click that first selects it
		// does neither.
		if (!dragPoint.equals(pressPoint)) {
			selectOrClearAll(false, e.isControlDown());
			app.refreshCurrentPage();
		} else if (wasSelected && e.getClickCount() == 1) {
			// a click on the selected component starts editing its text there
			super.onPressAt(x, y, e);
		}
	}

	protected void onMouseEnter(final MouseEvent e) {
		hover = true;
		repaint();
	}

	protected void onMouseExit(MouseEvent e) {
		if (app.getSidebarSize() != 0) {
			selectionBox.setMode(SelectionFrame.MODE_NONE);
		}
		hover = false;
		repaint();
	}

	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
	}

	/**
	 * A bottom-layer float on the pages is drawn by PageEditor.paintComponent under the text, not
	 * over it with the other child components; it is not opaque, so its repaints go through the page.
	 */
	public void paint(Graphics g) {
		// A bottom-layer float on the pages paints only while its PageEditor sets paintingFloats;
		// any other component paints normally.
		if (!isBottomLayer() || !(getParent() instanceof PageEditor) || ((PageEditor) getParent()).paintingFloats)
			super.paint(g);
	}

	public boolean isOpaque() {
		// Reports non-opaque for a bottom-layer float on the pages, so Swing repaints the page
		// behind it.
		return super.isOpaque() && !(element != null && isBottomLayer() && getParent() instanceof PageEditor);
	}

	public boolean isBottomLayer() {
		return element.layer.equals("bottom");
	}

	public static void setDocumentOf(ComponentBase block, Document2 value) {
		// Sets the document context on the element, then on every paragraph item and float,
		// recursively.
		block.element.context = value;
		for (int i = 0; i < block.paragraphs.size(); i++) {
			DocContext lay = (DocContext) block.paragraphs.get(i);
			for (int j = 0; j < lay.items.size(); j++) {
				setDocumentOf(block.app, lay.items.get(j), value);
			}
		}

		for (int i = 0; i < block.floats.size(); i++) {
			setDocumentOf(block.app, block.floats.get(i), value);
		}
	}

	private static void setDocumentOf(DocBuilder app, Object item, Document2 value) {
		// A text run gets the new context on its run.
		if (item instanceof TextRun3) {
			((TextRun3)item).run.context = value;
		} else {
			if (item instanceof GridPanel) {
				GridPanel table = (GridPanel) item;
				for (int i = 0; i < table.cells.length; i++) {
					for (int j = 0; j < table.cells[i].length; j++) {
						// For a grid, each cell element is wrapped in a new ComponentBase so the
						// recursive setter reaches its paragraphs; then the grid's own component
						// is updated.
						ComponentBase component = new ComponentBase(app, table.cells[i][j]);
						setDocumentOf(component, value);
					}
				}
				setDocumentOf((ComponentBase) item, value);
			} else if (item instanceof ComponentBase) {
				setDocumentOf((ComponentBase) item, value);
			}
		}
	}

	public boolean hasTextContent() {
		// False for no paragraphs, or exactly one paragraph holding exactly one empty TextRun3;
		// any other content counts as text.
		if (paragraphs.size() == 0) {
			return false;
		} else if (paragraphs.size() == 1) {
			DocContext lay = (DocContext) paragraphs.get(0);
			if (lay.items.size() == 1) {
				Object e3 = lay.items.get(0);
				if (e3 instanceof TextRun3) {
					TextRun3 textRun = (TextRun3) e3;
					if (textRun.getText().length() == 0)
						return false;
				}
			}
		}
		return true;
	}

	public void applyTextProperty(String key, Object value) {
		// Without a text range, "valign" sets the element's vertical alignment field directly;
		// every other key, or any key with a selection, goes to the inherited text handling.
		if (key.equals("valign") && !selection.hasRange()) {
			element.verticalAlign = (String) value;
		} else {
			super.applyTextProperty(key, value);
		}
	}

	public void setRotation(double angle) {
		// The angle is truncated to an int before being stored.
		element.rotation = (int) angle;
		repaint();
	}

	/**
	 * Runs when the palette creates the component; views override it to ask for their settings.
	 */
	protected void applyDefaults() {
	}

	/**
	 * Replaces the content with the text and lays it out again.
	 */
	public void setText(String text) {
		Cell2.setText(element, text);
		// The element's children are replaced, so the views are rebuilt from them.
		updateContent();
	}

	public String getPlainText() {
		// Syncs first so the element's children hold the current edits before they are turned into
		// text.
		syncElement();
		return element.toString();
	}

	/**
	 * Applies the text property to the whole text of the component.
	 */
	public void applyPropertyAll(String key, Object value) {
		// Leaves the whole text selected afterwards.
		selectAll();
		applyTextProperty(key, value);
	}

	/**
	 * Rebuilds the views from the element and lays them out.
	 */
	public void updateContent() {
		// setElement places it by the element's x/y, without the page offset a float on the pages has; it stays put
		Point at = getLocation();
		setElement(element);
		syncing = true;
		setLocation(at);
		syncing = false;
		// Laid out again after the location is back, since setElement's own layout ran at the
		// element's position.
		rebuildParagraphs();
	}

	/**
	 * Makes a floating component an item of the parent's text at the caret.
	 */
	public void toInner() {
		if (getParent() instanceof DocumentEditor) {
			DocumentEditor editor = (DocumentEditor) getParent();
			// Only a floating component of a DocumentEditor is moved into the parent's text at the
			// caret, and the parent relays its lines; otherwise nothing happens.
			if (editor.floats.contains(this)) {
				editor.removeFloating(this);
				editor.insertElementInline(this);
				editor.layoutLines();
			}
		}
	}
}
