/*
 * JUnit tests of StringUtil's text helpers. CSV quoting and URL encoding are checked as round
 * trips against their readers. Number and text matching, replacement, padding, pair parsing and
 * the Chinese date patterns are checked against fixed expected strings.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void csvRoundTripsQuotedCells() {
		String[] cells = { "plain", "a,b", "say \"hi\"", "two\nlines", "" };
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < cells.length; i++) {
			// Cells are joined with bare commas, so quoteCsv alone must protect the commas, quotes
			// and line breaks inside a cell.
			line.append(i > 0 ? "," : "").append(StringUtil.quoteCsv(cells[i]));
		}
		// CRLF ends each record, and the trailing line break adds no empty row, which gives
		// exactly two rows.
		List rows = StringUtil.parseCsv(line + "\r\nx,y\r\n");
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList(cells), rows.get(0));
		assertEquals(Arrays.asList(new String[] { "x", "y" }), rows.get(1));
		assertEquals("", StringUtil.quoteCsv(null));
	}

	@Test
	public void urlCodingRoundTripsAndToleratesBadEscapes() {
		String s = "a b&c=d/报表";
		// A space becomes +, reserved characters are percent-escaped, and the Chinese text is
		// escaped as its UTF-8 bytes.
		assertEquals("a+b%26c%3Dd%2F%E6%8A%A5%E8%A1%A8", StringUtil.encode(s));
		assertEquals(s, StringUtil.decode(StringUtil.encode(s)));
		// A % that is not followed by two hex digits is kept as written.
		assertEquals("100%", StringUtil.decode("100%"));
		assertEquals("", StringUtil.encode(null));
	}

	@Test
	public void numberAndTextMatching() {
		assertTrue(StringUtil.isNumber("-1.5") && StringUtil.isNumber(" 2e3 ") && StringUtil.isNumber(".5"));
		// NaN is refused even though Java's Double parsing accepts it.
		assertFalse(StringUtil.isNumber("NaN") || StringUtil.isNumber("1a") || StringUtil.isNumber("") || StringUtil.isNumber(null));
		assertTrue(StringUtil.equalsNumber(1, "1.0"));
		assertFalse(StringUtil.equalsNumber(1, "x"));
		// equalsText is case-sensitive.
		assertFalse(StringUtil.equalsText("A", "a"));
	}

	@Test
	public void replacementsAndPadding() {
		// Each search string is replaced by the string at the same index of the second array.
		assertEquals("$[page-1]/$[pages-1]", StringUtil.replace("$[page]/$[pages]",
				new String[] { "$[page]", "$[pages]" }, new String[] { "$[page-1]", "$[pages-1]" }));
		Map data = new HashMap();
		data.put("name", "Li");
		// A variable missing from the map is left as written.
		assertEquals("Hi Li, ${other}", StringUtil.replaceVariables("Hi ${name}, ${other}", data));
		assertEquals("007", StringUtil.pad("7", 3, "0"));
		// pad never cuts text that is already wider than the target width.
		assertEquals("1234", StringUtil.pad("1234", 3, "0"));
		assertEquals("12000", StringUtil.padRight("12", 5, "0"));
		// Pairs are trimmed and joined by newlines, and a pair without a separator takes its key
		// as its value.
		assertEquals("a=1\nb=b", StringUtil.parsePairs("a=1, b", ",", "="));
	}

	@Test
	public void chineseDateFormats() {
		// The year is spelled digit by digit with 〇 for zero, while month and day are spelled as
		// numbers, for example 十二 and 十七.
		assertEquals("二〇二六年十二月十七日", StringUtil.formatDate("2026-12-17", "cd"));
		// cld appends the weekday after the spelled date.
		assertEquals("二〇〇九年一月二十日星期二", StringUtil.formatDate("2009-01-20", "cld"));
		// Other patterns use the usual y, M and d letters.
		assertEquals("2009/01/20", StringUtil.formatDate("2009-01-20", "yyyy/MM/dd"));
	}
}
