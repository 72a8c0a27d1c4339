/*
 * Checks SequenceFormatter.format per style code: 3 and 4 give upper- and lower-case letters, 1
 * and 2 Roman numerals, 5 digits, and zero is rejected.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SequenceFormatterTest {

	@Test
	public void lettersCountWithoutZeroDigit() {
		assertEquals("Z", SequenceFormatter.format(26, 3));
		assertEquals("aa", SequenceFormatter.format(27, 4));
		// 53 = 2×26+1 reads as b,a; 702 = 26×26+26 as zz, since 26 maps to z rather than carrying.
		assertEquals("ba", SequenceFormatter.format(53, 4));
		assertEquals("zz", SequenceFormatter.format(702, 4));
		assertEquals("aaa", SequenceFormatter.format(703, 4));
	}

	@Test
	public void romanNumeralsUseSubtractivePairs() {
		assertEquals("MCMXCIV", SequenceFormatter.format(1994, 1));
		assertEquals("iv", SequenceFormatter.format(4, 2));
		assertEquals("12", SequenceFormatter.format(12, 5));
	}

	@Test(expected = IllegalArgumentException.class)
	public void zeroHasNoLetter() {
		SequenceFormatter.format(0, 4);
	}
}
