package com.hg.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.hg.util.ConnectionInfo;
import com.hg.util.FileHandle;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;
import com.hg.util.XmlUtil;

/**
 * Reads and writes documents as .xdoc XML. The root <xdoc> carries the document properties as
 * attributes; its children are <paper> (the page setup), <params>, <rowsets> and <conns> (lists
 * of <param>, <rowset> and <conn>), <xdata> (the XML data), <back> and <front> (the page cells)
 * and <body> (the body cell's attributes around the paragraphs and then the floating cells).
 * Each element is written under its kind with the values of getAttributes() as attributes; text
 * and char elements keep their text as content, and a cell's embedded document (owner) is a nested
 * <xdoc>. XdocCodec maps the same tree to JSON.
 */
public class AttributeUtil {
	// the element classes whose kinds name the tags; for a kind used twice the first class wins
	private static final String[] ELEMENT_CLASSES = {"Paragraph2", "TextRun2", "ShapeText", "Cell2", "DataCell",
			"TableElement", "InputElement", "ImageElement", "CheckboxCell", "ArcConstants", "PolygonElement",
			"ChartItem", "CdocComponent", "HttpElement", "ArrowLine", "BarcodeElement", "ExtElement", "GroupRef",
			"PatternShape", "GroupCell", "LoopShape", "RepeatBlock", "WhileBlock", "DataSetComponent", "CrossTab",
			"GroupSet", "PageSetComponent", "TocDocument", "DictionaryElement", "SwitchField", "SpaceCell",
			"TarShapeSettings"};
	// element class by tag
	private static HashMap classes;

	private static synchronized HashMap getClasses() {
		if (classes == null) {
			HashMap map = new HashMap();
			Document2 doc = new Document2();
			for (int i = 0; i < ELEMENT_CLASSES.length; i++) {
				try {
					Class cl = Class.forName("com.hg.doc." + ELEMENT_CLASSES[i]);
					Element3 e = (Element3) cl.getConstructor(new Class[]{Document2.class}).newInstance(new Object[]{doc});
					if (e.kind != null && !map.containsKey(e.kind))
						map.put(e.kind, cl);
				} catch (Throwable ex) {
					// a class that cannot be built is left out
				}
			}
			classes = map;
		}
		return classes;
	}

	// ---- writing ----

