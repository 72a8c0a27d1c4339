package com.hg.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class XmlResponseTest {

	// sql/Server writes a response with toXml2; the client reads it back with the String constructor
	@Test
	public void responseReadsBackStatusAndValues() throws Exception {
		XmlResponse resp = new XmlResponse();
		resp.success = true;
		resp.putString("connid", "c1");
		XmlResponse back = new XmlResponse(resp.toXml2());
		assertTrue(back.success);
		assertEquals("c1", back.getString("connid"));

		resp.success = false;
		resp.errorMessage = "无效连接";
		back = new XmlResponse(resp.toXml2());
		assertFalse(back.success);
		assertEquals("无效连接", back.errorMessage);
	}
}
