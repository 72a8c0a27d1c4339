package com.hg.swing;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text area in a scroll pane; focus and key listeners belong on textArea.
 */
public class TextEditor extends JScrollPane {

	public JTextArea textArea;

	public TextEditor() {
		this("");
	}

	public TextEditor(String text) {
		textArea = new JTextArea(text);
		setViewportView(textArea);
	}

	public String getText() {
		return textArea.getText();
	}

	public void setText(String text) {
		textArea.setText(text);
		textArea.setCaretPosition(0);
	}

	/**
	 * The area covers the pane, so the tip goes on the area too.
	 */
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		if (textArea != null) {
			textArea.setToolTipText(text);
		}
	}

}
