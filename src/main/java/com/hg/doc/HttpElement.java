/*
 * Describes an element whose content is fetched from a URL when the document is rendered. Its
 * settings travel as string attributes through setAttributes and getAttributes, which clone and
 * createCopy also use. render fetches the source document: it either parses the response directly
 * or, when the owner is a template, passes the raw response to the template as _xdata. The result
 * is then shaped by tarType into a cdoc component, a page-sized cell, a content cell, or a cell
 * holding one text paragraph. Font, spacing and indent settings are applied only to the content
 * and text results.
 */
package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.util.FileHandle;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * 远程文档元件。
 * 
 */
public class HttpElement extends ImageItem
{
	public String url;     //文档源
	public String method;  //请求方式
	public String charset; //字符集
	public String tarType; //目标类型
	
	public String fontName;  //字体名称
	public String fontSize;  //字号
	public int lineSpacing;  //行间距
	public String indent;    //缩进，格式为left,right
	
	protected Element3 createCopy(Document2 doc)
	{
		return new HttpElement(doc, getAttributes());
	}
	
	/**
	 * 构造远程文档元件
	 * @param doc Document2 隶属文档
	 * @param map HashMap 字典
	 */
	public HttpElement(Document2 doc, HashMap map)
	{
		super(doc, map);
	}
	
	protected void initDefaults()
	{
		super.initDefaults();
		kind = "http";
		url = "";
		method = "get";
		charset = "utf-8";
		tarType = "content";
		
		lineColor = null;
		fontName = "";
		fontSize = "";
		lineSpacing = 0;
		indent = "";
	}
	
	public HttpElement(Document2 doc)
	{
		super(doc);
	}
	
	public void setAttributes(HashMap item)
	{
		super.setAttributes(item);
		url = MapUtil.getString(item, "url", url);
		method = MapUtil.getString(item, "method", method);
		charset = MapUtil.getString(item, "charset", charset);
		tarType = MapUtil.getString(item, "tarType", tarType);
		fontName = MapUtil.getString(item, "fontName", fontName);
		fontSize = MapUtil.getString(item, "fontSize", fontSize);
		lineSpacing = MapUtil.getInt(item, "lineSpacing", lineSpacing);
		indent = MapUtil.getString(item, "indent", indent);
	}
	
	public HashMap getAttributes()
	{
		HashMap item = super.getAttributes();
		item.put("url", url);
		item.put("method", method);
		item.put("charset", charset);
		item.put("tarType", tarType);
		item.put("fontName", fontName);
		item.put("fontSize", fontSize);
		item.put("lineSpacing", String.valueOf(lineSpacing));
		item.put("indent", String.valueOf(indent));
		// Entries from attributes are written last, so they replace any same-named value set
		// above.
		item.putAll(attributes);
		return item;
	}
	
	public Object clone()
	{
		HttpElement ne = new HttpElement(context, getAttributes());
		if (owner != null) {
			try {
				// The owner document is copied by a round trip through XML; if that fails, the
				// clone shares the original owner.
				ne.owner = AttributeUtil.fromElement(
					AttributeUtil.toXmlDocument(owner).getRootElement());
			} catch (Exception e) {
				ne.owner = owner;
			}
		}
		return ne;
	}

