/*
 * Renders bar and pie charts through PaintDefaults.render into an image and checks the hot spots
 * from getShapes. Called with a target name, getShapes gives link items filled from the link
 * pattern; called without one, it gives tooltip items from the tip pattern. The bar test also
 * checks that shapes sit where the translated graphics drew the bars, and that a second render
 * reuses the cached chart. The pie test checks that an empty link pattern yields no links.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.junit.Test;

public class PaintDefaultsTest {

	/**
	 * Three rows, A, B and C, with quantities 10, 20 and 30 held as strings.
	 */
	private static RowSet data() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("name"));
		fields.add(new Field("qty"));
		RowSet rs = new RowSet(fields);
		String[][] rows = { { "A", "10" }, { "B", "20" }, { "C", "30" } };
		for (int i = 0; i < rows.length; i++) {
			Row r = rs.add();
			r.set(0, rows[i][0]);
			r.set(1, rows[i][1]);
		}
		return rs;
	}

	@Test
	public void barChartHasOneHotSpotPerBarInPageSpace() {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// The translation shifts the drawing, so the pixel check below only holds if the hot spots
		// include the 20,10 offset.
		g.translate(20, 10);
		PaintDefaults chart = new PaintDefaults();
		// {0} is filled with the category and {1} with its value, so B's link is show?c=B and C's
		// tip is C: 30.
		ChartRenderingInfo info = chart.render(g, data(), "show?c={0}", "{0}: {1}", "Sales", "", "bar", "", "",
				"auto", "Dialog", 10, Color.BLACK, null, 360, 280);
		List links = chart.getShapes(g, info, "chart1");
		List tips = chart.getShapes(g, info);

		assertEquals(3, links.size());
		assertEquals(3, tips.size());
		assertEquals("show?c=B", ((BoundedItem) links.get(1)).value);
		assertEquals("C: 30", ((BoundedItem) tips.get(2)).value);
		// the bar of A is drawn where its hot spot is, in its palette colour; C is three times as tall
		Rectangle a = ((BoundedItem) links.get(0)).shape.getBounds();
		Rectangle c = ((BoundedItem) links.get(2)).shape.getBounds();
		// A's bar is filled with the first default paint at the centre of its hot spot.
		assertEquals(((Color) PaintDefaults.DEFAULT_PAINTS[0]).getRGB(), img.getRGB((int) a.getCenterX(), (int) a.getCenterY()));
		// C's 30 against A's 10 gives a height ratio of 3.
		assertEquals(3.0, c.getHeight() / a.getHeight(), 0.1);

		// The second render passes empty link and tip patterns, yet the cached chart object stays
		// the same.
		JFreeChart built = chart.cache;
		chart.render(g, data(), "", "", "Sales", "", "bar", "", "", "auto", "Dialog", 10, Color.BLACK, null, 360, 280);
		assertSame(built, chart.cache);
		g.dispose();
	}

	@Test
	public void pieChartHasOneHotSpotPerSlice() {
		BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		PaintDefaults chart = new PaintDefaults();
		// Two colours are given for three slices.
		ChartRenderingInfo info = chart.render(g, data(), "", "{0}={1}", "", "", "pie", "", "", "auto", "Dialog", 10,
				Color.BLACK, new Color[] { Color.RED, Color.GREEN }, 300, 300);

		// The link pattern is empty, so no link shapes result, while the tips still come one per
		// slice, from A=10 to C=30.
		assertEquals(0, chart.getShapes(g, info, "chart1").size());
		List tips = chart.getShapes(g, info);
		assertEquals(3, tips.size());
		assertEquals("A=10", ((BoundedItem) tips.get(0)).value);
		assertEquals("C=30", ((BoundedItem) tips.get(2)).value);
		g.dispose();
	}

}
