package com.hg.doc;

import com.hg.swing.ActionPanel;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.util.Messages;

import java.awt.BorderLayout;

/**
 * Asks for a lookup value.
 */
public class LookupDialog extends DialogBase {

	public LookupDialog(ActionPanel owner) {
		super(owner);
		setTitle(Messages.getText("doc.a.Value"));
		items.add(new FormField("value", Messages.getText("doc.a.Value"), new InputField()));
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(360, 120);
		setLocationRelativeTo(owner);
	}

	/**
	 * @return the value entered, or null when cancelled
	 */
	public String showDialog(String value) {
		setItemValue("value", value == null ? "" : value);
		setVisible(true);
		return confirmed ? getItemValue("value") : null;
	}
}
