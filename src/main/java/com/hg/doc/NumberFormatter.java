package com.hg.doc;

/**
 * List numbers in the number formats of Word (nfc): 0 decimal, 1 upper roman, 2 lower roman,
 * 3 upper letter, 4 lower letter; any other format is written as decimal.
 */
public class NumberFormatter {

	private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] ROMAN_DIGITS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

	public static String format(int num, int format) {
		if (num > 0) {
			if (format == 1)
				return toRoman(num);
			if (format == 2)
				return toRoman(num).toLowerCase();
			if (format == 3)
				return toLetters(num);
			if (format == 4)
				return toLetters(num).toLowerCase();
		}
		return String.valueOf(num);
	}

	private static String toRoman(int num) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ROMAN_VALUES.length; i++) {
			while (num >= ROMAN_VALUES[i]) {
				sb.append(ROMAN_DIGITS[i]);
				num -= ROMAN_VALUES[i];
			}
		}
		return sb.toString();
	}

	/**
	 * A, B ... Z, AA, BB ... as Word counts letters.
	 */
	private static String toLetters(int num) {
		char c = (char) ('A' + (num - 1) % 26);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i <= (num - 1) / 26; i++)
			sb.append(c);
		return sb.toString();
	}
}
