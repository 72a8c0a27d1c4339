package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CaretFollowTest {

	/** the font combo follows the caret between paragraphs; Enter gives the new paragraph a name of its own */
	@Test
	public void fontComboFollowsTheCaret() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("Title");
		page.applyTextProperty("fontName", XFont.titleFontName);
		page.insertText("\nBody");
		page.applyTextProperty("fontName", XFont.defaultFontName);
		page.moveCaretVertically(-1);
		assertEquals(XFont.titleFontName, app.navBar.fontCombo.getSelectedItem());
		page.moveCaretVertically(1);
		assertEquals(XFont.defaultFontName, app.navBar.fontCombo.getSelectedItem());
		Document2 doc = app.getActiveDoc();
		assertNotEquals(((Paragraph2) doc.paragraphs.get(0)).name, ((Paragraph2) doc.paragraphs.get(1)).name);
	}
}
