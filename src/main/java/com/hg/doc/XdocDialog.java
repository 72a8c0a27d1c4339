package com.hg.doc;

import com.hg.swing.LabeledToolBar;

/**
 * Field holding XDOC source; its button edits the content in an EditDialog.
 */
public class XdocDialog extends LabeledToolBar {
	private DocBuilder app;

	public XdocDialog(DocBuilder app) {
		this.app = app;
	}

	/**
	 * The text changes only when the dialog is confirmed.
	 */
	protected void onButton() {
		EditDialog dialog = new EditDialog(app);
		dialog.loadXdoc(getText2());
		dialog.refresh();
		if (dialog.confirmed) {
			setText2(dialog.toXmlString());
			fireChanged();
		}
	}
}
