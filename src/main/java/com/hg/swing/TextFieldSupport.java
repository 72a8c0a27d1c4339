/*
 * Builds one popup menu per field with cut, copy, paste, a separator and select all, each calling
 * the matching JTextField method, and shows it at the mouse on the field's popup trigger while the
 * field is enabled.
 */
package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import com.hg.util.Messages;

/**
 * Gives a text field a context menu with cut, copy, paste and select all.
 */
public class TextFieldSupport {

	public static void install(final JTextField field) {
		final JPopupMenu menu = new JPopupMenu();
		menu.add(new AbstractAction(Messages.getText("swing.Cut"), Resource.getIcon("cut")) {
			public void actionPerformed(ActionEvent e) {
				field.cut();
			}
		});
		menu.add(new AbstractAction(Messages.getText("swing.Copy"), Resource.getIcon("copy")) {
			public void actionPerformed(ActionEvent e) {
				field.copy();
			}
		});
		menu.add(new AbstractAction(Messages.getText("swing.Paste"), Resource.getIcon("paste")) {
			public void actionPerformed(ActionEvent e) {
				field.paste();
			}
		});
		menu.addSeparator();
		menu.add(new AbstractAction(Messages.getText("swing.SelectAll"), Resource.getIcon("selectall")) {
			public void actionPerformed(ActionEvent e) {
				field.selectAll();
			}
		});
		field.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Checked on both press and release, as platforms differ in which event is the
				// popup trigger.
				show(e);
			}

			public void mouseReleased(MouseEvent e) {
				show(e);
			}

			private void show(MouseEvent e) {
				// Cut and paste need an editable field.
				if (e.isPopupTrigger() && field.isEnabled()) {
					// Components are counted with the separator, so 0 is cut and 2 is paste;
					// reordering the menu means updating these indexes, while copy and select all
					// stay enabled on read-only fields.
					menu.getComponent(0).setEnabled(field.isEditable());
					menu.getComponent(2).setEnabled(field.isEditable());
					field.requestFocus();
					menu.show(field, e.getX(), e.getY());
				}
			}
		});
	}

}
