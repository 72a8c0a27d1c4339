/*
 * Combo box look whose arrow button shows a given icon.
 */
package com.hg.swing;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

class IconComboBoxUI extends BasicComboBoxUI {

	private Icon arrowIcon;

	public IconComboBoxUI(Icon arrowIcon) {
		this.arrowIcon = arrowIcon;
	}

	protected JButton createArrowButton() {
		JButton button = new JButton(arrowIcon);
		button.setName("ComboBox.arrowButton");
		// The border is emptied, leaving just the icon.
		button.setBorder(BorderFactory.createEmptyBorder());
		return button;
	}

}
