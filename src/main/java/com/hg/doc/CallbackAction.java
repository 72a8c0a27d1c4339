/*
 * Action panel that asks the main window for a file name and stores any non-null answer as its
 * value.
 */
package com.hg.doc;

import com.hg.swing.ActionPanel;

/**
 * 通过主窗口取得一个值并填入的动作面板。
 */
public class CallbackAction extends ActionPanel {

	private DocBuilder document;

	public CallbackAction(DocBuilder document) {
		this.document = document;
	}

	protected void runAction() {
		String formula = document.askFileName(this);
		if (formula != null) {
			setValue(formula);
		}
	}
}
