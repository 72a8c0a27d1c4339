package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.KeyEvent;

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

	/** a click at the drawn end of a run holding $[page] lands after its last character: the designer shows the template as typed */
	@Test
	public void clickAfterATemplateLandsWhereShown() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("Page $[page] of tail");
		TextRun3 run = (TextRun3) ((DocLine) page.lines.get(0)).items.get(0);
		Point end = page.getPointOf(new DocumentEditor.CaretPosition(0, 0, 0));
		end.translate(run.getRunWidth(), 2);
		assertEquals(run.getText().length(), page.findCaretAt(end).offset);
	}

	/** Page Down with fewer lines below the caret than a page holds takes the caret to the last line */
	@Test
	public void pageDownNearTheEndReachesTheLastLine() {
		DocBuilder app = new DocBuilder();
		ComponentBase box = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		box.setBounds(100, 100, 300, 300);
		box.insertText("One\nTwo\nThree");
		box.caret = new DocumentEditor.CaretPosition(0, 0, 0);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(box,
				new KeyEvent(box, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
		assertEquals(2, box.caret.line);
	}
}
