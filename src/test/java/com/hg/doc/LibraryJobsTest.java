package com.hg.doc;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** shape library: a shape added to a library document is saved and listed again by a new panel */
	@Test
	public void shapeLibrarySavesAndReloads() throws Exception {
		String path = new File(tmp.getRoot(), "shapes.xdoc").getPath();
		ShapeLibraryPanel lib = new ShapeLibraryPanel(null, path);
		PatternShape shape = new PatternShape(new Document2());
		shape.path = "M 0 0 L 10 0 L 10 10 Z";
		lib.insertElement(0, shape);
		lib.saveDoc();
		ShapeLibraryPanel again = new ShapeLibraryPanel(null, path);
		again.itemList.setSelectedIndex(0);
		assertEquals(shape.path, again.getSelectedText());
	}

	/** save-as-image: an autosize body without margins gives an image of the cell's size */
	@Test
	public void autosizeImageTakesTheCellSize() throws Exception {
		Document2 doc = new Document2();
		doc.body.sizeMode = "autosize";
		doc.getPageSetup().setAllMargins(0);
		Cell2 cell = new Cell2(doc);
		cell.width = 120;
		cell.height = 50;
		doc.elements.add(cell);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipPageWriter.write(doc, out, "png");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(120, img.getWidth());
		assertEquals(50, img.getHeight());
	}

	/** conditional attribute: a decode expression set as a colour is saved as it was set */
	@Test
	public void colourExpressionIsKept() {
		Cell2 cell = new Cell2(new Document2());
		cell.setAttribute("fillColor", "{%decode(x,1,'#ff0000','#00ff00')%}");
		assertEquals("{%decode(x,1,'#ff0000','#00ff00')%}", cell.getAttributes().get("fillColor"));
	}
}
