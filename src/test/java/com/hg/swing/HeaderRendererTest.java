/*
 * Checks that a HeaderRenderer made for a table with a check column toggles the whole column from
 * a header click: the first click sets every row to true, the second sets every row to false.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class HeaderRendererTest {

	@Test
	public void headerClickOnCheckColumnChecksAllThenClearsAll() {
		JTable table = new JTable(new DefaultTableModel(new Object[][] { { "true", "a" }, { "false", "b" } },
				new Object[] { "", "name" }));
		// The sizes are set by hand so the click at 5,5 lands in column 0 of the header without
		// the table being shown.
		table.setSize(200, 40);
		table.getTableHeader().setSize(200, 20);
		table.getTableHeader().setDefaultRenderer(new HeaderRenderer(table, true));
		MouseListener[] ls = table.getTableHeader().getMouseListeners();
		MouseEvent click = new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false);
		// The test calls the last registered header listener directly, with a single click.
		ls[ls.length - 1].mouseClicked(click);
		assertEquals("true", table.getValueAt(1, 0));
		ls[ls.length - 1].mouseClicked(click);
		assertEquals("false", table.getValueAt(0, 0));
		assertEquals("false", table.getValueAt(1, 0));
	}
}
