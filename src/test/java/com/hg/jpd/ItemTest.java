/*
 * Tests Item, a form input built from a name, bounds, a type and an attribute map, mostly through
 * the Swing component that getComp returns. The tests cover check and select editors, disabled
 * boxes, slider orientation, painting a component that is not on screen with paintComp, the rules
 * check applies, and a sign area whose value is a PNG.
 */
package com.hg.jpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.junit.Test;

public class ItemTest {

	/**
	 * An option is a list of lines of the form "value,label", and value is a comma list of the
	 * chosen values.
	 */
	private static HashMap attrs(String option, String value) {
		HashMap m = new HashMap();
		m.put("option", option);
		m.put("value", value);
		return m;
	}

	@Test
	public void optionEditorsShowAndReturnValuesNotLabels() {
		// With value "a,c", Apple and Cherry start ticked. Ticking Banana gives "a,b,c", in option
		// order.
		Item check = new Item("f", new Rectangle(0, 0, 300, 20), "check", attrs("a,Apple\nb,Banana\nc,Cherry", "a,c"));
		JComponent panel = check.getComp();
		assertEquals("Apple", ((AbstractButton) panel.getComponent(0)).getText());
		assertTrue(!((AbstractButton) panel.getComponent(1)).isSelected());
		((AbstractButton) panel.getComponent(1)).setSelected(true);
		assertEquals("a,b,c", check.getValue());

		Item select = new Item("s", new Rectangle(0, 0, 100, 20), "select", attrs("a,Apple\nb,Banana", "b"));
		// The combo shows the label Banana, while getValue returns its value b.
		assertEquals("Banana", ((JComboBox) select.getComp()).getSelectedItem().toString());
		assertEquals("b", select.getValue());
	}

	/** a disabled check item lets none of its boxes be ticked */
	@Test
	public void disabledCheckItemDisablesItsBoxes() {
		HashMap m = attrs("a\nb", "a");
		m.put("enable", "false");
		JComponent panel = new Item("f", new Rectangle(0, 0, 200, 20), "check", m).getComp();
		assertTrue(!panel.getComponent(0).isEnabled() && !panel.getComponent(1).isEnabled());
	}

	/** a slider in a box taller than wide stands upright in the viewer, as the page draws it */
	@Test
	public void tallSliderIsVertical() {
		// The box is 30 wide and 150 tall, and that shape alone makes the slider vertical.
		Item slider = new Item("v", new Rectangle(0, 0, 30, 150), "slider", attrs("", "7"));
		assertEquals(javax.swing.JSlider.VERTICAL, ((javax.swing.JSlider) slider.getComp()).getOrientation());
	}

	@Test
	public void paintCompLaysOutAndPaintsAComponentThatIsNotOnScreen() {
		Item radio = new Item("r", new Rectangle(0, 0, 200, 20), "radio", attrs("a\nb", "b"));
		JComponent comp = radio.getComp();
		BufferedImage img = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 20);
		// The component was never added to a shown container, so paintComp must lay it out itself
		// before painting.
		Item.paintComp(g, comp);
		g.dispose();
		int drawn = 0;
		// Counts the pixels that are not white in the right half, x from 100 to 199, where the
		// second radio button lies.
		for (int x = 100; x < 200; x++) {
			for (int y = 0; y < 20; y++) {
				drawn += img.getRGB(x, y) != Color.white.getRGB() ? 1 : 0;
			}
		}
		// the second radio button lies in the right half
		assertTrue(drawn > 20);
		assertEquals(new Rectangle(0, 0, 200, 20), comp.getBounds());
	}

	/** submit's checks: required, length, data type, value range and pattern (with its tip) */
	@Test
	public void checkFindsTheFirstRuleTheValueBreaks() {
		// The item keeps this map, and later puts into it change the rules without a new Item
		// being built.
		HashMap m = attrs("", "");
		m.put("notNull", "true");
		Item item = new Item("age", new Rectangle(0, 0, 50, 20), "text", m);
		// An empty value breaks notNull.
		assertTrue(item.check() != null);
		m.put("dataType", "int");
		m.put("maxValue", "120");
		item.setValue("12a");
		// "12a" is not an int, and the message names the field "age".
		assertTrue(item.check().indexOf("age") >= 0);
		item.setValue("130");
		// 130 is above maxValue 120.
		assertTrue(item.check() != null);
		item.setValue("99");
		assertEquals(null, item.check());
		// "99" is still an int within range, but its 9s fail [0-5]*, so the answer is the regTip
		// text.
		m.put("regExp", "[0-5]*");
		m.put("regTip", "digits 0-5");
		assertEquals("digits 0-5", item.check());
	}

	/** a sign input is a drawing area: a stroke becomes the value (a PNG), Clear empties it */
	@Test
	public void signAreaKeepsTheDrawingAsItsValue() {
		Item sign = new Item("s", new Rectangle(0, 0, 200, 100), "sign", attrs("", ""));
		JComponent area = sign.getComp();
		// A press at (10, 10) and a drag to (90, 50) draw one stroke.
		area.dispatchEvent(new java.awt.event.MouseEvent(area, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
		area.dispatchEvent(new java.awt.event.MouseEvent(area, java.awt.event.MouseEvent.MOUSE_DRAGGED, 0, 0, 90, 50, 1, false));
		assertTrue(sign.getValue().startsWith("data:image/png;base64,"));
		((AbstractButton) area.getComponent(0)).doClick();
		assertEquals("", sign.getValue());
	}
}
