/*
 * Checks MapUtil.parseQuery, which URL-decodes query strings, and the lenient typed getters, which
 * use the given default when the key is missing.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MapUtilTest {

	@Test
	public void parseQueryDecodesWebStartParameters() {
		// the query string XDocWebStart receives
		Map p = MapUtil.parseQuery("_xdoc=http%3A%2F%2Flocalhost%2Fa.xdoc&_title=Q1+%E6%8A%A5%E8%A1%A8&flag&=x&_p=1&_p=2&bad=%zz");
		assertEquals("http://localhost/a.xdoc", p.get("_xdoc"));
		assertEquals("Q1 报表", p.get("_title"));
		// A repeated key keeps its last value.
		assertEquals("2", p.get("_p"));
		// A malformed escape is kept as written.
		assertEquals("%zz", p.get("bad"));
		// Exactly four keys remain: flag, which has no =, and the pair with an empty name are
		// dropped.
		assertEquals(4, p.size());
		// An encoded = and & decode into the value without splitting the pair.
		assertEquals("a=1&b=2", MapUtil.parseQuery("q=a%3D1%26b%3D2").get("q"));
	}

	@Test
	public void typedGettersConvertLeniently() {
		Map m = new HashMap();
		m.put("w", "12");
		m.put("h", " 1.5 ");
		m.put("x", "abc");
		m.put("on", "Yes");
		m.put("off", "0");
		assertEquals(12, MapUtil.getInt(m, "w", 5));
		// The padded 1.5 gives 1 with the fraction dropped, while abc gives 0, not the default.
		assertEquals(1, MapUtil.getInt(m, "h", 5));
		assertEquals(0, MapUtil.getInt(m, "x", 5));
		assertEquals(5, MapUtil.getInt(m, "missing", 5));
		assertEquals(1.5, MapUtil.getDouble(m, "h", 0), 0);
		assertEquals(2.5, MapUtil.getDouble(m, "missing", 2.5), 0);
		// Yes reads as true and 0 as false.
		assertTrue(MapUtil.getBoolean(m, "on", false));
		assertFalse(MapUtil.getBoolean(m, "off", true));
		assertTrue(MapUtil.getBoolean(m, "missing", true));
		assertEquals("", MapUtil.getStringOrEmpty(m, "missing"));
	}
}
