package com.hg.swing;

import java.awt.Color;

import javax.swing.JColorChooser;

import com.hg.util.ColorUtil;

/**
 * Form editor of a colour as hex text ("#rrggbb"), picked with a colour chooser; empty is no colour.
 */
public class ColorField extends ActionPanel {

	public ColorField(Color color) {
		this(color, "color");
	}

	public ColorField(Color color, String icon) {
		setButtonIcon(Resource.getIcon(icon));
		setValue(ColorUtil.toHexString(color));
	}

	protected void runAction() {
		Color color = JColorChooser.showDialog(this, null, ColorUtil.parseColor(getValue(), Color.BLACK));
		if (color != null) {
			setValue(ColorUtil.toHexString(color));
			fireValueChanged();
			onColorChanged(color);
		}
	}

	/**
	 * Invoked after a colour was picked.
	 */
	public void onColorChanged(Color color) {
	}
}
