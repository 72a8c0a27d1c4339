package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.TreeModel;

import org.junit.Assume;
import org.junit.Test;

import com.hg.swing.ChartTypeItem;
import com.hg.swing.MultiTransferable;
import com.hg.util.Messages;

public class DocBuilderTest {

	static Component find(Component c, Class type) {
		if (type.isInstance(c))
			return c;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
			if (find(child, type) != null)
				return find(child, type);
		return null;
	}

	/** the showing dialog's part of the given type, waited for */
	static Component showing(Class type) throws InterruptedException {
		while (true) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, type) != null)
					return find(w, type);
			Thread.sleep(100);
		}
	}

	/** a started timer that answers each showing dialog of the type: answer fills it and says whether it is confirmed */
	static Timer answering(Class type, Predicate<DialogBase> answer) {
		Timer timer = new Timer(300, e -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) {
					DialogBase d = (DialogBase) w;
					d.confirmed = answer.test(d);
					d.setVisible(false);
				}
		});
		timer.start();
		return timer;
	}

	/** A sheet's Insert > Title opens one window on the sheet's back page and puts the title there. */
	@Test
	public void sheetTitleGoesToTheOpenedBackPage() throws Exception {
		DocBuilder app = new DocBuilder();
		app.updateDocument(AttributeUtil.parseDocument("<xdoc view=\"table\"><body><para><text>Sheet</text></para></body></xdoc>"));
		int frames = java.awt.Frame.getFrames().length;
		((SheetEditorPanel) app.getCurrentPage()).setTitle("center");
		java.awt.Frame opened = java.awt.Frame.getFrames()[java.awt.Frame.getFrames().length - 1];
		DocBuilder window = (DocBuilder) find(opened, DocBuilder.class);
		assertEquals(frames + 1, java.awt.Frame.getFrames().length);
		assertTrue(AttributeUtil.toXml(window.getCurrentPage().collectDocument()).contains("$[$m.title]"));
		opened.dispose();
	}

	/** The design bar's progress bar fills by the pages' share instead of showing it as text; its barcode insert docks the code. */
	@Test
	public void progressFillsAndBarcodeDocks() {
		PageEditor page = new DocBuilder().getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.addPageNumberItem();
		page.addBarcode("right-bottom", "X");
		String xml = AttributeUtil.toXml(page.collectDocument());
		assertTrue(xml, xml.contains("fillRatio=\"$[page/pages]\"") && !xml.contains(">$[page/pages]<") && xml.contains("dock=\"right-bottom,8\""));
	}

	/** Yes to SaveChanges, then Cancel in the save chooser: the tab stays */
	@Test
	public void cancelledSaveKeepsTheTab() throws Exception {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.insertText("Keep me");
		Thread answer = new Thread(() -> {
			try {
				((JOptionPane) showing(JOptionPane.class)).setValue(JOptionPane.YES_OPTION);
				((JFileChooser) showing(JFileChooser.class)).cancelSelection();
			} catch (InterruptedException e) {
			}
		});
		answer.setDaemon(true);
		answer.start();
		app.closeCurrentTab();
		assertSame(page, app.getCurrentPage());
	}

	/** typing and a deletion, each followed by a pause, are undone and redone one by one */
	@Test
	public void typingAndDeletionUndo() throws Exception {
		PageEditor page = new DocBuilder().getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("One");
		Thread.sleep(1500);
		page.insertText(" Two");
		Thread.sleep(1500);
		page.selectAll();
		page.deleteSelection();
		Thread.sleep(1500);
		page.controller.undo();
		assertEquals("One Two", page.getValueText());
		page.controller.undo();
		assertEquals("One", page.getValueText());
		page.controller.redo();
		assertEquals("One Two", page.getValueText());
	}

	/** the Outline tab lists the heading made by the paragraph bar and follows a newly opened tab */
	@Test
	public void outlineFollowsTheDocument() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("Chapter\nBody");
		page.moveCaretVertically(-1);
		page.setProperty("heading", "1");
		TreeModel model = app.outlinePanel.tree.getModel();
		assertEquals("Chapter", model.getChild(model.getRoot(), 0).toString());
		app.openBlankDoc();
		assertEquals(0, app.outlinePanel.tree.getModel().getChildCount(app.outlinePanel.tree.getModel().getRoot()));
	}

	/** a mouse event at x 75, or a key press (past the focus manager, as no window has the focus) */
	private static void event(Component c, int id, int y, int modifiers, int key) {
		if (id == KeyEvent.KEY_PRESSED)
			KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(c, new KeyEvent(c, id, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED));
		else
			c.dispatchEvent(new MouseEvent(c, id, 0, modifiers, 75, y, 1, false, MouseEvent.BUTTON1));
	}

	/** a rect resized at its top edge with the mouse: Ctrl+Z gives its height back, Ctrl+Y takes it again */
	@Test
	public void mouseResizeUndoneByKeys() throws Exception {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		ComponentBase box = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		box.setBounds(100, 100, 150, 90);
		page.insertElement(box);
		app.refreshCurrentPage();
		Thread.sleep(2500); // the history records the rect and is idle again
		event(box, MouseEvent.MOUSE_PRESSED, 3, InputEvent.BUTTON1_DOWN_MASK, 0);
		event(box, MouseEvent.MOUSE_DRAGGED, 43, InputEvent.BUTTON1_DOWN_MASK, 0);
		event(box, MouseEvent.MOUSE_RELEASED, 43, 0, 0);
		assertEquals(50, box.getHeight());
		event(page, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z);
		assertEquals(90, ((Component) page.floats.get(0)).getHeight());
		event(page, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Y);
		assertEquals(50, ((Component) page.floats.get(0)).getHeight());
	}

	/** Left shown again after it was entered (a click while the field has the focus) leaves the rect where it was */
	@Test
	public void leftEnteredAgainKeepsTheRect() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		ComponentBase box = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		page.insertElement(box);
		app.inspector.showObject(box);
		app.inspector.applyProperty("left", "86");
		int x = box.getX();
		app.inspector.showObject(box);
		app.inspector.applyProperty("left", app.inspector.getValue("left"));
		assertEquals(x, box.getX());
	}

	/** text longer than a page: each page's lines count from that page's top, where the page draws them */
	@Test
	public void secondPageLinesStartAtItsTop() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 120; i++)
			sb.append("Line ").append(i).append('\n');
		page.insertText(sb.toString());
		assertTrue(page.pageBreaks.size() > 1);
		DocLine first = (DocLine) page.lines.get(((Point) page.pageBreaks.get(1)).x);
		assertEquals(((DocLine) page.lines.get(0)).top, first.top);
	}

	/** Column and Dock chosen in the Property tab show on the designer's page: the text in two columns, the rect in its corner */
	@Test
	public void columnAndDockShowInTheDesigner() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		ComponentBase box = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		box.setBounds(100, 100, 308, 68);
		page.insertElement(box);
		box.insertText("One two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen");
		app.inspector.showObject(box);
		app.inspector.applyProperty("column", "2");
		DocLine first = (DocLine) box.lines.get(0);
		DocLine last = (DocLine) box.lines.get(box.lines.size() - 1);
		assertTrue(last.indent > first.indent + 100);
		assertTrue(last.top < 60);
		// a click in the second column puts the caret there
		Point click = box.getPointOf(new DocumentEditor.CaretPosition(box.lines.size() - 1, 0, 0));
		assertEquals(box.lines.size() - 1, box.findCaretAt(click).line);
		app.inspector.applyProperty("dock", "rightbottom");
		Rectangle r = app.getActiveDoc().getPageSetup().getPrintableBounds();
		assertEquals(r.width - box.element.width, box.element.x);
		assertEquals(r.height - box.element.height, box.element.y);
	}

	/** ZPosition Embed puts a rect into the paragraph it lies over, where it is saved; Top makes it float again there */
	@Test
	public void zPositionEmbedPutsTheRectIntoTheText() throws Exception {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("First paragraph\nSecond paragraph");
		ComponentBase box = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		box.setBounds(page.getCaretPoint().x - 40, page.getCaretPoint().y + 5, 60, 40);
		page.insertElement(box);
		app.inspector.showObject(box);
		app.inspector.applyProperty("zPosition", "embed");
		assertEquals(0, page.floats.size());
		assertTrue(((DocContext) page.paragraphs.get(1)).items.contains(box));
		Document2 reopened = BuildInfo.parseXdoc(AttributeUtil.toXml(app.getActiveDoc()));
		assertTrue(((Paragraph2) reopened.paragraphs.get(1)).children.get(1) instanceof Cell2);
		int y = box.getY();
		app.inspector.applyProperty("zPosition", "top");
		assertEquals(1, page.floats.size());
		assertEquals(0, page.embedded.size());
		assertEquals(y, box.getY());
	}

	/** an opened document's run in an embedded font keeps it when the font lists are rebuilt for it */
	@Test
	public void openedDocumentKeepsItsEmbeddedFont() throws Exception {
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Oblique.ttf");
		Assume.assumeTrue(ttf.exists());
		FontResource font = new FontResource(Files.readAllBytes(ttf.toPath()));
		Document2 doc = BuildInfo.parseXdoc("<xdoc><body><para><text fontName=\"" + font.getName() + "\">Hello</text></para></body></xdoc>");
		doc.fontResources.add(font);
		DocBuilder app = new DocBuilder();
		app.updateDocument(doc);
		assertTrue(AttributeUtil.toXml(app.getActiveDoc()).contains("fontName=\"" + font.getName() + "\""));
	}

	/** Data tab drags dropped: a List on the page is a list bound to the rows, in a table a query cell; Bind binds the box it is dropped on, Count types its binding */
	@Test
	public void dataTabDragsDropElementsAndBindings() throws Exception {
		DocBuilder app = new DocBuilder();
		app.dataPanel.setUrl("<order><item price=\"2.5\"/><item price=\"4\"/></order>");
		app.dataPanel.importData();
		JTree tree = app.dataPanel.tree.treeView;
		tree.expandRow(0);
		tree.setSelectionRow(1);
		XDataTransferHandler drag = new XDataTransferHandler(app.dataPanel);
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		app.dataPanel.itemSelected(10, "", null);
		page.pasteTransferable(drag.createTransferable(tree), new Point(40, 40));
		ComponentBase list = (ComponentBase) page.floats.get(page.floats.size() - 1);
		TableElement table = new TableElement(app.getActiveDoc());
		table.setGridBounds(2, 2, 96, 24);
		GridPanel grid = new GridPanel(app, table);
		grid.selStart = new Point(0, 0);
		grid.pasteTransferable(drag.createTransferable(tree), new Point(0, 0));
		app.dataPanel.itemSelected(ElementMenu.TEXT_TYPE, "", null);
		ComponentBase box = new ComponentBase(app, app.getActiveDoc());
		box.pasteTransferable(drag.createTransferable(tree), new Point(4, 4));
		app.dataPanel.itemSelected(ElementMenu.STAT_COUNT, "", null);
		page.pasteTransferable(drag.createTransferable(tree), new Point(4, 4));
		assertEquals("${/order/item} ${/order/item} ${/order/item} ${count(/order/item)}", list.element.getAttribute("data") + " " + grid.cells[0][0].data + " "
				+ box.getPlainText() + " " + page.getValueText());
	}

	/** FilterParam's button opens the filter dialog on the rect's filter; its Apply writes the filter's parameters */
	@Test
	public void filterParamButtonOpensTheFilterDialog() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		ComponentBase box = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		page.insertElement(box);
		app.selectComponent(box, false);
		app.inspector.showObject(box);
		app.inspector.applyProperty("filter", "rotate");
		app.inspector.showObject(box);
		((JButton) find(app.inspector.getField("filterParam").component, JButton.class)).doClick();
		FilterDialog dialog = app.getFilterDialog();
		assertTrue(dialog.isVisible());
		assertEquals("rotate", ((ChartTypeItem) ((JList) find(dialog, JList.class)).getSelectedValue()).value);
		((JButton) find(dialog, JCheckBox.class).getParent().getComponent(1)).doClick();
		assertEquals("0", box.element.attributes.get("filterParam"));
		// another filter picked with auto apply takes its own parameters along
		JList list = (JList) find(dialog, JList.class);
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (((ChartTypeItem) list.getModel().getElementAt(i)).value.equals("glow"))
				list.setSelectedIndex(i);
		assertEquals("glow 5", box.element.attributes.get("filter") + " " + box.element.attributes.get("filterParam"));
		dialog.dispose();
	}

	/** the chart data dialog opens on sample data laid out for the chart's own type */
	@Test
	public void chartSampleFollowsTheChartType() {
		ChartSamplePanel dialog = new ChartSamplePanel(new DocBuilder());
		Timer close = answering(ChartSamplePanel.class, d -> false);
		dialog.showChart(null, "scatter");
		close.stop();
		assertTrue(dialog.getData(), dialog.getData().startsWith(Messages.getText("doc.d.AxisX")));
	}

	/** after undoing back to the start, a new edit drops every newer state: undo goes back to the start and no further */
	@Test
	public void newEditAfterUndoDropsTheNewerStates() throws Exception {
		PageEditor page = new DocBuilder().getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		for (String text : new String[] {"One", " Two", " Three"}) {
			page.insertText(text);
			Thread.sleep(1500);
		}
		Thread.sleep(1500);
		for (int i = 0; i < 3; i++)
			page.controller.undo();
		page.insertText("X");
		Thread.sleep(1500);
		page.controller.undo();
		page.controller.undo();
		assertEquals("", page.getValueText());
	}

	/** an element dropped away from the selected text goes in at the drop point and leaves that text */
	@Test
	public void droppedElementLeavesTheSelectedText() throws Exception {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("Keep this text");
		page.setSelection(new DocumentEditor.CaretPosition(0, 0, 0), new DocumentEditor.CaretPosition(0, 0, 4));
		Point end = page.getPointOf(new DocumentEditor.CaretPosition(0, 0, 14));
		page.pasteTransferable(new StringSelection(AttributeUtil.toXml(new Cell2(app.getActiveDoc()))), end);
		String xml = AttributeUtil.toXml(page.collectDocument());
		assertTrue(xml, xml.indexOf(">Keep this text</text><rect") >= 0);
	}

	/** The expression dialog's tree lists the document's row set; choosing it gives s('orders') */
	@Test
	public void expressionTreeListsTheRowSets() throws Exception {
		DocBuilder app = new DocBuilder();
		app.updateDocument(BuildInfo.parseXdoc("<xdoc><rowsets><rowset name=\"orders\" conn=\"\" sql=\"select 1\"/></rowsets><body/></xdoc>"));
		SelectExpressionDialog dialog = new SelectExpressionDialog(app);
		JTree tree = (JTree) find(dialog, JTree.class);
		for (int i = 0; i < tree.getRowCount(); i++)
			if (tree.getPathForRow(i).getLastPathComponent().toString().equals(Messages.getText("doc.DSRowSet")))
				tree.expandRow(i);
		int row = tree.getRowForPath(tree.getNextMatch("orders", 0, javax.swing.text.Position.Bias.Forward));
		tree.setSelectionRow(row);
		assertEquals("s('orders')", dialog.getSelected());
		dialog.dispose();
	}

	/** a Bind dropped on a rect's middle binds its text; the rect stays where it was on the page and where it is saved */
	@Test
	public void bindDroppedOnARectKeepsItsPlace() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		ComponentBase box = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		box.setBounds(300, 200, 108, 68);
		page.insertElement(box);
		Point at = box.getLocation();
		int x = ((Cell2) app.getActiveDoc().elements.get(0)).x;
		String bind = "${/order/item/@price}";
		box.pasteTransferable(new MultiTransferable(new Object[] {bind}, new DataFlavor[] {BindingHelper.bindFlavor}), new Point(54, 34));
		assertEquals(bind, box.getPlainText());
		assertEquals(at, box.getLocation());
		assertEquals(x, ((Cell2) app.getActiveDoc().elements.get(0)).x);
	}

	/** deleting the second and fourth of four decode rows keeps the first and third */
	@Test
	public void deleteRemovesJustTheSelectedDecodeRows() {
		DocBuilder app = new DocBuilder();
		app.getCurrentPage().setBounds(0, 0, 900, 1200);
		app.getCurrentPage().insertText("a");
		AttributeDialog dialog = new AttributeDialog(app);
		JTable table = (JTable) find(dialog, JTable.class);
		for (int i = 0; i < 3; i++) {
			table.setRowSelectionInterval(i, i);
			dialog.appendRow();
		}
		for (int i = 0; i < 4; i++)
			table.setValueAt("v" + i, i, 0);
		table.setRowSelectionInterval(1, 1);
		table.addRowSelectionInterval(3, 3);
		dialog.deleteRows();
		assertEquals(2, table.getRowCount());
		assertEquals("v0", table.getValueAt(0, 0));
		assertEquals("v2", table.getValueAt(1, 0));
		dialog.dispose();
	}

	/** continuous pages: a bottom-layer float lies under its page's text when a later page is drawn too, also at a page's top */
	@Test
	public void bottomFloatStaysUnderTheTextOfItsPage() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 120; i++)
			sb.append("WWWWWWWWWWWWWWWWWWWW\n");
		page.insertText(sb.toString());
		ComponentBase under = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		ComponentBase top = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		under.element.fillColor = top.element.fillColor = Color.YELLOW;
		under.element.layer = top.element.layer = "bottom";
		page.addFloating(under);
		page.addFloating(top);
		page.setSize(page.getPreferredSize());
		JScrollPane pane = (JScrollPane) page.getScrollPane();
		pane.getViewport().setSize(page.getSize());
		Rectangle line = new Rectangle(page.getPointOf(new DocumentEditor.CaretPosition(0, 0, 0)), new Dimension(200, 12));
		under.setBounds(line.x - app.getGridSize(), line.y - app.getGridSize(), 200 + app.getGridSize() * 2, 12 + app.getGridSize() * 2);
		// the first pixel row of page 2's text area
		int y = PageEditor.PAGE_MARGIN + page.pageLayout.getHeight() + PageEditor.PAGE_GAP + page.pageLayout.getTopMargin();
		top.syncing = true;
		top.setBounds(line.x - app.getGridSize(), y - app.getGridSize(), 40, 40);
		BufferedImage img = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
		page.paintComponent(img.createGraphics());
		int dark = 0;
		for (int x = line.x; x < line.x + 200; x++)
			for (int j = line.y; j < line.y + 12; j++)
				dark += (img.getRGB(x, j) & 0xff0000) < 0x800000 ? 1 : 0;
		assertTrue(dark > 20);
		assertEquals(0xffffff00, img.getRGB(line.x + 5, y + 5));
	}
}
