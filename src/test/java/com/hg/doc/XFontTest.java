/*
 * Checks XFont's font sizes from Chinese size names, plain pixel numbers and unreadable text, and
 * its mapping between Windows font names and inner names, where an empty name falls back to the
 * default font's name.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XFontTest {

	@Test
	public void sizesByChineseNameOrPixels() {
		assertEquals(16, XFont.parseFontSize("小四"));
		assertEquals(56, XFont.parseFontSize("初号"));
		assertEquals(20, XFont.parseFontSize("20"));
		// empty and unreadable sizes are the default, so callers' differences to it are 0
		assertEquals(XFont.defaultFontSize, XFont.parseFontSize(""));
		assertEquals(XFont.defaultFontSize, XFont.parseFontSize("big"));
	}

	@Test
	public void windowsNamesMapToInnerNamesAndBack() {
		assertEquals("宋体", XFont.toInnerName("SimSun"));
		// Two Windows names map to 黑体, but it maps back only to SimHei, so the mapping is not a
		// round trip.
		assertEquals("黑体", XFont.toInnerName("Microsoft YaHei"));
		assertEquals("Verdana", XFont.toInnerName("Verdana"));
		assertEquals("SimHei", XFont.toWinName("黑体"));
		assertEquals(XFont.toWinName(XFont.defaultFontName), XFont.toWinName(""));
	}
}
