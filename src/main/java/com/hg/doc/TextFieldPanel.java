/*
 * Extends ChooserBase so its text field supports dragging and TextFieldSupport, and exposes that
 * field to callers.
 */
package com.hg.doc;

import com.hg.jpd.ChooserBase;
import com.hg.swing.SwingUtil;
import com.hg.swing.TextFieldSupport;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JDialog;
import javax.swing.JTextField;

/**
	Enables dragging on the text field of ChooserBase and exposes it.
*/
public class TextFieldPanel extends ChooserBase {
	public TextFieldPanel() {
		TextFieldSupport.install(textField);
		textField.setDragEnabled(true);
		SwingUtil.setEmptySize(this);
	}
	
	public JTextField getTextField() {
		return textField;
	}
	
	/**
	 * Dialogs made by the base class get the application icon.
	 */
	protected JDialog createDialog(Component parent) throws HeadlessException {
		JDialog dlg = super.createDialog(parent);
		SwingUtil.applyAppIcon(dlg);
		
		return dlg;
	}
}
