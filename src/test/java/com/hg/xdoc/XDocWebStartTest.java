package com.hg.xdoc;

import static org.junit.Assert.assertNull;

import java.awt.Window;

import org.junit.Test;

import com.hg.util.SysMgr;

public class XDocWebStartTest {

	/** without xdoc or tdoc the designer starts with no server key, so the first Login asks for one */
	@Test
	public void designerStartsWithoutServerKey() {
		new XDocWebStart("serverUrl=&locale=en").start();
		assertNull(SysMgr.getProperty("serverKey", null));
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}
}
