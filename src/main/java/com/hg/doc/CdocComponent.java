package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
	Represents a component that embeds another document.
 */
public class CdocComponent extends ImageItem
{
	public String src;     // the source of the document
	public String format;  // the format of the document pointed by 'src'
	public String tarType; // the target type: cdoc, page, text or content
	public String run;     // whether the document is run before it is embedded. Default is true
	public String fontName;
	public String fontSize;
	public int lineSpacing;
	public String indent;     // left and right indent, separated by a comma

	public Cell2 headingStyle;
	public Cell2 bodyStyle;
	public Cell2 footerStyle;
	public PageSetup pageLayout;
	// a parameter (ExtAttribute) the embedded document offers to the host; FieldTree adds it on drop
	public ExtAttribute parameter;

	/**
	 * Setting any of these attributes discards cachedDoc, because they change the built content.
	 */
	private static String[] paramNames = new String[] {
		"param", "src", "format", "tarType", "run", "fontName", "fontSize", "lineSpacing", "indent"
	};

	public Cell2 cachedDoc = null;

	protected Element3 createCopy(Document2 context) {
		return new CdocComponent(context, getAttributes());
	}

	public CdocComponent(Document2 context, HashMap map) {
		super(context, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "cdoc";
		src = "";
		format = "";
		tarType = "content";
		href = null;
		run = "true";
		fontName = "";
		fontSize = "";
		lineSpacing = 0;
		indent = "";
	}

	/**
		Create an empty document component
	 */
	public CdocComponent(Document2 context) {
		super(context);
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		src = MapUtil.getString(map, "src", src);
		// A new src drops the thumbnail so renderImage draws it again.
		if (map.containsKey("src")) thumbnail = null;
		format = MapUtil.getString(map, "format", format);
		tarType = MapUtil.getString(map, "tarType", tarType);
		run = MapUtil.getString(map, "run", run);
		fontName = MapUtil.getString(map, "fontName", fontName);
		fontSize = MapUtil.getString(map, "fontSize", fontSize);
		lineSpacing = MapUtil.getInt(map, "lineSpacing", lineSpacing);
		indent = MapUtil.getString(map, "indent", indent);
		if (cachedDoc != null) {
			for (int i = 0; i < paramNames.length; i++) {
				if (map.containsKey(paramNames[i])) {
					cachedDoc = null;
					break;
				}
			}
		}
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("src", src);
		map.put("format", format);
		map.put("tarType", tarType);
		map.put("run", run);
		map.put("fontName", fontName);
		map.put("fontSize", fontSize);
		map.put("lineSpacing", String.valueOf(lineSpacing));
		map.put("indent", String.valueOf(indent));
		map.putAll(attributes);
		return map;
	}

	public Object clone() {
		CdocComponent copy = new CdocComponent(context, getAttributes());
		if (owner != null) {
			try {
				// Deep copy through a DOM round trip so the clone does not share the embedded
				// document. If the round trip fails, the copy falls back to sharing it.
				copy.owner = AttributeUtil.fromElement(AttributeUtil.toXmlDocument(owner).getRootElement());
			} catch (Exception e) {
				copy.owner = owner;
			}
		}
		return copy;
	}

	/**
		Builds the child document using the specified connection conn.
	 */
	public Element3 render(DbConnection conn) throws HgException {
		CdocComponent proc = (CdocComponent)super.render(conn);
		proc.owner = owner;
		Document2 child = null;
		Cell2 result;
		if (proc.src.length() > 0 || proc.owner != null) {  // run the component only if it has a source or an embedded document
			child = null;
			// The params are cloned so the child cannot alter the parent's. _xdata and _xdataurl
			// are removed so the child does not inherit the parent's data source.
			HashMap params = (HashMap)context.params.clone();  // clone the context's params and pass it to the child document
			params.remove("_xdata");
			params.remove("_xdataurl");
			parseParams(params, proc.paramString);
			// run defaults to true. The connection's context is saved and restored around the
			// child run. A load or parameter failure becomes an error document instead of
			// propagating.
			if (NumberUtil.toBoolean(proc.run, true)) {
				DocContext2 procContext = DocContext2.getContext(conn);
				try {
					child = proc.loadSource();  // load the source of the child document
					if (child != null) child = Iterators.run(conn, child, params);
				} catch (Exception e) {
					child = BuildInfo.errorDocument(e);
				}
				DocContext2.setContext(conn, procContext);
			} else {
				child = proc.loadSource();
			}
			// The child is kept as the embedded document, and src is cleared so the returned copy
			// does not load it again.
			if (proc.tarType.equals("cdoc")) {  // cdoc - keep the document intact.
				proc.owner = child;
				proc.src = "";
				return proc;
			} else if (proc.tarType.equals("page")) {
				Cell2 newChild = new Cell2(DocContext2.getOuterDoc(conn));
				newChild.href = null;
				// A PageRenderer is constructed here only for its effect on an auto-sized child.
				if (!child.body.sizeMode.equals("normal")) {
					new PageRenderer(child);
				}
				PageSetup ps = child.getPageSetup();
				newChild.width = ps.width;
				newChild.height = ps.height;
				child.backElement.setBounds(0, 0, ps.width, ps.height);
				newChild.children.add(child.backElement);
				Cell2 bodyElem = (Cell2)child.body.clone();
				bodyElem.sizeMode = "normal";  // turn off auto sizing
				bodyElem.setBounds(ps.getPrintableBounds());
				bodyElem.children.addAll(child.paragraphs);
				bodyElem.children.addAll(child.elements);
				newChild.children.add(bodyElem);
				child.frontElement.setBounds(0, 0, ps.width, ps.height);
				newChild.children.add(child.frontElement);
				newChild.setContext(DocContext2.getOuterDoc(conn));
				return newChild;
			} else {
				// The root keeps this component's attributes, and its children are replaced by the
				// child's content. A null child leaves it empty.
				result = new Cell2(DocContext2.getOuterDoc(conn), proc.getAttributes());  // copy the root
				result.children.clear();
				if (child != null) {
					result.children.addAll(child.paragraphs);
					result.children.addAll(child.elements);
				}
				Cell2.finish(result);
			}
		} else {
			result = new Cell2(DocContext2.getOuterDoc(conn), proc.getAttributes());  // copy the root
		}
		// The whole result is replaced by one paragraph holding its text form.
		if (proc.tarType.equals("text")) {
			Paragraph2 paraItem = new Paragraph2(proc.context);
			paraItem.getTextRun().text = result.toString();
			result.children.clear();
			result.children.add(paraItem);
		}
		// The size is taken relative to the default, e.g. 12 against a default of 9 gives 3.
		int sizeDiff = XFont.parseFontSize(proc.fontSize) - XFont.defaultFontSize;
		if (proc.fontName.length() > 0 || sizeDiff != 0 || proc.lineSpacing != 0 || proc.indent.length() > 0) {
			// "10,5" gives left 10 and right 5, while "10" gives left 10 and right 0.
			String[] indents = proc.indent.split(",");
			int indentLeft = 0, indentRight = 0;
			if (indents.length > 0) indentLeft = NumberUtil.toInt(indents[0]);
			if (indents.length > 1) indentRight = NumberUtil.toInt(indents[1]);
			BuildInfo.applyTextStyle(result, proc.fontName, sizeDiff, proc.lineSpacing, indentLeft, indentRight);
		}
		result.layout();
		result.setContext(DocContext2.getOuterDoc(conn));
		return result;
	}

	/**
	 Load the document from the source and format.
	 If no source is specified, it returns the contained document.
	 */
	public Document2 loadSource() {
		// src takes precedence over the embedded document, and a parse error becomes an error
		// document. The result is null when there is neither.
		if (src.length() > 0) {
			try {
				return ZipPageWriter.loadDocument(src, format);
			} catch (Exception e) {
				return BuildInfo.errorDocument(e);
			}
		} else if (owner != null) {
			return owner;
		} else {
			return null;
		}
	}

	protected void setSrc(String src) {
		this.src = src;
	}

	public void renderImage() {
		try {
			BufferedImage image = null;
			// thumbValue text takes precedence. On any exception the previous thumbnail is kept.
			if (thumbValue.length() > 0) {
				image = ImageUtil.loadImage(context, thumbValue, Color.BLACK, Color.WHITE, false);
			} else {
				if (owner != null) {
					image = owner.toImage(true);
				} else if (src.length() > 0) {
					image = BuildInfo.placeholderImage();
				}
			}
			this.thumbnail = image;
		} catch (Exception e) {
		}
	}

	public Cell2 getDocument() {
		// The document is built once with a connection from the context, and the connection is
		// closed afterwards. A failed build caches a plain element instead of retrying. Later
		// calls reapply the attributes and invalidate the cache when the size has changed.
		if (cachedDoc == null) {
			DbConnection conn = Iterators.openConnection(context);
			try {
				cachedDoc = (Cell2)render(conn);
			} catch (Exception e) {
				cachedDoc = new Cell2(context, getAttributes());
			} finally {
				try {conn.close();} catch (Exception e) {};
			}
			return cachedDoc;
		} else {
			if (cachedDoc.width != width || cachedDoc.height != height) cachedDoc.invalidate();
			cachedDoc.setAttributes(getAttributes());
			return cachedDoc;
		}
	}
}
