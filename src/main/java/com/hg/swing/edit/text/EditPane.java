package com.hg.swing.edit.text;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * Base of the editable data trees; doc/EditPopupMenu2 installs its cut, copy, paste and delete
 * menu on it.
 */
public abstract class EditPane extends JTree {

	public EditPane(TreeModel model) {
		super(model);
	}
}
