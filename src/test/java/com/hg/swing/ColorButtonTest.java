/*
 * Drives a ColorButton through its popup palette. Clicking a named palette button sets the colour
 * and the hex value, and calls changeListener with the button as the event source.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class ColorButtonTest {

	/**
	 * Depth-first search of the component tree; returns the first component whose name matches,
	 * cast to JButton, or null when none does.
	 */
	private static JButton find(Container c, String name) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (name.equals(child.getName())) {
				return (JButton) child;
			}
			if (child instanceof Container) {
				JButton b = find((Container) child, name);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void paletteClickSetsHexValueAndNotifies() {
		final ColorButton button = new ColorButton("backColor", "Back", "cparab", null);
		// A new button with no colour reports an empty value.
		assertEquals("", button.getValue());
		// A one-element array lets the anonymous listener record the event source from inside.
		final Object[] source = new Object[1];
		button.changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				source[0] = e.getSource();
			}
		};
		find(button.getPopupMenu(), "#ff0000").doClick();
		assertSame(button, source[0]);
		assertEquals(Color.RED, button.getColor());
		assertEquals("#ff0000", button.getValue());
		// Setting an empty value clears the colour to null.
		button.setValue("");
		assertNull(button.getColor());
	}
}
