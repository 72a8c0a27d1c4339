package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Form editor of a name, typed or picked from the list getKeys gives when the button is clicked.
 */
public class IconItem2 extends ActionPanel {

	public IconItem2(Icon icon) {
		setButtonIcon(icon);
	}

	/**
	 * The names offered by the button.
	 */
	public List getKeys() {
		return new ArrayList();
	}

	protected void runAction() {
		List keys = getKeys();
		JPopupMenu popup = new JPopupMenu();
		ActionListener pick = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValue(e.getActionCommand());
				fireValueChanged();
			}
		};
		for (int i = 0; i < keys.size(); i++) {
			JMenuItem item = new JMenuItem(String.valueOf(keys.get(i)));
			item.addActionListener(pick);
			popup.add(item);
		}
		popup.show(this, 0, getHeight());
	}
}
