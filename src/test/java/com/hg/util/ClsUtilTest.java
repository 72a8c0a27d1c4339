/*
 * Checks that ClsUtil finds libraries on the classpath by short name and throws HgException with
 * the message LibraryNotFound for a missing one. Also checks that it invokes a public method by
 * name.
 */
package com.hg.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClsUtilTest {

	@Test
	public void libraryChecksAnswerFromClasspath() throws Exception {
		assertTrue(ClsUtil.hasLib("poi"));
		assertTrue(ClsUtil.hasLib("filters"));
		assertFalse(ClsUtil.hasLib("nosuch"));
		try {
			ClsUtil.checkLib("nosuch");
			fail();
		} catch (HgException e) {
			assertEquals("LibraryNotFound", e.getMessage());
		}
	}

	@Test
	public void invokeCallsPublicMethodAndRethrowsItsError() throws Exception {
		assertEquals("bc", ClsUtil.invoke("abc", "substring", new Object[] { Integer.valueOf(1) }));
		try {
			// An exception thrown by the invoked method reaches the caller as itself, not wrapped.
			ClsUtil.invoke("abc", "substring", new Object[] { Integer.valueOf(9) });
			fail();
		} catch (StringIndexOutOfBoundsException e) {
		}
	}
}
