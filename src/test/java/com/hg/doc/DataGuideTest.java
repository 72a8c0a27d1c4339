package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.hg.util.ConnectionInfo;
import com.hg.util.Messages;

public class DataGuideTest {

	/** Runs open (its modal dialog blocks another thread) and, once a dialog of the kind shows, does the user's part in it. */
	private static void openAndUse(Runnable open, Class<?> kind, Consumer<Window> use) throws Exception {
		Thread t = new Thread(open);
		t.start();
		Window[] w = new Window[1];
		while (w[0] == null) {
			Thread.sleep(50);
			for (Window x : Window.getWindows())
				if (kind.isInstance(x) && x.isShowing())
					w[0] = x;
		}
		SwingUtilities.invokeAndWait(() -> use.accept(w[0]));
		t.join();
	}

	/** The showing button with the message's text under c. */
	private static AbstractButton button(Container c, String id) {
		for (Component k : c.getComponents()) {
			AbstractButton b = k instanceof AbstractButton && Messages.getText(id).equals(((AbstractButton) k).getText()) ? (AbstractButton) k
					: k instanceof Container ? button((Container) k, id) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** The first component of the kind under c. */
	private static <T> T find(Container c, Class<T> kind) {
		for (Component k : c.getComponents()) {
			Object o = kind.isInstance(k) ? k : k instanceof Container ? find((Container) k, kind) : null;
			if (o != null)
				return kind.cast(o);
		}
		return null;
	}

	private static String report(DocBuilder app) throws Exception {
		return AttributeUtil.toXml(Iterators.run(null, app.getActiveDoc(), new HashMap()));
	}

	/** Property tab › LayoutGuide on a list bound to data: the list's guide opens and OK lays the fields into the list. */
	@Test(timeout = 30000)
	public void layoutGuideFitsTheSelectedList() throws Exception {
		DocBuilder app = new DocBuilder();
		app.getCurrentPage().setBounds(0, 0, 900, 1200);
		TableBlock list = new TableBlock(app, app.getActiveDoc());
		list.applyProperty("data", "NAME,CITY\nAlice,Berlin");
		app.getCurrentPage().addFloating(list);
		app.inspector.showObject(list);
		openAndUse(button(app.inspector.propertyToolBar, "doc.LayoutGuide")::doClick, LayoutGuideDialog.class, w -> ((LayoutGuideDialog) w).confirm());
		String out = report(app);
		assertTrue(out, out.contains("Alice") && out.contains("Berlin"));
	}

	/** LayoutGuide on a table cell with data ID,NAME: OK lays {%cell.ID%} into that cell and {%cell.NAME%} into the next. */
	@Test(timeout = 30000)
	public void layoutGuideFillsTheSelectedCell() throws Exception {
		DocBuilder app = new DocBuilder();
		TableElement t = new TableElement(app.getActiveDoc());
		t.setGridBounds(2, 3, 96, 24);
		GridPanel g = new GridPanel(app, t);
		app.getCurrentPage().addFloatingAt(g, new Point(50, 50));
		app.setActiveComponent(g);
		Rectangle r = g.cellBounds(1, 1);
		g.onCanvasClick(0, 0, new MouseEvent(g, 0, 0, 0, r.x + r.width / 2 + app.getGridSize(), r.y + r.height / 2 + app.getGridSize(), 1, false));
		app.inspector.applyProperty("data", "ID,NAME\n1,Alice");
		openAndUse(button(app.inspector.propertyToolBar, "doc.LayoutGuide")::doClick, LayoutGuideDialog.class, w -> ((LayoutGuideDialog) w).confirm());
		String n = g.cells[1][1].name;
		assertEquals("{%" + n + ".ID%} {%" + n + ".NAME%}", g.cells[1][1] + " " + g.cells[1][2]);
	}

	/** The file bar's DataGuide: the report wizard makes a list from a chosen row set (data source, type, layout steps). */
	@Test(timeout = 30000)
	public void dataGuideMakesAReportFromARowSet() throws Exception {
		Connection db = DriverManager.getConnection("jdbc:h2:mem:dataguide;DB_CLOSE_DELAY=-1", "sa", "");
		db.createStatement().execute("create table P(NAME varchar(20)); insert into P values ('Alice'), ('Bob')");
		DocBuilder app = new DocBuilder();
		app.getCurrentPage().setBounds(0, 0, 900, 1200);
		Document2 doc = app.getActiveDoc();
		doc.connections.put("db", new ConnectionInfo("db", "org.h2.Driver", "jdbc:h2:mem:dataguide", "sa", "", 0, 0));
		doc.rowSets.put("people", new RowSetDef(doc, "people", "db", "select NAME from P", ""));
		openAndUse(() -> new DocBuilder$23(app, "", null, null).actionPerformed(null), GuideDialog.class, w -> {
			button(w, "doc.DSRowSet").doClick();
			button(w, "doc.GuideNext").doClick();
			button(w, "doc.GuideNext").doClick();
			button(w, "doc.GuideComplete").doClick();
		});
		String out = report(app);
		db.close();
		assertTrue(out, out.contains("Alice") && out.contains("Bob"));
	}

	/** The wizard's group set grouped by CITY: the group footers count each city's rows and the last footer all rows. */
	@Test(timeout = 30000)
	public void dataGuideGroupSetCountsItsGroups() throws Exception {
		Connection db = DriverManager.getConnection("jdbc:h2:mem:guidegroup;DB_CLOSE_DELAY=-1", "sa", "");
		db.createStatement().execute("create table O(CITY varchar(20)); insert into O values ('Berlin'), ('Paris'), ('Berlin')");
		DocBuilder app = new DocBuilder();
		app.getCurrentPage().setBounds(0, 0, 900, 1200);
		Document2 doc = app.getActiveDoc();
		doc.connections.put("db", new ConnectionInfo("db", "org.h2.Driver", "jdbc:h2:mem:guidegroup", "sa", "", 0, 0));
		doc.rowSets.put("orders", new RowSetDef(doc, "orders", "db", "select CITY from O", ""));
		openAndUse(() -> new DocBuilder$23(app, "", null, null).actionPerformed(null), GuideDialog.class, w -> {
			button(w, "doc.DSRowSet").doClick();
			button(w, "doc.GuideNext").doClick();
			button(w, "doc.CompTypeGroupSet").doClick();
			button(w, "doc.GuideNext").doClick();
			((com.hg.swing.RowSetTableModel) find(app.getPageView(1).getPanel(), javax.swing.JTable.class).getModel()).rowSet.get(0).set("LGRP", "true");
			button(w, "doc.GuideComplete").doClick();
		});
		String out = report(app).replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ");
		db.close();
		String c = Messages.getText("doc.count");
		assertTrue(out, out.contains("Berlin " + c + " 2 ") && out.contains("Paris " + c + " 1 " + c + " 3"));
	}

	/** The wizard's XML source with no address and an unsaved document: Next opens the data-source dialog and stays. */
	@Test(timeout = 30000)
	public void dataGuideAsksForTheXmlSource() throws Exception {
		DocBuilder app = new DocBuilder();
		boolean[] asked = new boolean[1];
		openAndUse(() -> new DocBuilder$23(app, "", null, null).actionPerformed(null), GuideDialog.class, w -> {
			button(w, "doc.GuideNext").doClick();
			new Thread(() -> {
				try {
					openAndUse(() -> {}, DataSelectDialog.class, d -> { asked[0] = true; d.dispose(); w.dispose(); });
				} catch (Exception ex) {
				}
			}).start();
			button(w, "doc.GuideNext").doClick();
		});
		assertTrue(asked[0]);
	}

	/** Property tab › Item of a palette dictionary: its button shows the dictionary's lines, and OK writes the edited lines back. */
	@Test(timeout = 30000)
	public void dictionaryItemsAreEditedAsLines() throws Exception {
		DocBuilder app = new DocBuilder();
		ComponentBase dict = app.sidePalette.createFigure(ComponentPalette.DICT);
		app.getCurrentPage().addFloating(dict);
		app.inspector.showObject(dict);
		String[] shown = new String[1];
		openAndUse(((javax.swing.JButton) app.inspector.getField("item").component.getComponent(1))::doClick, SelectDictionaryDialog.class, w -> {
			com.hg.swing.TextEditor lines = find(w, com.hg.swing.TextEditor.class);
			shown[0] = lines.getText();
			lines.setText("1=Yes\n0=No");
			button(w, "swing.OK").doClick();
		});
		assertTrue(shown[0] + "|" + ((DictionaryElement) dict.element).items,
				"1=\u662f\n2=\u5426".equals(shown[0]) && "1=Yes\n0=No".equals(((DictionaryElement) dict.element).items));
	}
}
