package com.hg.swing;

import javax.swing.JTextField;

/**
 * Single-line text input of the forms.
 */
public class InputField extends JTextField {

	public InputField() {
	}

	public InputField(String text) {
		super(text);
	}

}
