/*
 * JUnit test of StreamUtils' length-prefixed text. Two strings are written back to back and must
 * read back whole and in order, which shows that each read consumes only its own bytes.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class StreamUtilsTest {

	// sql/Server framing: the prefix counts chars while the body is UTF-8
	@Test
	public void lengthPrefixedTextReadsBackAndStopsAtItsEnd() throws Exception {
		// Every character after the ASCII tag needs more than one UTF-8 byte, and the surrogate
		// pair is two chars for one four-byte character.
		String text = "<r a=\"数据\">\uD83D\uDE00é</r>";
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		StreamUtils.writeLengthPrefixed(out, text);
		StreamUtils.writeLengthPrefixed(out, "next");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
		assertEquals(text, StreamUtils.readLengthPrefixed(in));
		assertEquals("next", StreamUtils.readLengthPrefixed(in));
	}
}
