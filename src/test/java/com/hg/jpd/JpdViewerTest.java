package com.hg.jpd;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JTextField;

import org.junit.Test;

public class JpdViewerTest {

	@Test
	public void opensJpdShowsPagesAndFillsItemsFromXdat() throws Exception {
		File jpdFile = File.createTempFile("viewer", ".jpd");
		File xdat = File.createTempFile("viewer", ".xdat");
		jpdFile.deleteOnExit();
		xdat.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jpdFile);
		out.write(JpdTest.writeSample(true));
		out.close();

		JpdViewer viewer = new JpdViewer();
		viewer.open(jpdFile.getPath());
		assertEquals(2, viewer.jpd.getPageCount());
		// slide view (viewer type 1): only the first page is laid out, with its one item
		assertEquals(1, viewer.pagePanel.getComponentCount());
		// links: the one drawn at (10, 10, 50, 30) is found under the mouse; "#name" goes to the
		// anchor's page
		assertEquals("http://example.invalid/", viewer.pagePanel.linkAt(new java.awt.Point(10 + 30, 10 + 20)));
		assertEquals(null, viewer.pagePanel.linkAt(new java.awt.Point(10 + 80, 10 + 20)));
		viewer.openLink("#part2");
		assertEquals(1, viewer.currentPage);

		out = new FileOutputStream(xdat);
		out.write("<xdat id=\"x\"><name1>filled</name1><other>x</other></xdat>".getBytes("UTF-8"));
		out.close();
		viewer.goTo(0, 0);
		viewer.readXmlData(xdat.getPath());
		Item item = (Item) viewer.jpd.getPage(0).widgets.get(0);
		assertEquals("filled", item.getValue());
		assertEquals("filled", ((JTextField) viewer.pagePanel.getComponent(0)).getText());

