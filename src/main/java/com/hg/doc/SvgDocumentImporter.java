package com.hg.doc;

import com.hg.util.StreamUtils;

import java.awt.Dimension;
import java.io.InputStream;

/**
 * Produces a document from SVG code.
 * The SVG is placed as a single frame sized to the SVG.
 */
public class SvgDocumentImporter
{
	public Document2 importSvg(InputStream istr)
	throws Exception
	{
		String svg = StreamUtils.readString(istr);
		Dimension dim = SvgImageLoader.svgDimension(svg);
		Document2 doc = new Document2();
		// Page view with a zero margin and a page sized to the SVG, so the single frame exactly
		// fills the page.
		doc.properties.put("view", "page");
		doc.getPageSetup().width = dim.width;
		doc.getPageSetup().height = dim.height;
		doc.getPageSetup().setAllMargins(0);
		ExtElement ext = new ExtElement(doc);
		ext.width = dim.width;
		ext.height = dim.height;
		ext.lineColor = null;
		ext.setAttribute("type", "svg");
		ext.setAttribute("text", svg);
		Paragraph2 par = new Paragraph2(doc);
		par.children.add(ext);
		doc.paragraphs.add(par);
		return doc;
	}

}
