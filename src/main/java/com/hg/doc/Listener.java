package com.hg.doc;

import javax.swing.Icon;

/**
 * Listener of ElementMenu; called with the chosen element type.
 */
public interface Listener {
	void itemSelected(int type, String text, Icon icon);
}
