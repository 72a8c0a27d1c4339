package com.hg.doc;

/**
 * A form whose items can be filled by name, e.g. from a row chosen in Features.fillSelectable.
 */
public interface XSelectable {

	public void setItemValue(String name, String value);
}
