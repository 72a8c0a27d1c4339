/*
 * Writes a Document2 as a Jpd stream to the given output. A single page size from the page setup,
 * the document metadata and option values are set on the Jpd, and the source is optionally saved.
 * Each page is rendered by one shared PageRenderer, whose collected links, anchors, tips and
 * widgets are then copied onto that page. The heading tree is written once all pages are done, and
 * any exception is wrapped in HgException.
 */
package com.hg.doc;

import com.hg.jpd.Jpd;
import com.hg.jpd.JpdGraphics;
import com.hg.jpd.JpdPageGraphics;
import com.hg.swing.BoundedItem;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class DocumentWriter {
	
	public static void writeDocument(Document2 document, OutputStream out, Map options) throws HgException {
		try {
			PageRenderer pageRenderer = new PageRenderer(document);
			PageSetup setup = document.getPageSetup();
			JpdGraphics g = new JpdGraphics(out);
			Jpd jpd = g.addJpd(setup.width, setup.height);
			// The _viewtype option takes precedence; its default is 1 when the view attribute is
			// slide and 0 otherwise.
			g.setViewerType(MapUtil.getInt(options, "_viewtype", document.getAttribute("view").equals("slide") ? 1 : 0));
			g.setWithViewer(MapUtil.getBoolean(options, "_withviewer", true));
			jpd.setEmbedFont(MapUtil.getBoolean(options, "_embedfont", true));
			jpd.setId(document.getAttribute("id", StringUtil.uniqueId()));
			jpd.setTitle(document.getInfo().getTitle());
			jpd.setAuthor(document.getInfo().getAuthor());
			jpd.setOrganization(document.getInfo().getOrganization());
			jpd.setDescription(document.getInfo().getDescription());
			jpd.setAction(document.getInfo().getAction());
			jpd.setThumb(document.getThumb());
			jpd.setPrintBack(document.isPrintBack());
			if(BuildInfo.includeSource(options, true)) {
				AttributeUtil.saveDocument(document, jpd.addSource());
			}
			// document.renderer points at this renderer only for the page loop and the heading
			// pass, and is cleared afterwards.
			document.renderer = pageRenderer;
			for(int pageIndex = 0; pageIndex < document.pageCount; pageIndex++) {
				JpdPageGraphics page = (JpdPageGraphics)jpd.addPage();
				pageRenderer.renderPage(page, pageIndex);
				// Links, anchors, tips and widgets are read right after this page renders, before the
				// next renderPage call.
				for(int i = 0; i < pageRenderer.links.size(); i++) {
					BoundedItem item = (BoundedItem)pageRenderer.links.get(i);
					page.addLink(item.value, item.shape);
				}
				for(int i = 0; i < pageRenderer.anchors.size(); i++) {
					BoundedItem item = (BoundedItem)pageRenderer.anchors.get(i);
					page.addAnchor(item.value, item.shape);
				}
				for(int i = 0; i < pageRenderer.tips.size(); i++) {
					BoundedItem item = (BoundedItem)pageRenderer.tips.get(i);
					page.addTip(item.value, item.shape);
				}
				for(int i = 0; i < pageRenderer.widgets.size(); i++) {
					ColumnTable item = (ColumnTable)pageRenderer.widgets.get(i);
					writeItem(page, item);
				}
				page.dispose();
			}
			writeHeadings(jpd, document.headings);
			document.renderer = null;
			
			g.close();
		} catch(Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * The describeColumns output travels in the attribute map passed to addWidget; an inputs entry
	 * already present is overwritten and then removed.
	 */
	public static void writeItem(JpdPageGraphics page, ColumnTable item) {
		// the inputs attribute is only present while the item is written
		if(item.children != null) {
			item.attributes.put("inputs", item.describeColumns());
		}
		page.addWidget(item.name, (Rectangle)item.shape, item.value, item.attributes);
		if(item.children != null) {
			item.attributes.remove("inputs");
		}
	}

	/**
	 * Walks the outline depth first, writing each heading before its children with the node's page
	 * index, top and level.
	 */
	public static void writeHeadings(Jpd jpd, ArrayList headings) {
		for(int i = 0; i < headings.size(); i++) {
			OutlineNode2 node = (OutlineNode2)headings.get(i);
			jpd.addHeading(node.element.name, node.element.toString(), node.pageIndex, node.top, node.level);
			if(node.children != null) {
				writeHeadings(jpd, node.children);
			}
		}
	}

}