		// EleJpd draws a page into a box through print(g, page, x, y, w, h)
		BufferedImage img = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		viewer.print(g, 0, 0, 0, 100, 50);
		g.dispose();
		assertEquals(Color.red.getRGB(), img.getRGB(15, 10));
	}

	/** zooming in on the second page keeps it in view instead of landing on an earlier one */
	@Test
	public void zoomingInStaysOnTheCurrentPage() throws Exception {
		JpdViewer viewer = new JpdViewer();
		Jpd jpd = Jpd.read(new java.io.ByteArrayInputStream(JpdTest.writeSample(false)));
		jpd.viewerType = 0;
		javax.swing.JFrame frame = new javax.swing.JFrame();
		int[] page = new int[1];
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			viewer.setJpd(jpd);
			frame.add(viewer);
			frame.setSize(300, 150);
			frame.setVisible(true);
			frame.validate();
			viewer.goTo(1, 0);
			viewer.setZoom(2);
			page[0] = viewer.currentPage;
			frame.dispose();
		});
		assertEquals(1, page[0]);
	}

	@Test
	public void printsEachPageFittedIntoThePaperAndStopsAfterTheLast() throws Exception {
		JpdViewer viewer = new JpdViewer();
		viewer.setJpd(Jpd.read(new java.io.ByteArrayInputStream(JpdTest.writeSample(true))));
		Printable printable = viewer.new JpdPrintable();
		PageFormat pf = new PageFormat();
		BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		assertEquals(Printable.PAGE_EXISTS, printable.print(g, pf, 0));
		assertEquals(Printable.NO_SUCH_PAGE, printable.print(g, pf, 2));
		g.dispose();
		// the 200x100 page is scaled by 468/200 into the imageable area at (72, 72)
		assertEquals(Color.red.getRGB(), img.getRGB(72 + 30 * 468 / 200, 72 + 20 * 468 / 200));
		// the text field item (60, 60, 40, 20) is painted over the page
		assertEquals(Color.white.getRGB(), img.getRGB(72 + 95 * 468 / 200, 72 + 75 * 468 / 200));
	}

	/** A report whose output parameters forbid printing and name two save formats: the report window's Print is off and Save offers only those; its Send posts to the document's action. */
	@Test(timeout = 30000)
	public void reportWindowFollowsOutputParameters() throws Exception {
		com.hg.doc.Document2 doc = com.hg.doc.AttributeUtil.parseDocument("<xdoc action=\"http://localhost/send\"><params><param name=\"_printable\" value=\"false\"/>"
				+ "<param name=\"_saveformats\" value=\"pdf,txt\"/></params><body><para><text>x</text></para></body></xdoc>");
		doc.updateParams();
		JpdViewer viewer = new com.hg.xdoc.XDocViewer();
		((com.hg.xdoc.XDocViewer) viewer).open(new com.hg.xdoc.XDoc(com.hg.doc.Iterators.run(null, doc, new java.util.HashMap(doc.paramMap))));
		while (viewer.jpd == null)
			Thread.sleep(50);
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		new Thread(viewer::save).start();
		javax.swing.JFileChooser chooser = null;
		while (chooser == null) {
			Thread.sleep(50);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JFileChooser)
					chooser = (javax.swing.JFileChooser) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
		}
		String formats = java.util.Arrays.toString(chooser.getChoosableFileFilters());
		javax.swing.SwingUtilities.invokeAndWait(chooser::cancelSelection);
		assertEquals("false true [.pdf, .txt] http://localhost/send", viewer.printButton.isEnabled() + " " + viewer.saveButton.isEnabled() + " " + formats + " " + viewer.jpd.action);
	}

	/** a document that does not print its back page: the viewer shows the back box, print leaves it out */
	@Test
	public void printLeavesOutTheBackPageWhenTheDocumentSaysSo() throws Exception {
		com.hg.doc.Document2 doc = new com.hg.doc.Document2();
		doc.properties.put("printBack", "false");
		com.hg.doc.Cell2 box = new com.hg.doc.Cell2(doc);
		box.setBounds(0, 0, 800, 1200);
		box.fillColor = Color.red;
		doc.backElement.children.add(box);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		com.hg.doc.DocumentWriter.writeDocument(doc, out, new java.util.HashMap());
		JpdViewer viewer = new JpdViewer();
		viewer.setJpd(Jpd.read(new java.io.ByteArrayInputStream(out.toByteArray())));
		PageFormat pf = new PageFormat();
		BufferedImage shown = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		BufferedImage printed = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = shown.createGraphics();
		viewer.jpd.getPage(0).replay(g);
		g.dispose();
		g = printed.createGraphics();
		viewer.new JpdPrintable().print(g, pf, 0);
		g.dispose();
		assertEquals(Color.red.getRGB(), shown.getRGB(50, 50));
		assertEquals(Color.black.getRGB(), printed.getRGB(200, 200));
	}

	/** a page's button does its action: act:reset puts the typed text back to the document's value */
	@Test
	public void buttonDoesItsFormAction() throws Exception {
		Jpd jpd = new Jpd(200, 100);
		JpdPageGraphics page = (JpdPageGraphics) jpd.addPage();
		java.util.HashMap attrs = new java.util.HashMap();
		attrs.put("value", "a");
		page.addWidget("text", new java.awt.Rectangle(0, 0, 50, 20), "t", attrs);
		attrs.put("option", "act:reset");
		page.addWidget("button", new java.awt.Rectangle(0, 30, 50, 20), "b", attrs);
		JpdViewer viewer = new JpdViewer();
		viewer.setJpd(jpd);
		((JTextField) viewer.pagePanel.getComponent(0)).setText("typed");
		((javax.swing.JButton) viewer.pagePanel.getComponent(1)).doClick();
		assertEquals("a", ((Item) page.widgets.get(0)).getValue());
	}

	/** a link stored as href, target and method lines is the link of its first line */
	@Test
	public void aLinkWithTargetAndMethodLinesIsItsFirstLine() throws Exception {
		Jpd jpd = new Jpd(200, 100);
		((JpdPageGraphics) jpd.addPage()).addLink("http://example.invalid/a\n_blank\npost", new java.awt.Rectangle(0, 0, 50, 20));
		JpdViewer viewer = new JpdViewer();
		viewer.setJpd(jpd);
		assertEquals("http://example.invalid/a", viewer.pagePanel.linkAt(new java.awt.Point(10 + 5, 10 + 5)));
	}

	/** a box's tooltip, written into a .jpd by DocumentWriter, shows when the mouse is over the box */
	@Test
	public void tipOfABoxShowsOnHover() throws Exception {
		com.hg.doc.Document2 doc = new com.hg.doc.Document2();
		com.hg.doc.Cell2 box = new com.hg.doc.Cell2(doc);
		box.setBounds(100, 100, 100, 50);
		box.tooltip = "box tip";
		doc.elements.add(box);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		com.hg.doc.DocumentWriter.writeDocument(doc, out, new java.util.HashMap());
		JpdViewer viewer = new JpdViewer();
		viewer.setJpd(Jpd.read(new java.io.ByteArrayInputStream(out.toByteArray())));
		java.awt.Point p = new java.awt.Point(10 + 96 + 150, 10 + 96 + 125);
		viewer.pagePanel.dispatchEvent(new java.awt.event.MouseEvent(viewer.pagePanel, java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false));
		assertEquals("box tip", viewer.pagePanel.getToolTipText());
	}
}