	public static Document toXmlDocument(Document2 doc) {
		Element root = DocumentHelper.createElement("xdoc");
		addAttributes(root, doc.properties);
		PageSetup ps = doc.getPageSetup();
		root.addElement("paper").addAttribute("name", ps.paperName).addAttribute("width", String.valueOf(ps.width))
				.addAttribute("height", String.valueOf(ps.height))
				.addAttribute("left", String.valueOf(ps.getLeftMargin()))
				.addAttribute("top", String.valueOf(ps.getTopMargin()))
				.addAttribute("right", String.valueOf(ps.getRightMargin()))
				.addAttribute("bottom", String.valueOf(ps.getBottomMargin()));
		if (doc.params.size() > 0) {
			Element list = root.addElement("params");
			for (int i = 0; i < doc.params.size(); i++) {
				ExtAttribute a = (ExtAttribute) doc.params.get(i);
				list.addElement("param").addAttribute("name", a.name).addAttribute("value", a.value)
						.addAttribute("type", a.type).addAttribute("caption", a.caption)
						.addAttribute("option", a.option).addAttribute("alias", a.alias);
			}
		}
		Element list = null;
		for (Iterator it = new TreeMap(doc.rowSets).values().iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof RowSetDef) {
				RowSetDef r = (RowSetDef) o;
				if (list == null)
					list = root.addElement("rowsets");
				list.addElement("rowset").addAttribute("name", r.name).addAttribute("conn", r.conn)
						.addAttribute("sql", r.sql).addAttribute("params", r.params);
			}
		}
		list = null;
		for (Iterator it = new TreeMap(doc.connections).values().iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof ConnectionInfo) {
				ConnectionInfo c = (ConnectionInfo) o;
				if (list == null)
					list = root.addElement("conns");
				list.addElement("conn").addAttribute("name", c.name).addAttribute("driver", c.driver)
						.addAttribute("url", c.url).addAttribute("user", c.user).addAttribute("password", c.password)
						.addAttribute("minConn", String.valueOf(c.minConn))
						.addAttribute("maxConn", String.valueOf(c.maxConn));
			}
		}
		if (doc.xdata != null && doc.xdata.getRootElement() != null)
			root.addElement("xdata").add(doc.xdata.getRootElement().createCopy());
		// the embedded fonts: name and font file as FontResource keeps it (a zipped data URI)
		list = doc.fontResources.size() > 0 ? root.addElement("fonts") : null;
		for (int i = 0; i < doc.fontResources.size(); i++) {
			FontResource f = (FontResource) doc.fontResources.get(i);
			list.addElement("font").addAttribute("name", f.getName()).setText(f.readFontFile());
		}
		root.add(toElement("back", doc.backElement));
		root.add(toElement("front", doc.frontElement));
		Element body = root.addElement("body");
		addAttributes(body, doc.body.getAttributes());
		for (int i = 0; i < doc.paragraphs.size(); i++)
			body.add(toElement((Element3) doc.paragraphs.get(i)));
		for (int i = 0; i < doc.elements.size(); i++)
			body.add(toElement((Element3) doc.elements.get(i)));
		return DocumentHelper.createDocument(root);
	}

	public static Element toElement(Element3 e) {
		return toElement(e.kind, e);
	}

	private static Element toElement(String tag, Element3 e) {
		Element el = DocumentHelper.createElement(tag);
		HashMap attrs = e.getAttributes();
		Object text = e instanceof TextRun2 ? attrs.remove(Element3.TYPE_TEXT) : null;
		addAttributes(el, attrs);
		if (text != null)
			el.setText(text.toString());
		// a table cell holding another element writes that element's content
		Element3 content = e instanceof DataCell ? ((DataCell) e).resolveInner() : e;
		for (int i = 0; i < content.children.size(); i++)
			el.add(toElement((Element3) content.children.get(i)));
		if (e instanceof Cell2 && ((Cell2) e).owner != null)
			el.add(toXmlDocument(((Cell2) e).owner).getRootElement().detach());
		return el;
	}

	// in key order, so that the same values always give the same XML; null values and elements (a
	// cell's inner element travels in its map) are left out
	private static void addAttributes(Element el, Map attrs) {
		for (Iterator it = new TreeMap(attrs).entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			if (en.getValue() != null && !(en.getValue() instanceof Element3))
				el.addAttribute(en.getKey().toString(), en.getValue().toString());
		}
	}

	/**
	 * The XML text of a Document2 (with the XML declaration) or of an Element3.
	 */
	public static String toXml(Object o) {
		StringWriter sw = new StringWriter();
		try {
			XMLWriter w = createWriter(sw);
			if (o instanceof Document2)
				w.write(toXmlDocument((Document2) o));
			else
				w.write(toElement((Element3) o));
			w.flush();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return sw.toString();
	}

	// line breaks and tabs in attribute values are written as character references, so they survive parsing
	private static XMLWriter createWriter(Writer out) {
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		return new XMLWriter(out, format) {
			protected String escapeAttributeEntities(String text) {
				return XmlUtil.attEncode(text);
			}
		};
	}

	/**
	 * Writes the XML in UTF-8; the stream is flushed, not closed.
	 */
	public static void saveDocument(Document2 doc, OutputStream stream) throws HgException {
		try {
			XMLWriter w = createWriter(new OutputStreamWriter(stream, "UTF-8"));
			w.write(toXmlDocument(doc));
			w.flush();
		} catch (IOException ex) {
			throw new HgException(ex);
		}
	}

	public static void saveDocument(Document2 doc, String path) throws HgException {
		try {
			OutputStream out = new FileHandle(path).openOutputStream();
			try {
				saveDocument(doc, out);
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			throw new HgException(ex);
		}
	}

	// ---- reading ----

	public static Document2 parseDocument(String xml) throws HgException {
		try {
			return fromElement(XmlUtil.parseText(xml).getRootElement());
		} catch (DocumentException ex) {
			throw new HgException(ex);
		}
	}

	public static Document2 readDocument(InputStream stream) throws HgException {
		try {
			return fromElement(XmlUtil.createSAXReader().read(stream).getRootElement());
		} catch (DocumentException ex) {
			throw new HgException(ex);
		}
	}

	public static Document2 loadDocument(String path) throws HgException {
		try {
			InputStream in = new FileHandle(path).openStream();
			try {
				return readDocument(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * A document from its <xdoc> element. Any other element is read as the single content item of
	 * a new document.
	 */
	public static Document2 fromElement(Element root) throws HgException {
		Document2 doc = new Document2();
		if (!root.getName().equals("xdoc")) {
			addContent(doc, fromXml(doc, root));
			return doc;
		}
		doc.properties.putAll(attributesOf(root));
		doc.scale = NumberUtil.parseDouble(doc.properties.get("scale"), doc.scale);
		for (Iterator it = root.elementIterator(); it.hasNext();) {
			Element el = (Element) it.next();
			String tag = el.getName();
			if (tag.equals("paper")) {
				PageSetup ps = doc.getPageSetup();
				ps.paperName = el.attributeValue("name", ps.paperName);
				ps.width = intOf(el, "width", ps.width);
				ps.height = intOf(el, "height", ps.height);
				ps.setLeftMargin(intOf(el, "left", ps.getLeftMargin()));
				ps.setTopMargin(intOf(el, "top", ps.getTopMargin()));
				ps.setRightMargin(intOf(el, "right", ps.getRightMargin()));
				ps.setBottomMargin(intOf(el, "bottom", ps.getBottomMargin()));
			} else if (tag.equals("params")) {
				for (Iterator it2 = el.elementIterator("param"); it2.hasNext();) {
					Element p = (Element) it2.next();
					ExtAttribute a = new ExtAttribute(p.attributeValue("name", ""), p.attributeValue("value", ""),
							p.attributeValue("caption", ""));
					a.type = p.attributeValue("type", a.type);
					a.option = p.attributeValue("option", "");
					a.alias = p.attributeValue("alias", "");
					doc.params.add(a);
				}
				doc.updateParams();
			} else if (tag.equals("rowsets")) {
				for (Iterator it2 = el.elementIterator("rowset"); it2.hasNext();) {
					Element r = (Element) it2.next();
					RowSetDef def = new RowSetDef(doc, r.attributeValue("name", ""), r.attributeValue("conn", ""),
							r.attributeValue("sql", ""), r.attributeValue("params", ""));
					doc.rowSets.put(def.name, def);
				}
			} else if (tag.equals("conns")) {
				for (Iterator it2 = el.elementIterator("conn"); it2.hasNext();) {
					Element c = (Element) it2.next();
					ConnectionInfo info = new ConnectionInfo(c.attributeValue("name", ""), c.attributeValue("driver", ""),
							c.attributeValue("url", ""), c.attributeValue("user", ""), c.attributeValue("password", ""),
							intOf(c, "minConn", 0), intOf(c, "maxConn", 0));
					doc.connections.put(info.name, info);
				}
			} else if (tag.equals("xdata")) {
				if (el.elements().size() > 0)
					doc.xdata = DocumentHelper.createDocument(el.elements().get(0).createCopy());
			} else if (tag.equals("fonts")) {
				for (Iterator it2 = el.elementIterator("font"); it2.hasNext();) {
					Element f = (Element) it2.next();
					try {
						doc.fontResources.add(new FontResource(f.attributeValue("name"), f.getTextTrim()));
					} catch (Exception ex) {
						throw new HgException(ex);
					}
				}
			} else if (tag.equals("back")) {
				doc.backElement = readCell(doc, el);
			} else if (tag.equals("front")) {
				doc.frontElement = readCell(doc, el);
			} else if (tag.equals("body")) {
				HashMap attrs = attributesOf(el);
				if (!attrs.containsKey("name"))
					attrs.put("name", "body");
				doc.body = new Cell2(doc, attrs);
				for (Iterator it2 = el.elementIterator(); it2.hasNext();)
					addContent(doc, fromXml(doc, (Element) it2.next()));
			} else {
				addContent(doc, fromXml(doc, el));
			}
		}
		return doc;
	}

	private static Cell2 readCell(Document2 doc, Element el) throws HgException {
		HashMap attrs = attributesOf(el);
		if (!attrs.containsKey("name"))
			attrs.put("name", el.getName());
		Cell2 cell = new Cell2(doc, attrs);
		readChildren(doc, el, cell);
		return cell;
	}

	// paragraphs and runs go to the flowing content, everything else floats
	private static void addContent(Document2 doc, Element3 e) {
		if (e instanceof Paragraph2) {
			doc.paragraphs.add(e);
		} else if (e instanceof TextRun2) {
			Paragraph2 p = new Paragraph2(doc);
			p.children.add(e);
			doc.paragraphs.add(p);
		} else if (e != null) {
			doc.elements.add(e);
		}
	}

	/**
	 * The element el describes, built in doc with the (Document2, HashMap) constructor of the
	 * class its tag names; null for a tag that names no element.
	 */
	public static Element3 fromXml(Document2 doc, Element el) throws HgException {
		Class cl = (Class) getClasses().get(el.getName());
		if (cl == null)
			return null;
		HashMap attrs = attributesOf(el);
		if (TextRun2.class.isAssignableFrom(cl))
			attrs.put(Element3.TYPE_TEXT, el.getText());
		Element3 e;
		try {
			Constructor co = cl.getConstructor(new Class[]{Document2.class, HashMap.class});
			e = (Element3) co.newInstance(new Object[]{doc, attrs});
		} catch (Exception ex) {
			throw new HgException(ex);
		}
		readChildren(doc, el, e);
		return e;
	}

	private static void readChildren(Document2 doc, Element el, Element3 parent) throws HgException {
		for (Iterator it = el.elementIterator(); it.hasNext();) {
			Element childEl = (Element) it.next();
			if (childEl.getName().equals("xdoc") && parent instanceof Cell2) {
				((Cell2) parent).owner = fromElement(childEl);
				continue;
			}
			Element3 child = fromXml(doc, childEl);
			// a table cell holding another element is written under that element's tag
			if (parent instanceof TableElement && child instanceof Cell2 && !(child instanceof DataCell)) {
				DataCell cell = new DataCell(doc, attributesOf(childEl));
				cell.setInner((Cell2) child);
				child = cell;
			}
			if (child != null)
				parent.children.add(child);
		}
	}

	private static HashMap attributesOf(Element el) {
		HashMap map = new HashMap();
		for (Iterator it = el.attributeIterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			map.put(a.getName(), a.getValue());
		}
		return map;
	}

	private static int intOf(Element el, String name, int defaultValue) {
		return NumberUtil.toInt(el.attributeValue(name), defaultValue);
	}
}
