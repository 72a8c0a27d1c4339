package com.hg.jpd;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * File chooser whose path is text: textField follows the selected file and may hold a typed path
 * or URL instead.
 */
public class ChooserBase extends JFileChooser {

	protected JTextField textField = new JTextField();

	public ChooserBase() {
		addPropertyChangeListener(SELECTED_FILE_CHANGED_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() != null) {
					textField.setText(((File) evt.getNewValue()).getPath());
				}
			}
		});
	}

	/**
	 * A directory becomes the current directory, a URL goes into the text, any other path is
	 * selected as a file. Null or empty changes nothing.
	 */
	public void setPath(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		File file = new File(path);
		if (file.isDirectory()) {
			setCurrentDirectory(file);
		} else if (path.indexOf("://") > 0) {
			textField.setText(path);
		} else {
			setSelectedFile(file);
		}
	}

	/**
	 * The text of textField: the chosen file's path or what was typed.
	 */
	public String getSelectedPath() {
		return textField.getText().trim();
	}

	/**
	 * A chooser may have no preferred size of its own (TextFieldPanel empties it), so its dialog
	 * gets a fixed one.
	 */
	protected JDialog createDialog(Component parent) throws HeadlessException {
		JDialog dlg = super.createDialog(parent);
		dlg.setSize(600, 420);
		dlg.setLocationRelativeTo(parent);
		return dlg;
	}
}
