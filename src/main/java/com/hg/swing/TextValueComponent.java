/*
 * Text-based value access that FormField uses to read and write components.
 */
package com.hg.swing;

public interface TextValueComponent {

	public String getValueText();

	public void setValueText(String value);

}
