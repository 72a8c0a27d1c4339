/*
 * Builds ExtElement instances from attribute maps and checks that a type name resolves to an
 * implementation that paints, or to an error text. It also drives the tick definition's fillRange
 * field through RangeColorDialog and checks that the edited ranges colour the painted tick.
 * create() is the shared factory.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.Test;

public class ExtElementTest {

	/**
	 * Width and height of 200 match the 200x200 images below, so painted pixels map one to one
	 * onto image coordinates.
	 */
	private static ExtElement create(String type, String value) {
		HashMap attrs = new HashMap();
		attrs.put("type", type);
		attrs.put("value", value);
		attrs.put("width", "200");
		attrs.put("height", "200");
		return new ExtElement(new Document2(), attrs);
	}

	@Test
	public void clockFromTheDefaultDefinitionsPaintsItsTime() {
		ExtElement clock = create("clock", "3:00:00");
		assertTrue(clock.getExtEle() instanceof EleClock);

		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		clock.paint(g);
		g.dispose();

		// at 3 o'clock the hour hand points right from the centre, nothing is left of it
		assertTrue(img.getRGB(125, 100) >>> 24 > 0);
		// ">>> 24" takes the alpha byte without sign. The centre is (100,100): 25 px to the right
		// lies on the hour hand at three o'clock, and 25 px to the left must stay fully
		// transparent.
		assertEquals(0, img.getRGB(75, 100) >>> 24);
	}

	@Test
	public void unknownTypeShowsAnErrorText() {
		// An unknown type still yields an element, a TextElement2.
		assertTrue(create("no.such.Ele", "").getExtEle() instanceof TextElement2);
	}


	/** the tick's FillRange button edits "end,colour" rows in RangeColorDialog; OK gives them to the field and they fill the tick */
	@Test
	public void fillRangeIsEditedInTheRangeTable() {
		NestedPropertyPanel panel = new NestedPropertyPanel(null);
		panel.build(ExtElement.findDefinition("tick").children);
		LookupAction field = (LookupAction) panel.getFieldPanel().getField("fillRange").component;
		String[] applied = new String[1];
		// The listener records the field's value at the moment the dialog's result is applied.
		field.listener = e -> applied[0] = field.getValue();
		// While runAction shows the dialog, this callback appends a row and fills two "end,colour"
		// rows in its table.
		Timer ok = DocBuilderTest.answering(RangeColorDialog.class, d -> {
			((RangeColorDialog) d).appendRow();
			JTable t = (JTable) DocBuilderTest.find(d, JTable.class);
			t.setValueAt("30", 0, 0);
			t.setValueAt("#ff0000", 0, 1);
			t.setValueAt("70", 1, 0);
			t.setValueAt("#00ff00", 1, 1);
			return true;
		});
		field.runAction();
		ok.stop();
		// Rows come back joined as "end,colour" pairs separated by ";".
		assertEquals("30,#ff0000;70,#00ff00", applied[0]);

		ExtElement tick = create("tick", "");
		tick.getAttributeMap().put("fillRange", applied[0]);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		tick.paint(img.createGraphics());
		// The pixel at x=30 takes the first range's colour and the one at x=90 the second's, both
		// fully opaque.
		assertEquals(0xffff0000, img.getRGB(30, 100));
		assertEquals(0xff00ff00, img.getRGB(90, 100));
	}
}
