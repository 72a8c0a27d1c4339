/*
 * Builds and stores a paged document whose pages are JpdPageGraphics drawing surfaces. When writer
 * is set, each addPage streams the pages before the current one to the writer as zip entries and
 * drops their drawings, so only the last page's operations stay in memory. close writes that last
 * page and then jpd.xml from toXml, which gathers the metadata, every page's links, anchors, tips,
 * widgets, items and overlays, and the headings. read reverses this for document 0 of a stream,
 * rebuilding pages from their recorded operations and the XML. Shapes travel as path text through
 * toPath and parsePath.
 */
package com.hg.jpd;

import com.hg.util.XmlUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A page document: metadata, the embedded XML source, recorded pages and headings. Kept in
 * memory for a viewer (new Jpd(w, h)) or written to a .jpd stream (JpdGraphics.addJpd).
 *
 * A .jpd is a zip. Document n of the stream keeps its entries under com/hg/jpd/n/: "src" (the
 * XML source), "page/i" (the drawing of page i, see JpdPageGraphics) and "jpd.xml" (metadata,
 * thumb, each page's links, anchors, tips, widgets, items and overlays, and the headings).
 */
public class Jpd {

	/**
	 * One size for all pages, written as the root's width and height attributes.
	 */
	double width, height;
	String title = "", author = "", organization = "", description = "", id = "", action = "", thumb = "";
	boolean printBack, embedFont;
	int viewerType;
	boolean withViewer;
	/**
	 * Held in memory until the first flush writes it as "src", so it must be complete before the
	 * first addPage on a stream.
	 */
	ByteArrayOutputStream source;
	/** JpdPageGraphics */
	ArrayList pages = new ArrayList();
	/** Heading */
	ArrayList headings = new ArrayList();

	/** set when the document is written to a stream */
	JpdGraphics writer;
	/**
	 * The n of the com/hg/jpd/n/ entry prefix on the writer.
	 */
	int index;
	/**
	 * Count of pages already written; those pages have their ops set to null.
	 */
	private int written;
	/**
	 * sourceWritten keeps "src" to one entry, and closed keeps a second close from writing jpd.xml
	 * again.
	 */
	private boolean sourceWritten, closed;

	static class Heading {
		String id, text;
		int page, level;
		double position;

		public String toString() {
			return text;
		}
	}

	public Jpd(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setPrintBack(boolean printBack) {
		this.printBack = printBack;
	}

	/**
	 * With embedded fonts, text is recorded as glyph outlines instead of font name and string.
	 */
	public void setEmbedFont(boolean embedFont) {
		this.embedFont = embedFont;
	}

	public OutputStream addSource() {
		source = new ByteArrayOutputStream();
		return source;
	}

	public Graphics2D addPage() throws IOException {
		// Writes every page but the current last one. For example, on the third call page 0 is
		// written, while page 1 waits for the next addPage or close.
		flush();
		JpdPageGraphics page = new JpdPageGraphics(this);
		pages.add(page);
		return page;
	}

	public void addHeading(String id, String text, int pageIndex, double position, int level) {
		Heading h = new Heading();
		h.id = id;
		h.text = text;
		h.page = pageIndex;
		h.position = position;
		h.level = level;
		headings.add(h);
	}

	/**
	 * Ends the document; a document of a JpdGraphics stream writes its last page and metadata.
	 */
	public void close() throws IOException {
		// closed is set first, so a repeated close does nothing.
		if (writer != null && !closed) {
			closed = true;
			flush();
			// Writes the last page unless it is already written; with no pages, 0 > 0 is false and
			// nothing is written.
			if (pages.size() > written) {
				writePage(pages.size() - 1);
			}
			// Written last because it lists every page; read collects all entries before parsing,
			// so the entry order does not matter there.
			writer.writeEntry(index, "jpd.xml", toXml().asXML().getBytes("UTF-8"));
		}
	}

	/**
	 * Hands the finished document to a viewer, which shows it.
	 */
	public void setViewer(JpdViewer viewer) {
		viewer.setJpd(this);
	}

	/**
	 * On a stream, the source and every page before the current one are written out and the
	 * written pages' drawings dropped from memory.
	 */
	private void flush() throws IOException {
		if (writer == null) {
			return;
		}
		if (source != null && !sourceWritten) {
			sourceWritten = true;
			writer.writeEntry(index, "src", source.toByteArray());
		}
		// Stops short of the last page, which may still be drawn on.
		while (written < pages.size() - 1) {
			writePage(written);
		}
	}

	private void writePage(int i) throws IOException {
		JpdPageGraphics page = (JpdPageGraphics) pages.get(i);
		writer.writeEntry(index, "page/" + i, page.writeOps());
		// Only the drawing is dropped; the links, widgets and other lists stay for toXml.
		page.ops = null;
		written = i + 1;
	}

	JpdPageGraphics getPage(int i) {
		return (JpdPageGraphics) pages.get(i);
	}

	int getPageCount() {
		return pages.size();
	}

	// ---- metadata

	Document toXml() {
		Element root = DocumentHelper.createElement("jpd");
		root.addAttribute("width", String.valueOf(width));
		root.addAttribute("height", String.valueOf(height));
		root.addAttribute("title", title);
		root.addAttribute("author", author);
		root.addAttribute("organization", organization);
		root.addAttribute("description", description);
		root.addAttribute("id", id);
		root.addAttribute("action", action);
		root.addAttribute("printBack", String.valueOf(printBack));
		root.addAttribute("embedFont", String.valueOf(embedFont));
		root.addAttribute("viewerType", String.valueOf(viewerType));
		root.addAttribute("withViewer", String.valueOf(withViewer));
		// Guards a null thumb, which read can set from a missing thumb element.
		root.addElement("thumb").setText(thumb == null ? "" : thumb);
		for (int i = 0; i < pages.size(); i++) {
			JpdPageGraphics page = getPage(i);
			Element pe = root.addElement("page");
			for (int j = 0; j < page.links.size(); j++) {
				Object[] link = (Object[]) page.links.get(j);
				// A link is {href, Shape}, and its path becomes the element text; a tip stores the
				// text in element text and the path in an attribute.
				pe.addElement("link").addAttribute("href", (String) link[0]).setText(toPath((Shape) link[1]));
			}
			for (int j = 0; j < page.anchors.size(); j++) {
				Object[] anchor = (Object[]) page.anchors.get(j);
				pe.addElement("anchor").addAttribute("name", (String) anchor[0]).setText(toPath((Shape) anchor[1]));
			}
			for (int j = 0; j < page.tips.size(); j++) {
				Object[] tip = (Object[]) page.tips.get(j);
				pe.addElement("tip").addAttribute("path", toPath((Shape) tip[1])).setText((String) tip[0]);
			}
			for (int j = 0; j < page.widgets.size(); j++) {
				Item item = (Item) page.widgets.get(j);
				Element we = pe.addElement("widget");
				we.addAttribute("name", item.name);
				we.addAttribute("type", item.type);
				// Written as "x,y,w,h", the same order that read splits it back into.
				we.addAttribute("bounds", item.bounds.x + "," + item.bounds.y + "," + item.bounds.width + "," + item.bounds.height);
				Iterator it = item.attrs.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry e = (Map.Entry) it.next();
					// Every attribute is written through String.valueOf, so a null value comes
					// back from read as the text "null".
					we.addElement("att").addAttribute("name", String.valueOf(e.getKey())).setText(String.valueOf(e.getValue()));
				}
			}
			// Items and overlays are String[] {name, value} pairs.
			addPairs(pe, "item", page.items);
			addPairs(pe, "overlay", page.overlays);
		}
		for (int i = 0; i < headings.size(); i++) {
			Heading h = (Heading) headings.get(i);
			root.addElement("heading").addAttribute("id", h.id).addAttribute("text", h.text).addAttribute("page", String.valueOf(h.page))
					.addAttribute("position", String.valueOf(h.position)).addAttribute("level", String.valueOf(h.level));
		}
		return DocumentHelper.createDocument(root);
	}

	private static void addPairs(Element pe, String tag, ArrayList pairs) {
		for (int j = 0; j < pairs.size(); j++) {
			String[] pair = (String[]) pairs.get(j);
			pe.addElement(tag).addAttribute("name", pair[0]).addAttribute("value", pair[1]);
		}
	}

	/**
	 * Reads the first document of a .jpd stream.
	 */
	static Jpd read(InputStream is) throws IOException {
		ZipInputStream zin = new ZipInputStream(is);
		// Only document 0's entries are taken; entries under any other prefix are skipped.
		String prefix = "com/hg/jpd/0/";
		HashMap pageData = new HashMap();
		byte[] src = null;
		Document meta = null;
		ZipEntry en;
		try {
			while ((en = zin.getNextEntry()) != null) {
				String name = en.getName();
				if (!name.startsWith(prefix)) {
					continue;
				}
				name = name.substring(prefix.length());
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of an entry, which ends this loop.
				while ((n = zin.read(buf)) > 0) {
					bytes.write(buf, 0, n);
				}
				if (name.equals("src")) {
					src = bytes.toByteArray();
				} else if (name.equals("jpd.xml")) {
					meta = XmlUtil.createSAXReader().read(new java.io.ByteArrayInputStream(bytes.toByteArray()));
				} else if (name.startsWith("page/")) {
					// Keyed by the index text after "page/", matched below against the position of
					// each page element.
					pageData.put(name.substring(5), bytes.toByteArray());
				}
			}
		} catch (org.dom4j.DocumentException e) {
			throw new IOException(e.getMessage());
		} finally {
			zin.close();
		}
		// jpd.xml is required, while src and the page entries are optional.
		if (meta == null) {
			throw new IOException("not a jpd document");
		}
		Element root = meta.getRootElement();
		// width and height must be present for the parse to succeed; the other attributes have
		// defaults.
		Jpd jpd = new Jpd(Double.parseDouble(root.attributeValue("width")), Double.parseDouble(root.attributeValue("height")));
		jpd.title = root.attributeValue("title", "");
		jpd.author = root.attributeValue("author", "");
		jpd.organization = root.attributeValue("organization", "");
		jpd.description = root.attributeValue("description", "");
		jpd.id = root.attributeValue("id", "");
		jpd.action = root.attributeValue("action", "");
		jpd.printBack = "true".equals(root.attributeValue("printBack"));
		jpd.embedFont = "true".equals(root.attributeValue("embedFont"));
		jpd.viewerType = Integer.parseInt(root.attributeValue("viewerType", "0"));
		jpd.withViewer = "true".equals(root.attributeValue("withViewer"));
		jpd.thumb = root.elementText("thumb");
		if (src != null) {
			// Copies the source back in so that a document written again keeps it.
			jpd.addSource().write(src);
		}
		List pes = root.elements("page");
		for (int i = 0; i < pes.size(); i++) {
			Element pe = (Element) pes.get(i);
			JpdPageGraphics page = new JpdPageGraphics(jpd);
			byte[] data = (byte[]) pageData.get(String.valueOf(i));
			// A page element with no matching entry gets no readOps call and keeps only its
			// XML-listed parts.
			if (data != null) {
				page.readOps(data);
			}
			// Children are read in document order, and their tag chooses the add method.
			List es = pe.elements();
			for (int j = 0; j < es.size(); j++) {
				Element e = (Element) es.get(j);
				String tag = e.getName();
				if (tag.equals("link")) {
					page.addLink(e.attributeValue("href"), parsePath(e.getText()));
				} else if (tag.equals("anchor")) {
					page.addAnchor(e.attributeValue("name"), parsePath(e.getText()));
				} else if (tag.equals("tip")) {
					page.addTip(e.getText(), parsePath(e.attributeValue("path")));
				} else if (tag.equals("widget")) {
					String[] b = e.attributeValue("bounds").split(",");
					HashMap attrs = new HashMap();
					List atts = e.elements("att");
					for (int k = 0; k < atts.size(); k++) {
						Element a = (Element) atts.get(k);
						attrs.put(a.attributeValue("name"), a.getText());
					}
					page.addWidget(e.attributeValue("type"), new Rectangle(Integer.parseInt(b[0]), Integer.parseInt(b[1]),
							Integer.parseInt(b[2]), Integer.parseInt(b[3])), e.attributeValue("name"), attrs);
				} else if (tag.equals("item")) {
					page.addItem(e.attributeValue("name"), e.attributeValue("value"));
				} else if (tag.equals("overlay")) {
					page.addOverlay(e.attributeValue("name"), e.attributeValue("value"));
				}
			}
			jpd.pages.add(page);
		}
		List hs = root.elements("heading");
		for (int i = 0; i < hs.size(); i++) {
			Element h = (Element) hs.get(i);
			// Headings are added after all pages, using the same fields that toXml wrote.
			jpd.addHeading(h.attributeValue("id"), h.attributeValue("text"), Integer.parseInt(h.attributeValue("page")),
					Double.parseDouble(h.attributeValue("position")), Integer.parseInt(h.attributeValue("level")));
		}
		return jpd;
	}

	/**
	 * A shape as SVG-like path data: "M x y L x y Q .. C .. Z".
	 */
	private static String toPath(Shape s) {
		StringBuffer sb = new StringBuffer();
		PathIterator it = s.getPathIterator(null);
		// Six floats is enough for a cubic segment, the largest.
		float[] c = new float[6];
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			int n = 0;
			if (type == PathIterator.SEG_MOVETO) {
				sb.append("M");
				n = 2;
			} else if (type == PathIterator.SEG_LINETO) {
				sb.append("L");
				n = 2;
			} else if (type == PathIterator.SEG_QUADTO) {
				sb.append("Q");
				n = 4;
			} else if (type == PathIterator.SEG_CUBICTO) {
				sb.append("C");
				n = 6;
			} else {
				// SEG_CLOSE is the only other kind, and it carries no coordinates.
				sb.append("Z");
			}
			for (int i = 0; i < n; i++) {
				// For example, a line from (1,2) to (3,4) gives "M 1.0 2.0 L 3.0 4.0".
				sb.append(' ').append(c[i]);
			}
			sb.append(' ');
			it.next();
		}
		return sb.toString().trim();
	}

	private static Shape parsePath(String d) {
		GeneralPath p = new GeneralPath();
		// An empty text splits to one empty token, which stops the loop at once and yields an
		// empty path.
		String[] t = d.trim().split("\\s+");
		int i = 0;
		while (i < t.length && t[i].length() > 0) {
			String cmd = t[i++];
			if (cmd.equals("M")) {
				p.moveTo(Float.parseFloat(t[i]), Float.parseFloat(t[i + 1]));
				i += 2;
			} else if (cmd.equals("L")) {
				p.lineTo(Float.parseFloat(t[i]), Float.parseFloat(t[i + 1]));
				i += 2;
			} else if (cmd.equals("Q")) {
				p.quadTo(Float.parseFloat(t[i]), Float.parseFloat(t[i + 1]), Float.parseFloat(t[i + 2]), Float.parseFloat(t[i + 3]));
				i += 4;
			} else if (cmd.equals("C")) {
				p.curveTo(Float.parseFloat(t[i]), Float.parseFloat(t[i + 1]), Float.parseFloat(t[i + 2]), Float.parseFloat(t[i + 3]),
						Float.parseFloat(t[i + 4]), Float.parseFloat(t[i + 5]));
				i += 6;
			} else {
				// Any token other than M, L, Q or C, including Z, closes the path.
				p.closePath();
			}
		}
		return p;
	}
}
