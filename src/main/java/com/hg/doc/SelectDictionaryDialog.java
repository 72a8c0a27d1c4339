package com.hg.doc;

import com.hg.swing.FormField;
import com.hg.swing.TextEditor;
import com.hg.util.Messages;

import java.awt.BorderLayout;

/**
 * Edits the items of a dictionary field, one code=value a line.
 */
public class SelectDictionaryDialog extends DialogBase {

	public SelectDictionaryDialog(DocBuilder builder) {
		super(builder);
		setTitle(Messages.getText("doc.a.DicItem"));
		TextEditor lines = new TextEditor();
		lines.textArea.setRows(6);
		items.add(new FormField("item", Messages.getText("doc.a.DicItem"), lines));
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(360, 240);
		centerOnScreen();
	}

	/**
	 * Opens the dialog on the given items.
	 */
	public void setDictionary(String name) {
		setItemValue("item", name == null ? "" : name);
		setVisible(true);
	}

	public String getDictionary() {
		return getItemValue("item");
	}
}
