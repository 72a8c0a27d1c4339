package com.hg.swing;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Bold title row of a form section; AttributeForm gives it the whole row.
 */
public class SectionHeader extends JLabel {

	/**
	 * @param names the names of the fields in the section
	 */
	public SectionHeader(String text, String[] names) {
		super(text);
		setFont(getFont().deriveFont(Font.BOLD));
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, SwingUtil.getSelectionBackground()),
				BorderFactory.createEmptyBorder(4, 0, 2, 0)));
	}
}
