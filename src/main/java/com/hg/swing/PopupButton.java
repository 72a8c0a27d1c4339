/*
 * Button that, when clicked, shows its popup menu through SwingUtil.showPopup at the stored
 * position.
 */
package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class PopupButton extends JButton {

	public JPopupMenu popupMenu;
	/**
	 * Passed unchanged to SwingUtil.showPopup; setPopupPosition changes it.
	 */
	private int popupPostion = 3;

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	public PopupButton(String tip) {
		this(tip, "adown");
	}

	public void setPopupPosition(int postion) {
		this.popupPostion = postion;
	}

	public PopupButton(String tip, final String icon) {
		// An empty icon name gives a button without an icon; a null name throws.
		super(icon.length() > 0 ? Resource.getIcon(icon) : null);
		popupMenu = new JPopupMenu();
		this.setToolTipText(tip);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				showPopup();
			}
		});
	}

	public void showPopup() {

		SwingUtil.showPopup(this, popupMenu, popupPostion);

	}

}
