/*
 * JUnit tests of NumberUtil's lenient conversions. Each call takes text or a number and an
 * optional fallback, returns the fallback for null, blank or unparsable input, and drops any
 * fraction when converting to int.
 */
package com.hg.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class NumberUtilTest {

	@Test
	public void intConversionTruncatesAndFallsBack() {
		assertEquals(-7, NumberUtil.toInt(" -7 ", 1));
		assertEquals(1, NumberUtil.toInt("1.9", 5));
		assertEquals(3, NumberUtil.toInt(Double.valueOf(3.7), 5));
		assertEquals(5, NumberUtil.toInt("", 5));
		assertEquals(5, NumberUtil.toInt(null, 5));
		// A trailing unit makes the whole text unparsable, so the leading 12 is not taken.
		assertEquals(5, NumberUtil.toInt("12px", 5));
		// Without a fallback argument, unparsable text gives 0.
		assertEquals(0, NumberUtil.toInt("abc"));
	}

	@Test
	public void doubleAndBooleanConversions() {
		assertEquals(2.5, NumberUtil.parseDouble("2.5"), 0);
		assertEquals(100, NumberUtil.parseDouble("x", 100), 0);
		assertEquals(0, NumberUtil.parseDouble(null), 0);
		assertTrue(NumberUtil.toBoolean("TRUE") && NumberUtil.toBoolean("1") && NumberUtil.toBoolean(Integer.valueOf(2)));
		// Only the forms accepted above count as true, so "no" and other words give false.
		assertFalse(NumberUtil.toBoolean("false") || NumberUtil.toBoolean("no") || NumberUtil.toBoolean("abc"));
		assertTrue(NumberUtil.toBoolean(null, true));
		// Blank text takes the fallback, just as null does.
		assertFalse(NumberUtil.toBoolean(" ", false));
	}
}
