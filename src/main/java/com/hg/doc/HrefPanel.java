/*
 * Form panel editing a link's href, target and method, each through a ChartTypeComboBox. The href
 * and target combos are editable, while method offers only its fixed list. Choosing an href entry
 * fires actionPerformed, which resets target and method to defaults that suit that entry. build
 * lays the three fields out once they are all added.
 */
package com.hg.doc;

import com.hg.util.Messages;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**Link editor*/
class HrefPanel extends com.hg.swing.AttributeForm implements ActionListener {
	private com.hg.swing.ChartTypeComboBox hrefCombo = new com.hg.swing.ChartTypeComboBox();
	private com.hg.swing.ChartTypeComboBox targetCombo;
	private com.hg.swing.ChartTypeComboBox methodCombo;

	public HrefPanel() {
		hrefCombo.setEditable(true);
		hrefCombo.addItem("");
		hrefCombo.addItem("http://");
		hrefCombo.addItem("js:");
		hrefCombo.addItem("#");
		hrefCombo.addItem(new com.hg.swing.ChartTypeItem("act:submit", Messages.getText("doc.ActSubmit")));
		hrefCombo.addItem(new com.hg.swing.ChartTypeItem("act:reset", Messages.getText("doc.ActReset")));
		hrefCombo.addItem(new com.hg.swing.ChartTypeItem("act:save", Messages.getText("swing.Save")));
		hrefCombo.addItem(new com.hg.swing.ChartTypeItem("act:layout", Messages.getText("doc.ActLayout")));
		hrefCombo.addItem(new com.hg.swing.ChartTypeItem("act:open", Messages.getText("swing.Open")));
		hrefCombo.addItem(new com.hg.swing.ChartTypeItem("act:print", Messages.getText("swing.Print")));
		hrefCombo.addItem(new com.hg.swing.ChartTypeItem("$SIGN$", Messages.getText("doc.input.sign")));
		hrefCombo.addActionListener(this);
		addField(new com.hg.swing.FormField("href", Messages.getText("doc.HrefURL"), hrefCombo));

		targetCombo = new com.hg.swing.ChartTypeComboBox();
		targetCombo.setEditable(true);
		// Index 0 carries the empty value, which actionPerformed selects as the default target.
		targetCombo.addItem(new com.hg.swing.ChartTypeItem("", Messages.getText("doc.HrefTargetBlank")));
		targetCombo.addItem(new com.hg.swing.ChartTypeItem("_self", Messages.getText("doc.HrefTargetSelf")));
		targetCombo.addItem(new com.hg.swing.ChartTypeItem("_parent", Messages.getText("doc.HrefTargetParent")));
		targetCombo.addItem(new com.hg.swing.ChartTypeItem("_top", Messages.getText("doc.HrefTargetTop")));
		targetCombo.addItem(new com.hg.swing.ChartTypeItem("_alert", Messages.getText("doc.HrefTargetAlert")));
		addField(new com.hg.swing.FormField("target", Messages.getText("doc.HrefTarget"), targetCombo));

		methodCombo = new com.hg.swing.ChartTypeComboBox();
		methodCombo.addItem("");
		methodCombo.addItem("_xdata");
		methodCombo.addItem("xml");
		methodCombo.addItem("json");
		methodCombo.addItem("csv");
		methodCombo.addItem("post");
		methodCombo.addItem("get");
		addField(new com.hg.swing.FormField("method", Messages.getText("doc.HrefMethod"), methodCombo));

		build();
		// Width is fixed at 360 while the height computed by build is kept.
		setPreferredSize(new Dimension(360, getPreferredSize().height));
	}
	
	public void actionPerformed(ActionEvent e) {
		if (hrefCombo.getSelectedIndex() == 1) {
			targetCombo.setSelectedIndex(0);
			methodCombo.setSelectedIndex(5);
		} else if (hrefCombo.getSelectedIndex() >= 0) {
			targetCombo.setSelectedIndex(0);
			methodCombo.setSelectedIndex(0);
		}
	}

}
