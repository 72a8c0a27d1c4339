package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TableSaveTest {

	/** save and reopen: table attributes under the Property tab's names, a cell turned into an input keeps its place */
	@Test
	public void tableWithInputCellSurvivesSaveAndReopen() throws Exception {
		Document2 doc = new Document2();
		TableElement table = new TableElement(doc);
		table.setGridBounds(2, 3, 96, 24);
		table.setAttribute("header", "2");
		table.setAttribute("hfRepeat", "header");
		InputElement input = new InputElement(doc);
		input.row = 1;
		input.col = 2;
		input.value = "abc";
		table.children.add(new DataCell(input));
		Paragraph2 p = new Paragraph2(doc);
		p.children.add(table);
		doc.paragraphs.add(p);

		Document2 back = AttributeUtil.parseDocument(AttributeUtil.toXml(doc));
		TableElement t = (TableElement) ((Paragraph2) back.paragraphs.get(0)).children.get(0);
		assertEquals(2, t.headerRows);
		assertEquals("header", t.options);
		DataCell cell = (DataCell) t.children.get(0);
		assertEquals(1, cell.row);
		assertEquals(2, cell.col);
		assertTrue(cell.resolveInner() instanceof InputElement);
		assertEquals("abc", ((InputElement) cell.resolveInner()).value);
	}
}
