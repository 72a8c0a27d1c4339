package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.util.MapUtil;

import javax.swing.DefaultComboBoxModel;

/**
 * Editable combo of the connection names of the current document, read each time it opens; "" is
 * the XML data.
 */
public class ConnEditor extends ChartTypeComboBox {
	private DocBuilder builder;

	public ConnEditor(DocBuilder builder) {
		this.builder = builder;
		setEditable(true);
		addItem("");
	}

	public void firePopupMenuWillBecomeVisible() {
		// a new model, so the shown value stays and no change is reported
		DefaultComboBoxModel model = new DefaultComboBoxModel(new String[] {""});
		String[] names = MapUtil.sortedKeys(builder.getCurrentPage().getDocumentData().connections);
		for (int i = 0; i < names.length; i++) {
			model.addElement(names[i]);
		}
		model.setSelectedItem(getEditor().getItem());
		setModel(model);
		super.firePopupMenuWillBecomeVisible();
	}
}
