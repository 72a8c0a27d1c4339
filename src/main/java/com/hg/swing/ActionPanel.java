package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Form editor of a text value with a button on its right; the button runs runAction.
 */
public abstract class ActionPanel extends JPanel {

	protected InputField textField = new InputField();
	protected JButton button;
	/**
	 * Empty unless a subclass shows an icon left of the text.
	 */
	protected JLabel iconLabel = new JLabel();
	/**
	 * Told by fireValueChanged; the event source is the text field.
	 */
	public ChangeListener listener;

	public ActionPanel() {
		super(new BorderLayout());
		button = new JButton(Resource.getIcon("three"));
		button.setMargin(new Insets(0, 2, 0, 2));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runAction();
			}
		});
		add(iconLabel, BorderLayout.WEST);
		add(textField, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	/**
	 * Invoked when the button is clicked.
	 */
	protected abstract void runAction();

	public InputField getTextField() {
		return textField;
	}

	public String getValue() {
		return textField.getText();
	}

	public void setValue(String value) {
		textField.setText(value);
	}

	public void setButtonIcon(Icon icon) {
		button.setIcon(icon);
	}

	public void fireValueChanged() {
		if (listener != null) {
			listener.stateChanged(new ChangeEvent(textField));
		}
	}
}
