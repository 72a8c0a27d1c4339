/*
 * Adapts a FormField for a JTable: getTableCellEditorComponent loads the cell's value as text into
 * the field's component and returns that component, and getCellEditorValue reads the field's value
 * back when editing stops.
 */
package com.hg.doc;

import com.hg.swing.FormField;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor that edits the value as text through the component of a form field.
 */
public class CellEditor extends AbstractCellEditor implements TableCellEditor
{
	private FormField field;

	public CellEditor(FormField field) {
		this.field = field;
		// Only a text field gets this listener, so pressing Enter in it ends the edit and commits
		// the value.
		if (field.component instanceof JTextField) {
			((JTextField) field.component).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopCellEditing();
				}
			});
		}
	}

	public Object getCellEditorValue() {
		return field.getComponentValue();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// A null cell shows as empty text instead of failing on toString.
		field.setComponentValue(value == null ? "" : value.toString());
		return field.component;
	}
}
