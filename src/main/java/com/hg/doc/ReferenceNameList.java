/*
 * Builds the sorted list of names shown with a link icon: the data panel's column names plus the
 * current page's document parameters, skipping any whose name starts with an underscore.
 */
package com.hg.doc;

import com.hg.swing.IconItem2;
import com.hg.swing.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReferenceNameList extends IconItem2 {
	
	private DocBuilder app;
	
	public ReferenceNameList(DocBuilder app) {
		super(Resource.getIcon("link"));
		this.app = app;
	}
	
	public List getKeys() {
		ArrayList v = app.dataPanel.getColumnNames();
		ArrayList attributeList = app.getCurrentPage().getDocumentData().params;
		for (int i = 0; i < attributeList.size(); i++) {
			ExtAttribute ea = (ExtAttribute)attributeList.get(i);
			if (!ea.name.startsWith("_")) {
				v.add(ea.name);
			}
		}
		Collections.sort(v);
		return v;
	}
	
}
