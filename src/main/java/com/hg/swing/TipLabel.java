/*
 * Bordered label of fixed height 24 whose text is also its tooltip.
 */
package com.hg.swing;

import java.awt.Dimension;

import javax.swing.JLabel;

public class TipLabel extends JLabel {

	public static final int HEIGHT = 24;

	public TipLabel(String text, int width) {

		setBorder(SwingUtil.getTextFieldBorder());
		setPreferredSize(new Dimension(width, HEIGHT));
		setText(text);

	}

	public TipLabel(String text) {
		this(text, 0);
	}

	public void setText(String text) {

		// Empty text becomes one space for both label and tooltip; null text throws.
		if (text.length() == 0)
			text = " ";
		super.setText(text);
		setToolTipText(text);

	}

}
