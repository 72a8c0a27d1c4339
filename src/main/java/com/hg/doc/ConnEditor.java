package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.util.MapUtil;

/**
 * Editable combo of the connection names of the active document; "" is the XML data.
 */
public class ConnEditor extends ChartTypeComboBox {

	public ConnEditor(DocBuilder builder) {
		setEditable(true);
		addItem("");
		String[] names = MapUtil.sortedKeys(builder.getActiveDoc().connections);
		for (int i = 0; i < names.length; i++) {
			addItem(names[i]);
		}
	}
}
