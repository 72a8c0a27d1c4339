package com.hg.doc;

import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.util.Messages;

import java.awt.BorderLayout;

/**
 * Asks for the dictionary item of a dictionary field.
 */
public class SelectDictionaryDialog extends DialogBase {

	public SelectDictionaryDialog(DocBuilder builder) {
		super(builder);
		setTitle(Messages.getText("doc.a.DicItem"));
		items.add(new FormField("item", Messages.getText("doc.a.DicItem"), new InputField()));
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(360, 120);
		centerOnScreen();
	}

	/**
	 * Opens the dialog on the given dictionary.
	 */
	public void setDictionary(String name) {
		setItemValue("item", name == null ? "" : name);
		setVisible(true);
	}

	public String getDictionary() {
		return getItemValue("item");
	}
}
