/*
 * Asks for a share name and a run-tip choice of report, form or both, with both stored as
 * report,form. checkInputs lays out the form and sets the size, and is called from the
 * constructor. confirm lets super.confirm run only when requireField for name returns false.
 */
package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.util.Messages;

import java.awt.BorderLayout;

public class ShareDialog extends DialogBase
{
	public ShareDialog(DocBuilder parentBuilder)
	{
		super(parentBuilder);
		setTitle(Messages.getText("doc.Share"));
		checkInputs();
		setModal(true);
	}
	
	public void checkInputs()
	{
		items.add(new FormField("name", Messages.getText("swing.Name"), new InputField()));
		
		ChartTypeComboBox comb = new ChartTypeComboBox();
		comb.addItem(new ChartTypeItem("report",
			Messages.getText("doc.Report")
			));
		comb.addItem(new ChartTypeItem("form",
			Messages.getText("doc.Form")
			));
		comb.addItem(new ChartTypeItem("report,form",
			Messages.getText("doc.Report") + "," + Messages.getText("doc.Form")
			));
		items.add(new FormField("runtip", Messages.getText("doc.m.RunTip"), comb));
		
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(360, 140);
		centerOnScreen();
	}
	
	public void confirm()
	{
		if (requireField("name")) return;
		
		super.confirm();
	}
}
