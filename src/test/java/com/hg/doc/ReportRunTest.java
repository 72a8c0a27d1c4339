package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JFrame;

import org.junit.Test;

public class ReportRunTest {

	/** The report run of the designer: parameters, XPaths into the XML data, a for, a list, a page set and an if fill in; a dictionary maps its text. */
	@Test
	public void runFillsBoundValues() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><params><param name=\"city\" value=\"Paris\"/></params>"
				+ "<xdata><order><customer>Bob</customer><item price=\"2.5\"/><item price=\"4\"/></order></xdata>"
				+ "<body><para><text>${city}: ${/order/customer} ${count(/order/item)}</text></para>"
				+ "<for to=\"2\"><para><text>i${i}</text></para></for>"
				+ "<list sql=\"/order/item\"><para><text>p${price}</text></para></list>"
				+ "<pageset sql=\"/order/item\" pageRows=\"1\"><para><text>b${i}/${n}</text></para></pageset>"
				+ "<if condition=\"${count(/order/item)} &gt; 5\"><para><text>many</text></para></if>"
				+ "<dict item=\"Paris=France\"><para><text>${city}</text></para></dict></body></xdoc>");
		doc.updateParams();
		Document2 result = Iterators.run(null, doc, new HashMap(doc.paramMap));
		// the texts of the result in order, "many" left out with its if
		String texts = AttributeUtil.toXml(result).replaceAll("(?s).*?<text[^>]*>([^<]+)</text>", "[$1]").replaceAll("(?s)\\][^\\]]*$", "]");
		assertEquals("[Paris: Bob 2][i1][i2][p2.5][p4][b1/2][b2/2][France]", texts);
	}

	/** Insert > CompToc's contents list each heading of the report with its page, linked to the heading's anchor. */
	@Test
	public void contentsListTheHeadings() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><para heading=\"1\" breakPage=\"true\"><text>One</text></para><para heading=\"1\"><text>Two</text></para>"
				+ "<toc top=\"400\" width=\"600\" height=\"24\" href=\"#_H_${index}\"><para><text>${heading}\t$[$hp.${index}]</text></para></toc></body></xdoc>");
		Document2 result = Iterators.run(null, doc, new HashMap());
		PageRenderer pages = new PageRenderer(result);
		pages.renderPage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), 1);
		Cell2 toc = (Cell2) result.elements.get(0);
		assertEquals("One\t1\nTwo\t2\n #_H_2 _H_2", DocTextWriter.toText(toc, true).replace("\r", "") + " " + ((Cell2) toc.children.get(1)).href
				+ " " + ((com.hg.swing.BoundedItem) pages.anchors.get(0)).value);
	}

	/** The functions the designer's controls write evaluate in a report: decode (unquoted results stand for themselves), mod, date. */
	@Test
	public void designerFunctionsEvaluate() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><para><text>{%decode(mod(3,2),1,odd,even)%} {%decode(7,1,a,b)%} {%date()%}</text></para></body></xdoc>");
		String xml = AttributeUtil.toXml(Iterators.run(null, doc, new HashMap()));
		assertTrue(xml, xml.contains("odd b " + com.hg.util.DateUtil.nowDate()));
	}

	/** The query designer's query over XML data, from xs('/a/b'), reads the rows of the XML data at the path. */
	@Test
	public void xmlQueryReadsTheDataRows() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><xdata><order><item price=\"2.5\"/><item price=\"4\"/></order></xdata>"
				+ "<body><list sql=\"from xs('/order/item')\"><para><text>p${price}</text></para></list></body></xdoc>");
		String texts = AttributeUtil.toXml(Iterators.run(null, doc, new HashMap())).replaceAll("(?s).*?<text[^>]*>([^<]+)</text>", "[$1]").replaceAll("(?s)\\][^\\]]*$", "]");
		assertEquals("[p2.5][p4]", texts);
	}

	/** An element's Condition is evaluated for each row as an If block's is */
	@Test
	public void conditionKeepsTheRowsItHoldsFor() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><xdata><o><r p=\"2\"/><r p=\"4\"/></o></xdata>"
				+ "<body><list sql=\"/o/r\"><rect height=\"20\" condition=\"${p} &gt; 3\"/></list></body></xdoc>");
		String xml = AttributeUtil.toXml(Iterators.run(null, doc, new HashMap()));
		assertTrue(xml.indexOf("condition=\"4 &gt; 3\"") > 0);
		assertTrue(xml.indexOf("condition=\"2") < 0);
	}

	/** A page set's blocks lie in it one under the other, and it takes their height, so none is clipped. */
	@Test
	public void pageSetHoldsItsBlocks() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><xdata><o><r/><r/></o></xdata>"
				+ "<body><pageset left=\"86\" top=\"86\" height=\"60\" sql=\"/o/r\" pageRows=\"1\"/></body></xdoc>");
		Cell2 set = (Cell2) Iterators.run(null, doc, new HashMap()).elements.get(0);
		Cell2 second = (Cell2) set.children.get(1);
		assertEquals("0,60,120", second.x + "," + (second.y + second.offsetY) + "," + set.height);
	}

	/** The rows of a list inside a box lie from the list's place in the box down. */
	@Test
	public void listRowsKeepTheListsPlace() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><xdata><o><r/><r/></o></xdata>"
				+ "<body><rect width=\"200\" height=\"200\"><list left=\"10\" top=\"24\" height=\"20\" sql=\"/o/r\"/></rect></body></xdoc>");
		Cell2 box = (Cell2) Iterators.run(null, doc, new HashMap()).elements.get(0);
		Cell2 second = (Cell2) box.children.get(1);
		assertEquals("10,44", (second.x + second.offsetX) + "," + (second.y + second.offsetY));
	}

	/** The cases named in a switch's case editor (one left to the default "") come back into the switch, which renders the one its item names. */
	@Test
	public void switchRendersTheNamedCase() throws Exception {
		DocBuilder app = new DocBuilder();
		SwitchComponent sw = new SwitchComponent(app, app.getActiveDoc());
		sw.openEditor();
		JFrame editor = (JFrame) JFrame.getFrames()[JFrame.getFrames().length - 1];
		PageThumbnailList cases = ((DocumentPane) ((DocBuilder) editor.getContentPane().getComponent(0)).getCurrentPage()).pageList;
		cases.addNewPage();
		((Cell2) cases.pages.get(0)).name = "";
		((Cell2) cases.pages.get(1)).name = "b";
		cases.paint(new BufferedImage(200, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
		editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING));
		SwitchField field = (SwitchField) sw.syncElement();
		field.itemName = "b";
		Document2 doc = app.getActiveDoc();
		Paragraph2 para = new Paragraph2(doc);
		para.children.add(field);
		doc.paragraphs.add(para);
		String xml = AttributeUtil.toXml(Iterators.run(null, doc, new HashMap()));
		assertEquals("[, b] true", field.getCases() + " " + xml.contains(" name=\"b\""));
	}

	/** A table whose data names a data set of the document repeats its data row once per row of the set. */
	@Test
	public void tableBoundToDataSetRepeatsItsDataRow() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><rowsets><rowset name=\"cust\" conn=\"\" sql=\"/d/c\"/></rowsets>"
				+ "<xdata><d><c NAME=\"Alice\"/><c NAME=\"Bob\"/></d></xdata>"
				+ "<body><table data=\"cust\" header=\"1\" rows=\"20,30\" cols=\"96\"><cell row=\"0\"><para><text>Name</text></para></cell>"
				+ "<cell row=\"1\"><para><text>${NAME}</text></para></cell></table></body></xdoc>");
		Document2 result = Iterators.run(null, doc, new HashMap());
		TableElement table = (TableElement) result.elements.get(0);
		assertEquals("20,30,30", table.rowHeights);
		assertEquals("[Name][Alice][Bob]", AttributeUtil.toXml(table).replaceAll("(?s).*?<text[^>]*>([^<]+)</text>", "[$1]").replaceAll("(?s)\\][^\\]]*$", "]"));
		// data given by a data parameter, as the data tree's table gets it
		doc = AttributeUtil.parseDocument("<xdoc><params><param name=\"rows\" value=\"NAME&#10;Carol\"/></params>"
				+ "<body><table data=\"${rows}\" rows=\"30\" cols=\"96\"><cell><para><text>${NAME}</text></para></cell></table></body></xdoc>");
		doc.updateParams();
		table = (TableElement) Iterators.run(null, doc, new HashMap(doc.paramMap)).elements.get(0);
		assertTrue(AttributeUtil.toXml(table).contains(">Carol<"));
	}

	/** A data row of two grid rows keeps their heights in turn for each row of the data. */
	@Test
	public void tableRepeatsTheHeightsOfItsDataRowsPerDataRow() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><table data=\"NAME&#10;Alice&#10;Bob\" header=\"1\" rows=\"20,30,40\" cols=\"96\">"
				+ "<cell row=\"1\"><para><text>${NAME}</text></para></cell><cell row=\"2\"><para><text>x</text></para></cell></table></body></xdoc>");
		TableElement table = (TableElement) Iterators.run(null, doc, new HashMap()).elements.get(0);
		assertEquals("20,30,40,30,40", table.rowHeights);
	}

	/** A table's RowCount makes exactly that many data rows: extra ones cut, missing ones added empty */
	@Test
	public void tableRowCountCutsAndPadsTheRows() throws Exception {
		String table = "<xdoc><body><table data=\"NAME&#10;Alice&#10;Bob&#10;Carol\" rows=\"30\" cols=\"96\" rowCount=\"%d\">"
				+ "<cell><para><text>${NAME}</text></para></cell></table></body></xdoc>";
		String two = AttributeUtil.toXml(Iterators.run(null, AttributeUtil.parseDocument(table.replace("%d", "2")), new HashMap()));
		assertTrue(two.contains(">Bob<") && !two.contains(">Carol<"));
		TableElement five = (TableElement) Iterators.run(null, AttributeUtil.parseDocument(table.replace("%d", "5")), new HashMap()).elements.get(0);
		assertEquals("30,30,30,30,30", five.rowHeights);
	}

	/** A vertical query cell repeats its row once per query row, the cell beside it reads its current row, and the row under it moves down. */
	@Test
	public void tableQueryCellRepeatsItsRow() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><table rows=\"20,24,30\" cols=\"50,60\"><cell><para><text>P</text></para></cell>"
				+ "<cell name=\"q\" row=\"1\" data=\"P,A&#10;Apple,30&#10;Pear,14.5\" direction=\"v\"><para><text>{%q.P%}</text></para></cell>"
				+ "<cell row=\"1\" col=\"1\"><para><text>{%q.A%}</text></para></cell><cell row=\"2\"><para><text>end</text></para></cell></table></body></xdoc>");
		TableElement table = (TableElement) Iterators.run(null, doc, new HashMap()).elements.get(0);
		String cells = table.rowHeights;
		for (Object c : table.children)
			cells += " " + ((DataCell) c).row + "," + ((DataCell) c).col + AttributeUtil.toXml((DataCell) c).replaceAll("(?s).*<text[^>]*>([^<]*)</text>.*", "$1");
		assertEquals("20,24,24,30 0,0P 1,0Apple 2,0Pear 1,130 2,114.5 3,0end", cells);
	}

	/** The Data tab's import of what the data dialog gives for its XDOC tab (xdoc:format,path) and for a sheet file. */
	@Test
	public void importReadsDocumentsAndSheets() throws Exception {
		File xdoc = File.createTempFile("h62", ".xdoc");
		Files.write(xdoc.toPath(), "<xdoc><body><para><text>Hello</text></para></body></xdoc>".getBytes());
		File xls = File.createTempFile("h62", ".xls");
		org.apache.poi.hssf.usermodel.HSSFWorkbook wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
		org.apache.poi.hssf.usermodel.HSSFSheet sheet = wb.createSheet("s");
		sheet.createRow(0).createCell((short) 0).setCellValue(new org.apache.poi.hssf.usermodel.HSSFRichTextString("NAME"));
		sheet.createRow(1).createCell((short) 0).setCellValue(new org.apache.poi.hssf.usermodel.HSSFRichTextString("Alice"));
		try (java.io.OutputStream out = new java.io.FileOutputStream(xls)) {
			wb.write(out);
		}
		DocBuilder app = new DocBuilder();
		app.dataPanel.setUrl("xdoc:xdoc," + xdoc.getPath());
		app.dataPanel.importData();
		String text = app.getActiveDoc().lookup("//text", "");
		app.getActiveDoc().xdata = null;
		app.dataPanel.setUrl(xls.getPath());
		app.dataPanel.importData();
		assertEquals("Hello Alice", text + " " + app.getActiveDoc().lookup("/data/row[1]/NAME", ""));
	}

	/** The data dialog's XML, JSON and table tabs give the data itself in place of a URL. */
	@Test
	public void importTakesDataText() throws Exception {
		Document2 doc = new Document2();
		doc.xdataFile = "<a><b>1</b></a>";
		doc.load(null);
		assertEquals("1", doc.lookup("/a/b", ""));
		doc.xdataFile = "{\"b\": \"2\"}";
		doc.load(null);
		assertEquals("2", doc.lookup("/xdata/b", ""));
		doc.xdataFile = "b,c\n3,4\n5,6";
		doc.load(null);
		assertEquals("6", doc.lookup("/data/row[2]/c", ""));
	}

	/** The Data tab's import keeps every CSV row; a path names a .csv or .json file, read as its text is. */
	@Test
	public void importKeepsRowsAndReadsFiles() throws Exception {
		DocBuilder app = new DocBuilder();
		app.dataPanel.setUrl("b,c\n3,4\n5,6");
		app.dataPanel.importData();
		assertEquals("6", app.getActiveDoc().lookup("/data/row[2]/c", ""));
		File json = File.createTempFile("rows", ".json");
		Files.write(json.toPath(), "[{\"b\": \"7\"}, {\"b\": \"8\"}]".getBytes());
		Document2 doc = new Document2();
		doc.xdataFile = json.getPath();
		doc.load(null);
		assertEquals("8", doc.lookup("/data/row[2]/b", ""));
	}

	/** A group set bound by its attributes alone (no cells of its own) shows each group with its sum, then the total. */
	@Test
	public void groupSetShowsGroupsAndTotals() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><groupset name=\"g\" data=\"CITY,AMOUNT&#10;Berlin,30&#10;Paris,5&#10;Berlin,14.5\""
				+ " groupItems=\"CITY\" statItems=\"SUM(AMOUNT)\"/></body></xdoc>");
		Cell2 groups = (Cell2) Iterators.run(null, doc, new HashMap()).elements.get(0);
		assertEquals("[Berlin 44.5, Paris 5, 49.5]", groups.children.toString());
	}

	/** A crosstab puts its left groups (CITY) down the left and its top groups (PRODUCT) across the top. */
	@Test
	public void crossTabLeftGroupsGoDownTheLeft() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><cross name=\"c\" data=\"CITY,PRODUCT,AMOUNT&#10;Berlin,Apple,30&#10;Paris,Pear,5\""
				+ " leftGroupItems=\"CITY\" topGroupItems=\"PRODUCT\" statItems=\"sum(AMOUNT) AMOUNT\"/></body></xdoc>");
		Cell2 cross = (Cell2) Iterators.run(null, doc, new HashMap()).elements.get(0);
		HashMap cells = new HashMap();
		for (Object c : cross.children)
			cells.put(c.toString(), c);
		Cell2 berlin = (Cell2) cells.get("Berlin"), apple = (Cell2) cells.get("Apple");
		assertEquals("0 20 40 0", berlin.x + " " + berlin.y + " " + apple.x + " " + apple.y);
	}

	/** Names of elements in expressions, as the guides write them: T.F, $a.T.A (the page set's rows for its inner list), $s.T and s('T'). */
	@Test
	public void guideExpressionsNameElements() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><groupset name=\"g\" data=\"CITY,AMOUNT&#10;Berlin,30&#10;Paris,5\">"
				+ "<rect name=\"d\"><para><text>{%g.CITY%}</text></para></rect></groupset>"
				+ "<pageset name=\"p\" data=\"CITY&#10;Rome\"><list name=\"p_page\" sql=\"from $a.p.pageRowSet\"><para><text>{%p_page.CITY%}</text></para></list></pageset>"
				+ "<para><text>{%sum($s.g,AMOUNT)%} {%count(s('g'))%}</text></para></body></xdoc>");
		String xml = AttributeUtil.toXml(Iterators.run(null, doc, new HashMap()));
		assertEquals("[35 2][Berlin][Paris][Rome]", xml.replaceAll("(?s).*?<text[^>]*>([^<]+)</text>", "[$1]").replaceAll("(?s)\\][^\\]]*$", "]"));
	}
}
