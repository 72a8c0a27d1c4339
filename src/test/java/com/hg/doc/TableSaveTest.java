/*
 * Three tests cover tables. The first turns a document into XML with AttributeUtil and parses it
 * back, checking that header rows, the repeat option and the input and barcode inside data cells
 * survive. The second puts a GridPanel in a visible frame, right-clicks and runs a column delete,
 * then drags over cells and merges them, checking that no drag-and-drop starts. The third inserts
 * a row and a column through a merged block and checks the spans. The mouse helper builds every
 * event these tests dispatch.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

public class TableSaveTest {

	/** save and reopen (and Undo's snapshot): table attributes under the Property tab's names, a cell turned into an input
	 * keeps its place, one turned into a barcode its text */
	@Test
	public void tableWithInputCellSurvivesSaveAndReopen() throws Exception {
		Document2 doc = new Document2();
		TableElement table = new TableElement(doc);
		table.setGridBounds(2, 3, 96, 24);
		table.setAttribute("header", "2");
		table.setAttribute("hfRepeat", "header");
		InputElement input = new InputElement(doc);
		// The position goes on the input, not on the DataCell around it, yet the reparsed DataCell
		// reports row 1 and col 2 below.
		input.row = 1;
		input.col = 2;
		input.value = "abc";
		table.children.add(new DataCell(input));
		BarcodeElement code = new BarcodeElement(doc);
		Paragraph2 text = new Paragraph2(doc);
		// The barcode's content is a paragraph with one run, and after reopening it comes back
		// through the cell's resolveInner().toString().
		text.createRun().text = "123456";
		code.children.add(text);
		table.children.add(new DataCell(code));
		Paragraph2 p = new Paragraph2(doc);
		p.children.add(table);
		doc.paragraphs.add(p);

		// Only the XML text links the two documents, so each assertion below proves that a value
		// was written and read back.
		Document2 back = AttributeUtil.parseDocument(AttributeUtil.toXml(doc));
		TableElement t = (TableElement) ((Paragraph2) back.paragraphs.get(0)).children.get(0);
		// The attribute "header" returns as the int field headerRows and "hfRepeat" as options, so
		// the stored names differ from the field names.
		assertEquals(2, t.headerRows);
		assertEquals("header", t.options);
		DataCell cell = (DataCell) t.children.get(0);
		assertEquals(1, cell.row);
		assertEquals(2, cell.col);
		assertTrue(cell.resolveInner() instanceof InputElement);
		assertEquals("abc", ((InputElement) cell.resolveInner()).value);
		assertEquals("123456", ((DataCell) t.children.get(1)).resolveInner().toString());
	}

	/** on a table drawn on the page: right-click > DeleteCol on the first cell; a drag over two cells selects them, not drag-and-drop */
	@Test
	public void tableMenuAndDragInTheDesigner() {
		DocBuilder app = new DocBuilder();
		JFrame frame = new JFrame();
		frame.add(app);
		frame.setSize(1000, 800);
		frame.setVisible(true);
		PageEditor page = app.getCurrentPage();
		TableElement t = new TableElement(app.getActiveDoc());
		t.setGridBounds(3, 2, 96, 24);
		GridPanel g = new GridPanel(app, t);
		page.addFloatingAt(g, new Point(50, 50));
		g.setSize(200, 110);
		// Button 3 makes the helper set popupTrigger, and (40, 25) falls on the cell the menu acts
		// on.
		g.showContextMenu(mouse(g, MouseEvent.MOUSE_CLICKED, 40, 25, MouseEvent.BUTTON3));
		// a drag inside the cells selects them, it starts no drag-and-drop
		final boolean[] dnd = {false};
		// This press serves twice: first as the gesture's trigger event, then, dispatched at the
		// drag below, as the start of the cell selection.
		MouseEvent press = mouse(g, MouseEvent.MOUSE_PRESSED, 50, 50, MouseEvent.BUTTON1);
		g.dispatchEvent(mouse(g, MouseEvent.MOUSE_MOVED, 50, 50, 0));
		// The anonymous DragSource only records whether startDrag was reached, so the assertion
		// after it can tell if the panel began drag-and-drop.
		g.dragGestureRecognized(new DragGestureEvent(new DragSource() {
			public void startDrag(DragGestureEvent e, Cursor c, Transferable tr, DragSourceListener l) {
				dnd[0] = true;
			}
		}.createDefaultDragGestureRecognizer(g, DnDConstants.ACTION_MOVE, null), DnDConstants.ACTION_MOVE,
				press.getPoint(), Collections.singletonList(press)));
		assertFalse(dnd[0]);
		// The item is picked by position, so reordering the ribbon's first menu would make index 5
		// point at a different action.
		JMenuItem delCol = ((JMenu) app.getRibbon().getComponent(0)).getItem(5);
		app.getRibbon().setVisible(false);
		delCol.doClick();
		// syncElement gives back the element with the panel's edits written in, and one width in
		// colWidths means one column is left.
		assertEquals(1, ((TableElement) g.syncElement()).colWidths.split(",").length);
		g.dispatchEvent(press);
		// Every drag stays at x 50 and moves down from y 50 to 85, so the selection grows down one
		// column and the merge gives a row span of 2.
		for (int y : new int[] {50, 70, 85})
			g.dispatchEvent(mouse(g, MouseEvent.MOUSE_DRAGGED, 50, y, MouseEvent.BUTTON1));
		g.dispatchEvent(mouse(g, MouseEvent.MOUSE_RELEASED, 50, 85, MouseEvent.BUTTON1));
		g.mergeOrSplit();
		// The frame is disposed before the last assertion, so a failure there does not leave a
		// window open.
		frame.dispose();
		assertEquals(2, ((DataCell) ((TableElement) g.syncElement()).children.get(1)).rowSpan);
	}

	/** a row and a column inserted through a merged 2 by 2 block widen the block by one each */
	@Test
	public void insertThroughMergeGrowsTheSpanOnce() {
		DocBuilder app = new DocBuilder();
		TableElement t = new TableElement(app.getActiveDoc());
		t.setGridBounds(2, 2, 96, 24);
		DataCell merged = new DataCell(app.getActiveDoc());
		merged.rowSpan = 2;
		merged.colSpan = 2;
		t.children.add(merged);
		GridPanel g = new GridPanel(app, t);
		// (1, 1) lies inside the 2 by 2 block that the merged cell covers from (0, 0).
		g.selStart = new Point(1, 1);
		g.insertRow();
		g.insertColumn();
		DataCell owner = (DataCell) ((TableElement) g.syncElement()).children.get(0);
		// Each insert should add one to its own span: 2 becomes 3 for rows and 3 for columns.
		// Joining both spans into one string lets a single assertion report the pair.
		assertEquals("3,3", owner.rowSpan + "," + owner.colSpan);
	}

	/**
	 * BUTTON1 events carry BUTTON1_DOWN_MASK, so drags look like the left button is held, and
	 * BUTTON3 events are popup triggers. The time is 0 and the click count is 1.
	 */
	private static MouseEvent mouse(GridPanel g, int id, int x, int y, int button) {
		return new MouseEvent(g, id, 0, button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1,
				button == MouseEvent.BUTTON3, button);
	}
}
