/*
 * A cell whose source text, in the language named by its language field, is turned into child
 * elements when rendered. HTML and Markdown go through the HTML reader, CSV becomes an autosized
 * table, code languages become highlighted lines, and anything else is read as Xdoc, as markup or
 * as one plain paragraph. Render may then collapse the result to a single text paragraph and apply
 * any font, size, spacing or indent settings. getResolved keeps the rendered cell as a cache, and
 * setAttributes discards it whenever a content key arrives.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetUtil;

import java.awt.Color;
import java.io.StringReader;
import java.util.HashMap;

public class GroupCell extends Cell2 {
	/**
	 * A tarType of "text" makes render flatten the built content into one paragraph; other values
	 * keep the built elements.
	 */
	public String text, language, tarType;
	public String fontName, fontSize;
	public int lineSpacing;
	/**
	 * Holds "left,right" indents, e.g. "10,5"; a missing right part leaves the right indent at 0.
	 */
	public String indent;
	
	/**
	 * Keys whose presence in setAttributes discards the cached resolved cell.
	 */
	private static String[] PROPERTY_KEYS = {
		"language", "text", "tarType", "fontName", "fontSize", "lineSpacing", "indent"
	};
	
	/**
	 * Rendered cell built lazily by getResolved; null means the next call must render again.
	 */
	private Cell2 resolved = null;
	
	protected Element3 createCopy(Document2 doc2) {
		return new GroupCell(doc2, getAttributes());
	}
	
	public GroupCell(Document2 doc, HashMap atts) {
		super(doc, atts);
	}
	
	protected void initDefaults() {
		super.initDefaults();
		kind="ml";
		tarType="content";
		text="";
		language = "xdoc";
		resolved = null;
		fontName = "";
		fontSize = "";
		lineSpacing = 0;
		indent = "";
		height = 120;
		width=120;
	}
	
	public GroupCell(Document2 doc) {
		super(doc);
	}

	public void setAttributes(HashMap atts){
		super.setAttributes(atts);
		text=MapUtil.getString(atts, "text", text);
		language=MapUtil.getString(atts,"language", language);
		tarType=MapUtil.getString(atts,"tarType",tarType);
		fontName = MapUtil.getString(atts,"fontName",fontName);
		fontSize = MapUtil.getString(atts,"fontSize",fontSize);
		lineSpacing = MapUtil.getInt(atts,"lineSpacing",lineSpacing);
		indent = MapUtil.getString(atts,"indent",indent);
		// Any content key in the incoming map drops the cache, even when its value is unchanged;
		// maps holding only other keys keep it.
		if (resolved != null) {
			for (int i=0; i<PROPERTY_KEYS.length; i++) {
				if (atts.containsKey(PROPERTY_KEYS[i])) {
					resolved = null;
					return;
				}
			}
		}
	}
	public HashMap getAttributes(){
		HashMap atts=super.getAttributes();
		atts.put( "text",text);
		atts.put("language", language);
		atts.put("tarType",tarType);
		atts.put("fontName", fontName);
		atts.put("fontSize", fontSize);
		atts.put("lineSpacing", String.valueOf(lineSpacing));
		atts.put("indent", String.valueOf(indent));
		// The inherited attributes map is put last, so its entries override the typed values above
		// for the same key.
		atts.putAll(attributes);
		return atts;
	}
	
	public Object clone(){
		return new GroupCell(context, getAttributes());
	}
	
	public Element3 render(DbConnection dbc) throws HgException{
		GroupCell el5=(GroupCell)super.render(dbc);
		// With empty text, content building, styling and finish are all skipped, and the
		// superclass result is returned as it is.
		if (el5.text.length()>0){
			// When shouldReset holds, existing children are cleared so that the built content
			// replaces them rather than adding to them.
			if (Cell2.shouldReset(el5)) {
				el5.children.clear();
			}
			
			if (el5.language.equalsIgnoreCase("html")) {
				try {
					String baseUrl = context.path;
					// A base path containing {% is resolved through a query on dbc before readHtml
					// uses it as the base URL.
					if (baseUrl.indexOf("{%") >= 0) {
						baseUrl = ListTextLookup.resolveQuery(dbc, baseUrl);
					}
					Document2 content=DocLoader.readHtml(new StringReader(el5.text),baseUrl);
					el5.children.addAll(content.paragraphs);
					el5.children.addAll(content.elements);
					el5.setContext(el5.context);
				} catch (Exception e) {
					// A failure to read the HTML puts an error document into the cell in place of
					// its content.
					appendContent(el5, BuildInfo.errorDocument(e));
				}
			}
			else if (el5.language.equalsIgnoreCase("md")) {
				try {
					String html = Markdown.toHtml(el5.text);
					// Markdown goes through the same HTML reader with an empty base, and any
					// failure leaves the cell without added content.
					Document2 content=DocLoader.readHtml(new StringReader(html),"");
					el5.children.addAll(content.paragraphs);
					el5.children.addAll(content.elements);
					el5.setContext(el5.context);
				} catch(Exception e) {}
			}
			else if (el5.language.equalsIgnoreCase("csv")) {
				// The parsed field names form header row 0 as bold, centred, grey cells, and data
				// row i goes to table row i+1; for example, 2 fields and 3 rows give 2 header
				// cells and 6 data cells across rows 0 to 3.
				RowSet rs = RowSetUtil.parseCsv(el5.text);
				TableElement table = new TableElement(el5.context);
				table.sizeMode = "autosize";
				for (int i=0; i<rs.fieldSize(); i++) {
					DataCell th = new DataCell(el5.context);
					th.row = 0;
					th.col = i;
					th.sizeMode = "autosize";
					th.fillColor = new Color(230, 230, 230);
					Paragraph2 par = new Paragraph2(el5.context);
					par.align = "center";
					TextRun2 run = par.getTextRun();
					run.bold = true;
					run.text = rs.fieldAt(i).name;
					th.children.add(par);
					table.children.add(th);
				}
				for (int iRow=0; iRow<rs.size(); iRow++) {
					for (int iCol=0; iCol<rs.fieldSize(); iCol++) {
						Row row = rs.get(iRow);
						DataCell td = new DataCell(el5.context);
						td.row = iRow+1;
						td.col = iCol;
						td.sizeMode = "autosize";
						Paragraph2 p = new Paragraph2(el5.context);
						p.getTextRun().text = row.getString(rs.fieldAt(iCol).name);
						td.children.add(p);
						table.children.add(td);
					}
				}
				el5.children.add(table);
			}
			else if (SyntaxHighlighter2.mimeTypeFor(el5.language) != null) {
				el5.children.addAll(SyntaxHighlighter2.createLines(el5.context, el5.text, SyntaxHighlighter2.mimeTypeFor(el5.language)));
			}
			else if (el5.language.equalsIgnoreCase("txt")) {
				el5.children.addAll(SyntaxHighlighter2.createLines(el5.context, el5.text, el5.language));
			}
			else {
				try {
					// Other languages, including the default xdoc, choose a parser by first
					// character: { or [ is read as Xdoc, < as markup, and anything else becomes
					// one plain paragraph.
					if (el5.text.startsWith("{") || el5.text.startsWith("[")) {
						appendContent(el5, XdocCodec.parseXdoc(el5.text));
					}
					else if (el5.text.startsWith("<")) {
						appendContent(el5, AttributeUtil.parseDocument(el5.text));
					}
					else {
						Paragraph2 para = new Paragraph2(el5.context);
						para.getTextRun().text = el5.text;
						el5.children.add(para);
					}
				} 
				catch (Exception e) {
					appendContent(el5, BuildInfo.errorDocument(e));
				}
			}
			// Once the text has been turned into children, it is cleared from the rendered cell.
			el5.text="";
			// The built content is replaced by a single paragraph holding the cell's toString.
			if (el5.tarType.equals("text")){
				Paragraph2 para=new Paragraph2(el5.context);
				TextRun2 run=para.getTextRun();
				run.text=el5.toString();
				el5.children.clear();
				el5.children.add(para);
			}
			// fontD is the size change from the default size; the style pass runs only when a
			// font, a size change, line spacing or an indent is set.
			int fontD = XFont.parseFontSize(el5.fontSize) - XFont.defaultFontSize;
			if (el5.fontName.length()>0 || fontD!=0 || el5.lineSpacing!=0 || el5.indent.length()>0) {
				// "12" gives left 12 and right 0, while "12,4" gives left 12 and right 4.
				String[] arr = el5.indent.split(",");
				int indLeft=0;
				int indRight=0;
				if (arr.length > 0) {
					indLeft = NumberUtil.toInt(arr[0]);
				}
				if (arr.length > 1) {
					indRight = NumberUtil.toInt(arr[1]);
				}
				BuildInfo.applyTextStyle(el5, el5.fontName, fontD, el5.lineSpacing, indLeft, indRight);
			}
			
			Cell2.finish(el5);
		}
		return el5;
	}
	
	private static void appendContent(GroupCell cell, Document2 content) {
		cell.children.addAll(content.paragraphs);
		cell.children.addAll(content.elements);
	}
	
	protected void setValue(String newText) {
		text = newText;
	}
	
	public Cell2 getResolved(){
		// The first call renders with a fresh connection. A render failure falls back to a plain
		// Cell2 with the same attributes, and the connection is closed either way.
		if (resolved==null){
			DbConnection dbc = Iterators.openConnection(context);
			try {
				resolved=(Cell2)render(dbc);
			}
			catch(Exception e){
				resolved = new Cell2(context, getAttributes());
			}
			finally {
				try {
					dbc.close();
				}
				catch (Exception ignore) {}
			}
			// A fresh render returns here without the attribute copy below.
			return resolved;
		}
		else if (resolved.width!=width||resolved.height!=height){
			resolved.invalidate();
		}
		// Every later call copies the current attributes onto the cached cell, so it keeps pace
		// with this cell without a new render.
		resolved.setAttributes(getAttributes());
		return resolved;
	}
	
}
