package com.hg.doc;

import com.hg.swing.ActionPanel;

/**
 * Field of an "xselect" form item: its button picks a row of the option data and fills the form
 * items named by the row's fields, the first column into this item.
 */
public class SelectAction extends ActionPanel {
	private XSelectable form;
	private String source;
	private String target;

	public SelectAction(XSelectable form, String source, String target) {
		this.form = form;
		this.source = source;
		this.target = target;
	}

	protected void runAction() {
		Features.fillSelectable(this, form, source, target);
	}
}
