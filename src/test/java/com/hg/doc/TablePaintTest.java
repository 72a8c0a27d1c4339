/*
 * Renders loaded documents through PageRenderer and checks where a table cell and an image land,
 * offset by the printable bounds, then lays out tables to check how row heights and an autosize
 * table's size are derived.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.hg.util.StringUtil;

public class TablePaintTest {

	/** a table's cells sit on its grid and an image element draws its picture on the page */
	@Test
	public void tableCellsAndImageLandOnThePage() throws Exception {
		// i % 4 and i / 4 cover all 12 pixels of the 4×3 picture, so any sampled point of the
		// scaled image is red.
		BufferedImage red = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 12; i++)
			red.setRGB(i % 4, i / 4, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		String xml = "<xdoc><body><para><text>Alpha</text></para><table left='0' top='80' width='192' height='48' "
				+ "rows='24,24' cols='96,96'><cell row='1' col='1'><para><text>B2</text></para></cell></table>"
				+ "<img left='0' top='140' width='40' height='30' src='BASE64:" + StringUtil.encodeBase64(png.toByteArray())
				+ "'/></body></xdoc>";
		Document2 doc = DocumentIO.loadDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")), "xdoc");
		PageRenderer r = new PageRenderer(doc);
		BufferedImage img = new BufferedImage(r.getPageDimension(0).width, r.getPageDimension(0).height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The white fill is needed because hasInk counts any non-white pixel as ink.
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		r.renderPage(g, 0);
		g.dispose();
		Rectangle p = doc.getPageSetup().getPrintableBounds();
		// Cell row 1, col 1 spans x 96..192 and y 80+24 = 104..128; the empty slot at row 0, col 0
		// must stay white.
		assertTrue(hasInk(img, p.x + 96, p.y + 104, 96, 24));
		assertTrue(!hasInk(img, p.x, p.y + 80, 96, 24));
		// The image spans x 0..40 and y 140..170, so (20,155) lies inside it once 4×3 is scaled to
		// 40×30.
		assertEquals(0xff0000, img.getRGB(p.x + 20, p.y + 155) & 0xffffff);
	}

	/** An autoheight table's row grows to its text; a grid-less autosize table takes its grid from its cells */
	@Test
	public void autoheightRowsGrowToTheirCells() throws Exception {
		String text = "";
		for (int i = 0; i < 12; i++)
			text += " word" + i + " alpha beta";
		PageRenderer r = new PageRenderer(BuildInfo.parseXdoc("<xdoc><body><table width='300' height='48' cols='300' rows='24,24' "
				+ "sizeType='autoheight'><rect row='0' col='0'><para><text fontSize='14'>" + text + "</text></para></rect>"
				+ "<rect row='1' col='0'><para><text fontSize='14'>Second row</text></para></rect></table></body></xdoc>"));
		TableElement t = (TableElement) r.doc.elements.get(0);
		Cell2 second = (Cell2) t.children.get(1);
		// The long text at size 14 wraps over several lines in 300 wide, so row 0 outgrows 24 and
		// pushes row 1 past 72.
		assertTrue(second.y > 24 * 3);
		assertEquals(t.height, second.y + second.height);

		TableElement grid = new TableElement(new Document2());
		grid.sizeMode = "autosize";
		DataCell cell = new DataCell(grid.context);
		cell.sizeMode = "autosize";
		Cell2.setText(cell, "A1");
		grid.children.add(cell);
		// No rows or cols are given, so layout takes the grid from the autosize cell and the
		// table's width equals the cell's.
		grid.layout();
		assertTrue(grid.height > 0 && grid.width == cell.width);
	}

	private static boolean hasInk(BufferedImage img, int x0, int y0, int w, int h) {
		for (int y = y0; y < y0 + h; y++)
			for (int x = x0; x < x0 + w; x++)
				if ((img.getRGB(x, y) & 0xffffff) != 0xffffff)
					return true;
		return false;
	}
}
