package com.hg.doc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextFormatTest {

	/** typed text, part of it selected and made bold; a line spacing rate on its paragraph */
	@Test
	public void selectedTextTakesTheStyle() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("Hello world");
		page.setSelection(new DocumentEditor.CaretPosition(0, 0, 6), new DocumentEditor.CaretPosition(0, 0, 11));
		page.applyTextProperty("fontStyle", "bold");
		page.setProperty("RLS", "1.5");
		Paragraph2 par = (Paragraph2) app.getActiveDoc().paragraphs.get(0);
		assertEquals(2, par.children.size());
		TextRun2 plain = (TextRun2) par.children.get(0), bold = (TextRun2) par.children.get(1);
		assertEquals("Hello |false", plain.text + "|" + plain.bold);
		assertEquals("world|true", bold.text + "|" + bold.bold);
		assertEquals(Math.round(plain.fontSize * 0.5), par.lineSpacing);
	}

	/** paragraphs with one numbering prefix count on in the form its braces show */
	@Test
	public void numberingPrefixCounts() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("One\nTwo\nThree");
		page.selectAll();
		page.setProperty("prefix", "{Ⅰ}.");
		Paragraph2 third = (Paragraph2) app.getActiveDoc().paragraphs.get(2);
		assertEquals("III.", ((TextRun2) third.getPrefixItems().get(0)).text);
	}

	/** a copied word pasted inside another paragraph goes in at the caret */
	@Test
	public void pastedWordLandsAtTheCaret() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("One Two\nThree");
		page.setSelection(new DocumentEditor.CaretPosition(0, 0, 4), new DocumentEditor.CaretPosition(0, 0, 7));
		page.copyAsDocument();
		page.caret = new DocumentEditor.CaretPosition(1, 0, 2);
		page.pasteAtCaret();
		assertEquals("[One Two, ThTworee]", app.getActiveDoc().paragraphs.toString());
	}
}
