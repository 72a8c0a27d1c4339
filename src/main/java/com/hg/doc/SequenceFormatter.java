/*
 * Formats a sequence number as upper or lower case roman numerals, upper or lower case letters, or
 * plain digits. Style codes 0 and 5, and any unknown code, give digits, while the letter and roman
 * forms reject zero and negative numbers.
 */
package com.hg.doc;

class SequenceFormatter {

	private static final String[] LETTERS = {
		"a","b","c","d","e","f","g","h",
		"i","j","k","l","m","n","o","p",
		"q","r","s","t","u","v","w","x",
		"y","z"
	};
	private static final String[] ROMAN_SYMBOLS = {
		"m","cm","d","cd","c",
		"xc","l","xl","x",
		"ix","v","iv","i"
	};
	private static final int[] ROMAN_VALUES = {
		1000,900,500,400,100,
		90,50,40,10,
		9,5,4,1
	};
	
	private static final int STYLE_NONE = 0;
	private static final int STYLE_LOWER_ALPHA = 4;
	private static final int STYLE_LOWER_ROMAN = 2;
	private static final int STYLE_ARABIC = 5;
	private static final int STYLE_UPPER_ALPHA = 3;
	private static final int STYLE_UPPER_ROMAN = 1;

	public static String format(int num, int style) {
		switch (style) {
		case STYLE_UPPER_ROMAN:
			return toRoman(num).toUpperCase();
		case STYLE_LOWER_ROMAN:
			return toRoman(num);
		case STYLE_UPPER_ALPHA:
			return toAlpha(num).toUpperCase();
		case STYLE_LOWER_ALPHA:
			return toAlpha(num);
		}
		return String.valueOf(num);
	}

	/**
	 * Letters count like spreadsheet columns: 1 to 26 are a to z, 27 is aa, 53 is ba, 702 is zz
	 * and 703 is aaa.
	 */
	private static String toAlpha(int intNum) {
		if (intNum <= 0) {
			throw new IllegalArgumentException("Unsupported number: "+intNum);
		}
		if (intNum < 27) {
			return LETTERS[intNum-1];
		}

		int base = 26;
		long num = intNum;
		StringBuffer alpha = new StringBuffer();
		int sum = 0;
		int i=0, steps=0;
		// After k passes, sum is 26+26²+…+26^k, the largest number k letters can show; the loop
		// ends with steps one less than the number of letters needed.
		do {
			if (num <= sum) {
				// number can be represented with <steps> chars
				steps--;
				break;
			}
			steps++;
			sum = sum*base + base;
		}
		while (sum <= Integer.MAX_VALUE);
		if (sum > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Unsupported number: "+num);
		}

		// Each pass picks one leading letter by subtracting 26^steps while num exceeds the largest
		// value that steps letters can hold; the number of subtractions is that letter's position,
		// e.g. 53 takes two subtractions of 26 and gives b.
		while (steps > 0) {
			int exp = steps;
			long low = 0;
			long diff = 1;
			for (i=0; i<exp; i++) {
				diff *= base;
				low = low*base + base;
			}
			for (i=0; num > low; i++) {
				num -= diff;
			}
			alpha.append(LETTERS[i-1]);
			steps--;
		}
		// What remains, from 1 to 26, is the last letter.
		alpha.append(LETTERS[(int)num-1]);
		return alpha.toString();
	}
	
	/**
	 * Subtracts values greedily from largest to smallest, subtractive pairs included; for example,
	 * 1994 gives m, cm, xc and iv, which join to mcmxciv.
	 */
	private static String toRoman(int num) {
		if (num <= 0) {
			throw new IllegalArgumentException("Unsupported number: "+num);
		}
		StringBuffer roman = new StringBuffer();
		for (int iSym=0; iSym<ROMAN_SYMBOLS.length; iSym++) {
			String sym = ROMAN_SYMBOLS[iSym];
			int val = ROMAN_VALUES[iSym];
			while (num >= val) {
				num -= val;
				roman.append(sym);
			}
		}
		return roman.toString();
	}
}
