/*
 * Checks that JsonUtil.parse accepts bare keys, string escapes and numbers, that toJson output in
 * both modes parses back to an equal map, and that an unclosed array fails.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonUtilTest {

	// doc/XdocCodec wraps a bare array as {body:{items:[...]}} and writes documents with toJson
	@Test
	public void bareKeysParseAndPrintedJsonReadsBack() throws Exception {
		Map m = JsonUtil.parse("{body:{items:[{\"Class\":\"text\",\"text\":\"a \\\"q\\\"\\n\\u4e2d\",\"n\":12}]}}");
		Map item = (Map) ((List) ((Map) m.get("body")).get("items")).get(0);
		assertEquals("a \"q\"\n中", item.get("text"));
		// Numbers come back as strings.
		assertEquals("12", item.get("n"));
		assertEquals(m, JsonUtil.parse(JsonUtil.toJson(m, true)));
		assertEquals(m, JsonUtil.parse(JsonUtil.toJson(m, false)));
	}

	@Test(expected = HgException.class)
	public void unterminatedObjectFails() throws Exception {
		// The array is closed with } instead of ], so parsing throws HgException.
		JsonUtil.parse("{\"a\":[1,2}");
	}
}
