/*
 * Checks that ConnectionManager calls onExpire on an entry removed by hand and on one idle past
 * the timeout when expire runs, and returns neither afterwards.
 */
package com.hg.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionManagerTest {

	/**
	 * Records whether onExpire ran.
	 */
	static class Entry extends TimedEntry {
		boolean ended;
		Entry(Object v) { super(v); }
		public void onExpire() { ended = true; }
	}

	@Test
	public void idleEntriesExpireAndRemovedEntriesEnd() throws Exception {
		ConnectionManager mgr = new ConnectionManager();
		Entry a = new Entry("A"), b = new Entry("B");
		mgr.put("a", a);
		mgr.put("b", b);
		assertEquals("A", mgr.get("a"));
		mgr.remove("a");
		assertTrue(a.ended);
		assertNull(mgr.get("a"));

		// Moving lastAccess back by timeout plus one makes b idle for longer than the timeout.
		b.lastAccess -= ConnectionManager.timeout + 1;
		mgr.expire();
		assertTrue(b.ended);
		assertNull(mgr.get("b"));
	}
}
