/*
 * Checks the presets from DbConfig.loadAll: their count, order and one URL, and that the last
 * preset's driver class loads.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DbConfigTest {

	@Test
	public void loadsShippedPresets() throws Exception {
		DbConfig[] configs = DbConfig.loadAll();
		assertEquals(4, configs.length);
		assertEquals("PostgreSQL", configs[0].toString());
		assertEquals("jdbc:h2:~/test", configs[3].url);
		Class.forName(configs[3].driver);
	}
}
