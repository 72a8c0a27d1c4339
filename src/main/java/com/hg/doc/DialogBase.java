/*
 * Base for the app's modal form dialogs, parented to the frame that holds the given component,
 * with a result code that starts as RESULT_OK.
 */
package com.hg.doc;

import java.awt.Component;

import javax.swing.JOptionPane;

import com.hg.swing.FormDialog;
import com.hg.swing.SwingUtil;

public class DialogBase extends FormDialog {
	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCEL = 1;
	
	public int result = RESULT_OK;
	
	public DialogBase(Component owner) {
		super(JOptionPane.getFrameForComponent(owner));
		SwingUtil.applyAppIcon((Object) this);
		setModal(true);
	}
	
}
