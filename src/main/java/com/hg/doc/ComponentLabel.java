/*
 * Multi-line tooltip for a ComponentBase, headed by the component's name, with its element's
 * tooltip text as the body.
 */
package com.hg.doc;

import com.hg.swing.MultiLineToolTip;

public class ComponentLabel extends MultiLineToolTip
{
	private ComponentBase owner;

	public ComponentLabel(ComponentBase owner) {
		this.owner = owner;
	}

	protected String getTipBody() {
		return owner.element.tooltip;
	}

	protected String getTipHeader() {
		return owner.getName();
	}
}