	public Element3 render(DbConnection dbc) throws HgException
	{
		HttpElement ne = (HttpElement)super.render(dbc);
		ne.owner = owner;
		Document2 srcDoc = null;
		Cell2 e = null;
		if (ne.url.length() > 0) {
			try {
				if (ne.owner != null && ne.owner.isTemplate()) {  //取回原始数据后交由模板文档处理
					// The context is saved here and set back after the template run, whether the
					// run succeeded or produced the error document.
					DocContext2 ctx = DocContext2.getContext(dbc);
					try {
						HashMap param = new HashMap();
						parseParams(param, ne.paramString);
						param.put("_xdata", FileHandle.fetch(ne.url, ne.method, ne.charset, param));
						srcDoc = Iterators.run(dbc, ne.owner, param);
					} catch (Exception e2) {
						srcDoc = BuildInfo.errorDocument(e2);
					}
					DocContext2.setContext(dbc, ctx);
				} else {
					HashMap param = new HashMap();
					parseParams(param, ne.paramString);
					DocHandler dh = new DocHandler();
					FileHandle.fetchTo(ne.url, ne.method, ne.charset, param, dh);
					srcDoc = dh.getDocument();
				}
			} catch (Exception e2) {
				srcDoc = BuildInfo.errorDocument(e2);
			}
			// The cdoc and page cases return at once, so the text conversion, styling and layout
			// below are skipped for them.
			if (ne.tarType.equals("cdoc")) {
				CdocComponent cdoc = new CdocComponent(
					DocContext2.getOuterDoc(dbc), ne.getAttributes());
				cdoc.owner = srcDoc;
				cdoc.src = "";
				return cdoc;
			} else if (ne.tarType.equals("page")) {
				e = new Cell2(DocContext2.getOuterDoc(dbc));
				e.lineColor = null;
				PageSetup ps = srcDoc.getPageSetup();
				e.width = ps.width;
				e.height = ps.height;
				srcDoc.backElement.setBounds(0, 0, ps.width, ps.height);
				e.children.add(srcDoc.backElement);
				
				Cell2 ie = (Cell2)srcDoc.body.clone();
				ie.sizeMode = "normal";
				ie.setBounds(ps.getPrintableBounds());
				ie.children.addAll(srcDoc.paragraphs);
				ie.children.addAll(srcDoc.elements);
				e.children.add(ie);
				srcDoc.frontElement.setBounds(0, 0, ps.width, ps.height);
				e.children.add(srcDoc.frontElement);
				
				e.setContext(DocContext2.getOuterDoc(dbc));
				return e;
			} else {  //cdoc与page以外的目标类型先按content处理
				e = new Cell2(DocContext2.getOuterDoc(dbc), ne.getAttributes());
				if (srcDoc != null) {
					e.children.clear();
					e.children.addAll(srcDoc.paragraphs);
					e.children.addAll(srcDoc.elements);
				}
				Cell2.finish(e);
			}
		} else {
			// With no URL nothing is fetched, and the cell is built from this element's attributes
			// alone.
			e = new Cell2(DocContext2.getOuterDoc(dbc), ne.getAttributes());
		}
		
		if (ne.tarType.equals("text")) {
			Paragraph2 p = new Paragraph2(ne.context);
			p.getTextRun().text = e.toString();
			e.children.clear();
			e.children.add(p);
		}
		
		// fs is the size relative to the default, so the default size gives 0 and no change. An
		// indent of 10,5 gives left 10 and right 5, and a bare 10 gives left 10 and right 0.
		int fs = XFont.parseFontSize(ne.fontSize) - XFont.defaultFontSize;
		if (ne.fontName.length() > 0 || fs != 0
				|| ne.lineSpacing != 0 || ne.indent.length() > 0) {
			int indentLeft = 0, indentRight = 0;
			String[] ss = ne.indent.split(",");
			if (ss.length > 0) {
				indentLeft = NumberUtil.toInt(ss[0]);
			}
			if (ss.length > 1) {
				indentRight = NumberUtil.toInt(ss[1]);
			}
			BuildInfo.applyTextStyle(e, ne.fontName, fs, ne.lineSpacing,
				indentLeft, indentRight);
		}
		
		e.layout();
		e.setContext(DocContext2.getOuterDoc(dbc));
		return e;
	}
	
	public void loadImage()
	{
		try {
			BufferedImage bi = null;
			// A stored thumbnail value takes priority over drawing the owner document, and if
			// neither exists the thumbnail becomes null. An exception leaves the previous
			// thumbnail unchanged.
			if (thumbValue.length() > 0) {
				bi = ImageUtil.loadImage(context, thumbValue, Color.BLACK, Color.WHITE, false);
			} else if (owner != null) {
				bi = owner.toImage(false);
			}
			thumbnail = bi;
		} catch (Exception e) {
		}
	}
}
