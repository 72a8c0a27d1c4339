/*
 * Edits the panel's value in a RangeColorDialog, then stores and announces any non-null result.
 */
package com.hg.doc;

import com.hg.swing.ActionPanel;

/**
 * 查找一个查找值。
 */
public class LookupAction extends ActionPanel {

	protected void runAction() {
		RangeColorDialog dlg = new RangeColorDialog(this);
		String expr = dlg.showDialog(getValue());
		if (expr != null) {
			setValue(expr);
			fireValueChanged();
		}
	}
}
