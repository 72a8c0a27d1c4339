package com.hg.swing;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Base of the menu and toolbar actions. The name is also the tooltip, so toolbar buttons, which
 * hide the text, still show it.
 */
public abstract class ActionBase extends AbstractAction {

	/**
	 * The component the action belongs to, or null.
	 */
	protected Object owner;

	public ActionBase(String name, Icon icon) {
		this(name, icon, null);
	}

	public ActionBase(String name, Icon icon, Object owner) {
		super(name, icon);
		putValue(Action.SHORT_DESCRIPTION, name);
		this.owner = owner;
	}

}
