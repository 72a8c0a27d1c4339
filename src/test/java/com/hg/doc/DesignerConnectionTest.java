package com.hg.doc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.hg.util.ConnectionInfo;

public class DesignerConnectionTest {

	/** The query designer's connection is kept per name until the document is reset (closed tab, edited connection). */
	@Test
	public void runnerIsReusedUntilReset() throws Exception {
		Document2 doc = new Document2();
		doc.connections.put("db", new ConnectionInfo("db", "org.h2.Driver", "jdbc:h2:mem:designerconn", "sa", "", 0, 0));
		QueryRunner runner = doc.getRunner("db");
		assertSame(runner, doc.getRunner("db"));
		doc.reset();
		assertTrue(runner.isClosed());
		QueryRunner again = doc.getRunner("db");
		assertNotSame(runner, again);
		assertFalse(again.isClosed());
		doc.reset();
	}

	/** The Property tab's Conn combo of a chart lists the connections added after its panel was built. */
	@Test
	public void connComboListsNewConnections() throws Exception {
		com.hg.util.SysMgr.setProperty("doc.dbEnable", "true");
		DocBuilder app = new DocBuilder();
		ChartView chart = new ChartView(app, app.getActiveDoc());
		app.getCurrentPage().addFloating(chart);
		app.inspector.showObject(chart);
		app.getActiveDoc().connections.put("db", new ConnectionInfo("db", "org.h2.Driver", "jdbc:h2:mem:x", "sa", "", 0, 0));
		ConnEditor combo = (ConnEditor) app.inspector.getField("conn").component;
		combo.firePopupMenuWillBecomeVisible();
		assertTrue(combo.getItemCount() == 2 && "db".equals(combo.getItemAt(1)));
	}
}
