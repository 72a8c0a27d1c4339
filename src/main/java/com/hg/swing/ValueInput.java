package com.hg.swing;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Form editor of a file path, typed or chosen with a file chooser.
 */
public class ValueInput extends ActionPanel {

	/**
	 * A JFileChooser selection mode (0 files, 1 directories, 2 both).
	 */
	private int mode;

	public ValueInput(int mode) {
		this.mode = mode;
		setButtonIcon(Resource.getIcon("open"));
	}

	protected void runAction() {
		FileChooser chooser = new FileChooser();
		chooser.setFileSelectionMode(mode);
		if (getValue().length() > 0) {
			chooser.setSelectedFile(new File(getValue()));
		}
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			setValue(chooser.getSelectedFile().getPath());
			fireValueChanged();
		}
	}
}
