/*
 * Tests CSV through the document model. A 2 by 2 table parsed from xdoc markup is exported with
 * ZipPageWriter, and CsvReader reads CSV text into a table. The cell helper wraps a text in a
 * one-paragraph cell at the given row and column.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;

public class CsvTableWriterTest {

	private static String cell(int row, int col, String text) {
		return "<cell row='" + row + "' col='" + col + "'><para><text>" + text + "</text></para></cell>";
	}

	@Test
	public void tableExportsAsCsvRows() throws Exception {
		String xml = "<xdoc><body><para><table rows='24,24' cols='96,96'>" + cell(0, 0, "a") + cell(0, 1, "b")
				+ cell(1, 0, "c") + cell(1, 1, "d,e") + "</table></para></body></xdoc>";
		Document2 doc = ZipPageWriter.loadDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")), "xdoc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipPageWriter.write(doc, out, "csv");
		// the grid keeps one empty column and row past the table's last edge
		String[] rows = out.toString("UTF-8").split("\r?\n");
		assertEquals("a,b,", rows[0]);
		// "d,e" holds the separator, so the writer quotes it.
		assertEquals("c,\"d,e\",", rows[1]);
	}

	@Test
	public void csvEndingInAnEmptyCellKeepsIt() throws Exception {
		Document2 doc = new CsvReader().parse(new StringReader("a,b\nc,"));
		TableElement table = (TableElement) ((Paragraph2) doc.paragraphs.get(0)).children.get(0);
		// Two rows of two cells make 4, so the empty cell after the final comma counts.
		assertEquals(4, table.children.size());
	}
}
