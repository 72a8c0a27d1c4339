/*
 * Builds a toolbar whose button pops up a menu of six value types. Picking one opens a FormDialog
 * holding a single ExtAttribute of that type, and setText2 receives the entered value only when
 * the dialog is confirmed. The shared listener reads the chosen type from the menu item's
 * component name, so it needs no state for each item.
 */
package com.hg.doc;

import com.hg.swing.LabeledToolBar;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Toolbar offering a popup menu of value types; the chosen type opens a
 * dialog whose result is taken as the text.
 */
public class FieldTypeMenu extends LabeledToolBar {
	private DocBuilder document;

	private JPopupMenu popupMenu;

	public FieldTypeMenu(DocBuilder document) {
		this.document = document;
		popupMenu = new JPopupMenu();
		final ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The cast holds because this listener is added only to the JMenuItems created in
				// the loop below.
				final String cmd = ((JMenuItem) e.getSource()).getName();
				final ArrayList items = new ArrayList();
				final ExtAttribute item = new ExtAttribute();
				item.type = cmd;
				items.add(item);
				final FormDialog dia = new FormDialog(items, FieldTypeMenu.this.document);
				dia.setTitle(Messages.getText("doc.a.Value"));
				dia.setSize(300, dia.getHeight());
				dia.setLocationRelativeTo(FieldTypeMenu.this);
				dia.setVisible(true);
				if (dia.confirmed) {
					setText2(dia.getItemValue(item.name));
				}
			}
		};
		// The three lists are parallel and matched by index, so entry 0 pairs type data with key
		// doc.TableData and icon table. They must keep equal lengths because the loop indexes all
		// three by cmds.length.
		final String[] cmds = "data,image,file,date,shape,color".split(",");
		final String[] text = "doc.TableData,doc.input.image,swing.File,doc.input.date,doc.CompPath,doc.input.color"
				.split(",");
		final String[] icons = "table,img,open,date,path,color".split(",");
		for (int i = 0; i < cmds.length; i++) {
			final JMenuItem item = new JMenuItem(Messages.getText(text[i]),
					Resource.getIcon(icons[i]));
			item.setName(cmds[i]);
			item.addActionListener(al);
			popupMenu.add(item);
		}
	}

	// Overwritten methods ---------------

	protected void onButton() {
		SwingUtil.showPopup(button, popupMenu, 4);
	}

}
