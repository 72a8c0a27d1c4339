package com.hg.doc;

import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DataGuideTest {

	/** Clicks the button (its modal dialog blocks another thread) and, once the dialog shows, does the user's part in it. */
	private static void clickAndUse(AbstractButton button, Dialog dialog, Runnable use) throws Exception {
		Thread click = new Thread(button::doClick);
		click.start();
		while (!dialog.isShowing())
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(use);
		click.join();
	}

	/** Property tab › LayoutGuide on a list bound to data: the list's guide opens and OK lays the fields into the list. */
	@Test(timeout = 30000)
	public void layoutGuideFitsTheSelectedList() throws Exception {
		DocBuilder app = new DocBuilder();
		app.getCurrentPage().setBounds(0, 0, 900, 1200);
		TableBlock list = new TableBlock(app, app.getActiveDoc());
		list.applyProperty("data", "NAME,CITY\nAlice,Berlin");
		app.getCurrentPage().addFloating(list);
		app.inspector.showObject(list);
		LayoutGuideDialog guide = app.getPageView(LayoutGuideDialog.TYPE_CARD);
		clickAndUse((AbstractButton) app.inspector.propertyToolBar.getComponent(0), guide, guide::confirm);
		String out = AttributeUtil.toXml(Iterators.run(null, app.getActiveDoc(), new HashMap()));
		assertTrue(out, out.contains("Alice") && out.contains("Berlin"));
	}
}
