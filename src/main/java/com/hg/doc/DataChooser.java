/*
 * Toolbar field whose edit button lets the user edit its text as tabular data in a dialog, parsing
 * it to a row set first.
 */
package com.hg.doc;

import com.hg.swing.LabeledToolBar;
import com.hg.swing.Resource;
import com.hg.util.RowSetUtil;

import java.awt.Component;

public class DataChooser extends LabeledToolBar {
	private Component owner;
	
	public DataChooser(Component owner) {
		this.owner = owner;
		setButtonIcon(Resource.getIcon("edit"));
	}
	
	protected void onButton() {

		DataEditDialog dlg = new DataEditDialog(owner);
		dlg.setLocationRelativeTo(this);
		dlg.showData(RowSetUtil.toRowSet(getText2()));
		// The text is replaced only when the dialog reports confirmed; otherwise it stays as it
		// was.
		if (dlg.confirmed) {
			setText2(dlg.getDataText());
		}
	}
}
