/*
 * Checks that ComboCellRenderer shows a stored value by the label of its matching ChartTypeItem
 * and shows an unmatched value as it is. Also checks that ChartTypeComboBox.createCombo builds an
 * editable combo that keeps a selection not among its items.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

public class ComboCellRendererTest {

	@Test
	public void storedValueShowsItsLabelOtherValuesAsThey() {
		ChartTypeComboBox combo = new ChartTypeComboBox();
		combo.addItem("");
		combo.addItem(new ChartTypeItem("sum", "Total"));
		ComboCellRenderer r = new ComboCellRenderer(combo);
		JTable t = new JTable(1, 1);
		// sum matches an item, so its label Total is shown; avg matches none, so it shows as avg.
		assertEquals("Total", ((JLabel) r.getTableCellRendererComponent(t, "sum", false, false, 0, 0)).getText());
		assertEquals("avg", ((JLabel) r.getTableCellRendererComponent(t, "avg", false, false, 0, 0)).getText());
	}

	@Test
	public void createComboIsEditableAndKeepsUnlistedSelection() {
		// 25 is not among 0 and 10, yet it stays selected without being added, so the count stays
		// 2.
		ChartTypeComboBox combo = ChartTypeComboBox.createCombo(new String[] { "0", "10" }, "25");
		assertTrue(combo.isEditable());
		assertEquals(2, combo.getItemCount());
		assertEquals("25", combo.getSelectedItem());
	}
}
