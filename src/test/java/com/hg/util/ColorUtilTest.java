/*
 * Checks ColorUtil.parseColor on hex with alpha, colour names in mixed case, and rgb() with
 * spaces, falling back to the given default for bad or null input. Also checks that toHexString
 * output parses back to the same colour.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class ColorUtilTest {

	@Test
	public void parsesHexNamesAndRgb() {
		assertEquals(new Color(255, 0, 0, 128), ColorUtil.parseColor("#ff000080", null));
		assertEquals(new Color(0x7F, 0xFF, 0xD4), ColorUtil.parseColor("AquaMarine", null));
		assertEquals(new Color(0, 128, 255), ColorUtil.parseColor("rgb(0, 128 ,255)", null));
		// 300 comes back as 44, which is 300 & 0xFF, and the fourth value sets the alpha.
		assertEquals(new Color(44, 0, 0, 10), ColorUtil.parseColor("rgb(300,0,0,10)", null));
		assertEquals(Color.GRAY, ColorUtil.parseColor("#zz0000", Color.GRAY));
		// A negative channel gives the default instead of a wrapped value.
		assertEquals(Color.GRAY, ColorUtil.parseColor("rgb(-1,0,0)", Color.GRAY));
		assertEquals(Color.GRAY, ColorUtil.parseColor("nocolor", Color.GRAY));
		assertEquals(Color.GRAY, ColorUtil.parseColor(null, Color.GRAY));
	}

	@Test
	public void hexStringPadsChannelsAndRoundTrips() {
		Color c = new Color(1, 2, 171, 16);
		assertEquals("#0102ab10", ColorUtil.toHexString(c));
		assertEquals("#0102ab", ColorUtil.toHexString(c, false));
		// Full alpha is left out even when alpha is requested.
		assertEquals("#0102ab", ColorUtil.toHexString(new Color(1, 2, 171), true));
		assertEquals(c, ColorUtil.parseColor(ColorUtil.toHexString(c), null));
	}
}
