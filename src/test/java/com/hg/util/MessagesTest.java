/*
 * JUnit tests of Messages: an id with no bundle text falls back to the part after its last dot,
 * bundle text is unescaped and filled with arguments, and a locale set for the thread steers both
 * the text and chooseByLocale.
 */
package com.hg.util;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MessagesTest {

	@After
	public void resetLocale() {
		// Clearing the thread locale after each test keeps a locale set by one test from reaching
		// the next test run on the same thread.
		Messages.setThreadLocale(null);
	}

	@Test
	public void missingKeyShowsLastPartOfId() {
		assertEquals("InvalidTempFile", Messages.getText("doc.InvalidTempFile"));
		// An id whose only dot comes first is kept whole.
		assertEquals(".x", Messages.getText(".x"));
		// The fallback is still formatted, so {0} takes "3".
		assertEquals("Pages 3", Messages.getText("doc.Pages {0}", "3"));
	}

	@Test
	public void bundleTextIsUnescapedAndFormatted() {
		// src/test/resources/com/hg/util/test is loaded next to HgConfig
		Messages.setThreadLocale("test");
		assertEquals("Hello A\n!", Messages.getText("t.Hello", "A"));
		assertEquals("Hidden", Messages.getText("t.Hidden"));
	}

	@Test
	public void chooseByLocaleFollowsThreadLocale() {
		assertEquals("中", Messages.chooseByLocale("中", "en"));
		Messages.setThreadLocale("en");
		assertEquals("en", Messages.chooseByLocale("中", "en"));
	}
}
