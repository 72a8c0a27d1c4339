/*
 * JFileChooser that puts the application icon on each dialog it opens.
 */
package com.hg.swing;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class FileChooser extends JFileChooser {

	public FileChooser(String file) {

		super(file);

	}

	public FileChooser() {

		super();

	}

	protected JDialog createDialog(Component parent) throws HeadlessException {

		JDialog dialog = super.createDialog(parent);
		// createDialog builds a new dialog for each show call, so the icon is applied every time.
		SwingUtil.applyAppIcon((Object) dialog);
		return dialog;
	}

}
