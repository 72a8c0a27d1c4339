/*
 * JUnit tests of RowSetUtil and XmlUtil.xquery. CSV, XML and JSON text must each parse to the same
 * two-field, two-row RowSet and survive a format-and-parse cycle. Rows copied between RowSets
 * match fields whose names differ only in case. Malformed text throws from parse but gives an
 * empty RowSet from toRowSet, and xquery is run over a temporary XML file.
 */
package com.hg.util;

import static org.junit.Assert.*;

import com.hg.data.Field;
import com.hg.data.RowSet;

import java.util.ArrayList;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class RowSetUtilTest {

	// parse as DataEditDialog.setDataFromText does, format as getDataText does, then parse again
	private static void assertRoundTrip(String text) throws Exception {
		RowSet rs = RowSetUtil.parse(text);
		assertEquals(2, rs.fieldSize());
		assertEquals("name", rs.fieldAt(0).name);
		assertEquals("qty", rs.fieldAt(1).name);
		assertEquals(2, rs.size());
		assertEquals("B, \"b\"", rs.getCellValue(1, 0));
		// The field is named qty but is found by QTY, so getString ignores case.
		assertEquals("20", rs.get(1).getString("QTY"));

		// The text that format writes is not checked directly; the test requires only that parse
		// reads it back into equal row maps.
		RowSet back = RowSetUtil.parse(RowSetUtil.format(rs));
		assertEquals(rs.fieldSize(), back.fieldSize());
		assertEquals(rs.size(), back.size());
		for (int i = 0; i < rs.size(); i++) {
			assertEquals(rs.get(i).toMap(), back.get(i).toMap());
		}
	}

	@Test
	public void eachTextFormatReadsAndWritesBack() throws Exception {
		// In the CSV, the quoted cell doubles its inner quotes, which gives B, "b" with a comma
		// kept inside the cell.
		assertRoundTrip("name,qty\nA,10\n\"B, \"\"b\"\"\",20\n");
		// In the XML, one row carries its cells as attributes and the other as child elements, and
		// both forms must read the same way.
		assertRoundTrip("<xdata><row name=\"A\" qty=\"10\"/><row><name>B, \"b\"</name><qty>20</qty></row></xdata>");
		// In the JSON, keys may be quoted or bare, and qty may be a number or a string.
		assertRoundTrip("[{\"name\":\"A\",\"qty\":10},{name:\"B, \\\"b\\\"\",qty:\"20\"}]");
	}

	// a query's upper-cased columns fill the fields of the same names in lower case
	@Test
	public void addedRowsKeepTheValuesOfFieldsNamedInAnotherCase() {
		ArrayList upper = new ArrayList();
		upper.add(new Field("NAME"));
		RowSet query = new RowSet(upper);
		query.add().set(0, "A");
		ArrayList lower = new ArrayList();
		lower.add(new Field("name"));
		RowSet rs = new RowSet(lower);
		rs.addAll(query);
		assertEquals("A", rs.getCellValue(0, 0));
	}

	@Test
	public void malformedTextThrowsFromParseAndGivesEmptyFromToRowSet() {
		try {
			RowSetUtil.parse("<xdata><row>");
			fail();
		} catch (HgException expected) {
		}
		// toRowSet swallows the parse failure and returns a RowSet with no fields.
		assertEquals(0, RowSetUtil.toRowSet("[{\"a\":").fieldSize());
	}

	// XQueryFunction: an aggregate gives text, xpath(...) a $XPATH RowSet, a plain path the nodes
	@Test
	public void xqueryOverAFile() throws Exception {
		File f = File.createTempFile("xquery", ".xml");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("<a><b n=\"x\">2</b><b n=\"y\">3.5</b></a>");
		w.close();
		String url = f.toURI().toString();
		// sum adds 2 and 3.5 and comes back as the text 5.5.
		assertEquals("5.5", XmlUtil.xquery(url, "sum(/a/b)"));
		RowSet paths = (RowSet) XmlUtil.xquery(url, "xpath(/a/b)");
		assertEquals("$XPATH", paths.fieldAt(0).name);
		// Row 1 of the $XPATH column is the indexed path of the second b element.
		assertEquals("/a/b[2]", paths.getCellValue(1, 0));
		// A plain attribute path gives one row per node, with its value in field n.
		RowSet nodes = (RowSet) XmlUtil.xquery(url, "/a/b/@n");
		assertEquals("y", nodes.get(1).getString("n"));
	}
}
