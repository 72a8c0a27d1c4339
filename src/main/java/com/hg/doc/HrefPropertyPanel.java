/*
 * Builds a link form with three fields: an editable URL box, an editable target box whose items
 * pair a stored value with a localized label, and a fixed method box. Each box is registered with
 * addField under the key href, target or method, and build is called only after all three are in
 * place.
 */
package com.hg.doc;

import com.hg.swing.AttributeForm;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.FormField;
import com.hg.util.Messages;

/**
 * インターネットジャンプ用のURLを設定する入力フォーム。
 */
class HrefPropertyPanel extends AttributeForm
{
	private ChartTypeComboBox hrefBox = new ChartTypeComboBox();
	private ChartTypeComboBox targetBox;
	private ChartTypeComboBox methodBox;

	/**
	 * このクラスの新しいインスタンスを構築する。
	 */
	public HrefPropertyPanel()
	{
		// Editable, so any URL can be typed; the only presets are an empty entry and the scheme
		// prefix to start from.
		hrefBox.setEditable(true);
		hrefBox.addItem("");
		hrefBox.addItem("http://");
		addField(new FormField("href", Messages
			.getText("doc.HrefURL"), hrefBox));
		targetBox = new ChartTypeComboBox();
		targetBox.setEditable(true);
		targetBox.addItem(new ChartTypeItem("", Messages
			.getText("doc.HrefTargetBlank")));
		targetBox.addItem(new ChartTypeItem("_self", Messages
			.getText("doc.HrefTargetSelf")));
		targetBox.addItem(new ChartTypeItem("_parent", Messages
			.getText("doc.HrefTargetParent")));
		targetBox.addItem(new ChartTypeItem("_top", Messages
			.getText("doc.HrefTargetTop")));
		targetBox.addItem(new ChartTypeItem("_alert", Messages
			.getText("doc.HrefTargetAlert")));
		addField(new FormField("target", Messages
			.getText("doc.HrefTarget"), targetBox));
		// Not editable, so the method is limited to the six values added below.
		methodBox = new ChartTypeComboBox();
		methodBox.addItem("_xdata");
		methodBox.addItem("xml");
		methodBox.addItem("json");
		methodBox.addItem("csv");
		methodBox.addItem("post");
		methodBox.addItem("get");
		addField(new FormField("method", Messages
			.getText("doc.HrefMethod"), methodBox));
		build();
	}
}
