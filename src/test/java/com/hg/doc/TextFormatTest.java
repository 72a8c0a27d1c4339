package com.hg.doc;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.Test;

import com.hg.swing.ChartTypeItem;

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

	/** runs given u, #,##0.00 and a dictionary made in FormatDictDialog in the Property tab's Format combo show formatted in the report */
	@Test
	public void runFormatsShowInTheReport() throws Exception {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("abc\n1234.5\n1");
		String[] texts = {"abc", "1234.5", "1"}, formats = {"u", "#,##0.00"};
		Timer ok = DocBuilderTest.answering(FormatDictDialog.class, d -> {
			((FormatDictDialog) d).appendRow();
			JTable t = (JTable) DocBuilderTest.find(d, JTable.class);
			t.setValueAt("1", 0, 0);
			t.setValueAt("Yes", 0, 1);
			t.setValueAt("0", 1, 0);
			t.setValueAt("No", 1, 1);
			return true;
		});
		for (int i = 0; i < 3; i++) {
			page.setSelection(new DocumentEditor.CaretPosition(i, 0, 0), new DocumentEditor.CaretPosition(i, 0, texts[i].length()));
			app.showSettings();
			JComboBox combo = (JComboBox) app.inspector.getField("format").component;
			for (int j = 0; j < combo.getItemCount(); j++)
				if (i == 2 && combo.getItemAt(j) instanceof ChartTypeItem && ((ChartTypeItem) combo.getItemAt(j)).value.equals("dict:"))
					combo.setSelectedIndex(j);
			if (i < 2)
				combo.setSelectedItem(formats[i]);
		}
		ok.stop();
		assertEquals("[ABC, 1,234.50, Yes]", Iterators.run(null, app.getActiveDoc(), new HashMap()).paragraphs.toString());
	}

	/** dict: chosen again edits the run's own dictionary (a row added reaches it); Cancel keeps a number format */
	@Test
	public void formatDictionaryEditsTheRunsOwn() throws Exception {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		page.insertText("2\n1234.5");
		String[] texts = {"2", "1234.5"}, formats = {"dict:1=Yes;0=No", "#,##0.00"};
		// OK on the dictionary's two rows with a third added; Cancel on the number's empty one
		Timer answer = DocBuilderTest.answering(FormatDictDialog.class, d -> {
			JTable t = (JTable) DocBuilderTest.find(d, JTable.class);
			if (t.getRowCount() != 2)
				return false;
			((FormatDictDialog) d).appendRow(); // first, as no row is selected
			t.setValueAt("2", 0, 0);
			t.setValueAt("Maybe", 0, 1);
			return true;
		});
		for (int i = 0; i < 2; i++) {
			page.setSelection(new DocumentEditor.CaretPosition(i, 0, 0), new DocumentEditor.CaretPosition(i, 0, texts[i].length()));
			app.showSettings();
			JComboBox combo = (JComboBox) app.inspector.getField("format").component;
			combo.setSelectedItem(formats[i]);
			for (int j = 0; j < combo.getItemCount(); j++)
				if (combo.getItemAt(j) instanceof ChartTypeItem && ((ChartTypeItem) combo.getItemAt(j)).value.equals("dict:")) {
					combo.setSelectedIndex(j);
					break;
				}
		}
		answer.stop();
		assertEquals("[Maybe, 1,234.50]", Iterators.run(null, app.getActiveDoc(), new HashMap()).paragraphs.toString());
	}

	/** delete with the first and third of three dictionary rows selected removes just those two */
	@Test
	public void deleteRemovesTheSelectedDictionaryRows() {
		Timer answer = DocBuilderTest.answering(FormatDictDialog.class, d -> {
			JTable t = (JTable) DocBuilderTest.find(d, JTable.class);
			t.setRowSelectionInterval(0, 0);
			t.addRowSelectionInterval(2, 2);
			((FormatDictDialog) d).deleteRow();
			return true;
		});
		String dict = new FormatDictDialog(new DocBuilder()).edit("dict:1=a;2=b;3=c");
		answer.stop();
		assertEquals("dict:2=b", dict);
	}

	/** the Chinese UI's formats: yuan with jiao and fen or 整, a spelt number, traditional and full width text */
	@Test
	public void chineseFormatsShowInTheReport() throws Exception {
		String[][] runs = {{"rmb", "1234.56"}, {"rmb", "100"}, {"cn", "1234"}, {"繁", "发展汉语"}, {"全", "ABC 1"}};
		StringBuilder xdoc = new StringBuilder("<xdoc><body>");
		for (String[] run : runs)
			xdoc.append("<para><text format=\"" + run[0] + "\">" + run[1] + "</text></para>");
		Document2 doc = BuildInfo.parseXdoc(xdoc.append("</body></xdoc>").toString());
		assertEquals("[壹仟贰佰叁拾肆元伍角陆分, 壹佰元整, 一千二百三十四, 發展漢語, ＡＢＣ　１]",
				Iterators.run(null, doc, new HashMap()).paragraphs.toString());
	}
}
