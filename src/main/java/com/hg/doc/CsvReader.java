package com.hg.doc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Evaluates .csv documents
 *
 */
public class CsvReader {

	private int maxRow = 0;
	private int maxColumn = 0;

	public Document2 parse(Reader reader) throws IOException {
		Document2 doc = new Document2();
		TableElement table = new TableElement(doc);
		doc.properties.put("view", "table");
		Paragraph2 para = new Paragraph2(doc);
		para.children.add(table);
		doc.paragraphs.add(para);
		
		BufferedReader r = new BufferedReader(reader);
		int s = 0;
		char[] ca = new char[4096];
		int i, row = 0, col = 0;
		StringBuffer value = new StringBuffer();
		boolean quoted = false;
		
		// s: 0 = outside quotes, 1 = inside quotes, 2 = quote seen inside quotes
		while ((i = r.read(ca)) >= 0) {
			for (int j = 0; j < i; j++) {
				if (s == 0) {
					if (ca[j] == '\"') {
						s = 1;
						quoted = true;
					} else if (ca[j] == ',') {
						addCell(table, value.toString(), quoted, row, col);
						value.setLength(0);
						quoted = false;
						col++;
					} else if (ca[j] == '\n') {
						addCell(table, value.toString(), quoted, row, col);
						value.setLength(0);
						quoted = false;
						row++;
						col = 0;
					} else if (ca[j] != '\r') {
						value.append(ca[j]);
					}
				} else if (s == 1) {
					if (ca[j] == '\"') {
						s = 2;
					} else {
						if (ca[j] != '\r') {
							value.append(ca[j]);
						}
					}
				} else if (s == 2) {
					// Two quotes in a row inside a quoted value give one literal quote.
					if (ca[j] == '\"') {
						value.append(ca[j]);
						s = 1;
					} else {
						s = 0;
						// Step back so the character after a closing quote is read again outside
						// quotes, where a comma or newline ends the cell.
						j--;
					}
				}
			}
		}
		
		// Text left after the last newline forms a final cell; an empty unquoted remainder at the
		// start of a row adds none, so a trailing newline makes no empty row.
		if (value.length() > 0 || col > 0 || quoted) {
			addCell(table, value.toString(), quoted, row, col);
		}
		
		table.width = (maxColumn + 1) * 96;
		table.height = (maxRow + 1) * 24;
		
		return doc;
	}
	
	private void addCell(TableElement table, String value, boolean quoted, int row, int col) {
		if (quoted) { // trim whitespace
			value = value.trim();
		}
		DataCell cell = new DataCell(table.context);
		cell.row = row;
		cell.col = col;
		if (row > maxRow) maxRow = row;
		if (col > maxColumn) maxColumn = col;
		table.children.add(cell);
		Cell2.setText(cell, value);
	}

}
