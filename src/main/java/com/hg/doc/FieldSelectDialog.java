/*
 * Modal checklist dialog backed by a two-column RowSet shown in a JTable: a checkbox column and a
 * column of item text. The constructor builds the table, fills it through setSelected, and places
 * it above the base class's button panel. After the dialog closes, getSelectedValues reads the
 * checked items back as one comma-joined string.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.CheckBoxCellRenderer;
import com.hg.swing.HeaderRenderer;
import com.hg.swing.RowSetTableModel;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Modal dialog for checking items of a list.
 */

public class FieldSelectDialog extends DialogBase {
    /**
     * Field holding each row's checked state as the string "true" or "false".
     */
    private static final String SELECTED_FIELD = "SEL";
    /**
     * The localized text is also the field name that get and set use for the item column.
     */
    private static String dataItemField = Messages.getText("doc.a.DataItem");
    private JTable table;

    public FieldSelectDialog(Component parent, String[] values,
        String[] checkedValues) {
        super(parent);
        ArrayList fields = new ArrayList();
        fields.add(new Field(SELECTED_FIELD));
        fields.add(new Field(dataItemField));
        RowSet rowSet = new RowSet(fields);
        table = new JTable(new RowSetTableModel(rowSet));

        // Column 0 is the selection column because SELECTED_FIELD was added to the field list
        // first.
        table.getColumnModel().getColumn(0).setCellEditor(
            new DefaultCellEditor(new JCheckBox()));
        table.getColumnModel().getColumn(0).setCellRenderer(
            new CheckBoxCellRenderer());
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer(table, true));
        table.setRowHeight(24);
        // Keeps the checkbox column narrow, matching the 24-pixel row height.
        table.getColumnModel().getColumn(0).setMaxWidth(24);

        // Must run after the table exists, since setSelected reads the RowSet from its model.
        setSelected(values, checkedValues);

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(200, 260);
        centerOnScreen();
        setTitle(Messages.getText("swing.Select"));
        setModal(true);
    }

    /**
     * Returns the checked items in row order joined by commas, e.g. "a,c", or an empty string when
     * none is checked.
     */
    public String getSelectedValues() {
        StringBuffer sb = new StringBuffer();
        RowSet rowSet = ((RowSetTableModel)table.getModel()).rowSet;
        for (int i = 0; i < rowSet.size(); i++) {
            Row row = rowSet.get(i);
            // Relies on the checked state being stored as the string "true", the form setSelected
            // writes.
            if (row.get(SELECTED_FIELD).equals("true")) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(row.get(dataItemField));
            }
        }
        return sb.toString();
    }

    /**
     * Replaces all rows with one row per entry of values, checked when any entry of checkedValues
     * equals it; duplicates in values give duplicate rows.
     */
    public void setSelected(String[] values, String[] checkedValues) {
        RowSet rowSet = ((RowSetTableModel)table.getModel()).rowSet;
        rowSet.clear();
        for (int i = 0; i < values.length; i++) {
            Row row = rowSet.add();
            row.set(SELECTED_FIELD, "false");
            for (int j = 0; j < checkedValues.length; j++) {
                if (checkedValues[j].equals(values[i])) {
                    row.set(SELECTED_FIELD, "true");
                }
            }
            row.set(dataItemField, values[i]);
        }
        // Refreshes the table so the rebuilt rows appear.
        table.updateUI();
    }
}
