package com.hg.swing;

import com.hg.util.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * The standard dialogs: error reports, messages, confirmations, choices and prompts.
 */
public class ErrorReporter {

	public static void report(Throwable e) {
		report(null, e);
	}

	/**
	 * Prints the stack trace and shows the exception's message (or the exception itself when it has
	 * none) in an error dialog.
	 */
	public static void report(Component owner, Throwable e) {
		e.printStackTrace();
		String text = e.getMessage();
		if (text == null || text.length() == 0)
			text = e.toString();
		JOptionPane.showMessageDialog(owner, text, UIManager.getString("OptionPane.messageDialogTitle"),
				JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(String message) {
		showMessage(null, message);
	}

	public static void showMessage(Component owner, String message) {
		JOptionPane.showMessageDialog(owner, message, UIManager.getString("OptionPane.messageDialogTitle"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarning(Component owner, String message) {
		JOptionPane.showMessageDialog(owner, message, UIManager.getString("OptionPane.messageDialogTitle"),
				JOptionPane.WARNING_MESSAGE);
	}

	public static void showAbout(Component owner, String html, Icon icon) {
		JOptionPane.showMessageDialog(owner, html, UIManager.getString("OptionPane.messageDialogTitle"),
				JOptionPane.INFORMATION_MESSAGE, icon);
	}

	public static boolean confirmDelete() {
		return confirmDelete(null);
	}

	/**
	 * Asks before deleting; true when the user confirms.
	 */
	public static boolean confirmDelete(Component owner) {
		String text = Messages.getText("swing.Delete");
		return JOptionPane.showConfirmDialog(owner, text + "?", text, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/**
	 * Lets the user pick one of the options, the one at index selected first; returns its index, -1
	 * on cancel.
	 */
	public static int chooseOption(Component owner, String title, String[] options, int selected) {
		Object choice = JOptionPane.showInputDialog(owner, null, title, JOptionPane.QUESTION_MESSAGE, null,
				options, selected >= 0 && selected < options.length ? options[selected] : null);
		for (int i = 0; i < options.length; i++) {
			if (options[i] == choice)
				return i;
		}
		return -1;
	}

	/**
	 * Lets the user pick any of the options; returns their indices in ascending order, null on
	 * cancel.
	 */
	public static int[] chooseOptions(Component owner, String title, String[] options) {
		JList list = new JList(options);
		if (JOptionPane.showConfirmDialog(owner, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return null;
		return list.getSelectedIndices();
	}

	public static String promptText(Component owner, String message) {
		return promptText(owner, message, "", null);
	}

	public static String promptText(Component owner, String message, String value) {
		return promptText(owner, message, value, null);
	}

	/**
	 * Asks for a text, value given first; the key listener (may be null) is added to the text field.
	 * Returns null on cancel.
	 */
	public static String promptText(Component owner, String message, String value, KeyListener keyListener) {
		final JTextField field = new JTextField(value, 20);
		if (keyListener != null)
			field.addKeyListener(keyListener);
		final JOptionPane pane = new JOptionPane(new Object[] { message, field }, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		// Enter in the field accepts the dialog.
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			}
		});
		JDialog dialog = pane.createDialog(owner, UIManager.getString("OptionPane.inputDialogTitle"));
		dialog.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				field.requestFocusInWindow();
			}
		});
		dialog.setVisible(true);
		dialog.dispose();
		return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? field.getText() : null;
	}

	/**
	 * Asks for a whole number, value given first; returns Integer.MIN_VALUE on cancel or when the
	 * text is no number.
	 */
	public static int askInt(Component owner, String message, int value) {
		String text = promptText(owner, message, String.valueOf(value));
		try {
			return text == null ? Integer.MIN_VALUE : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}
}
