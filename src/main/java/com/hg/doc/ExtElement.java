/*
 * Hosts a pluggable drawing object, an ExtEle, inside a document block, chosen by a named
 * definition from an XML catalogue. The catalogue is parsed into the static definitions list, from
 * a system property when that is set, otherwise from the configured or bundled extele.xml; each
 * entry gives a class name, icon, value attribute and default attributes. setAttributes resolves
 * the type, creates the class reflectively and merges the definition's defaults with the given
 * attributes. Shape, painting, sizing and setValue then delegate to that object. A class that
 * cannot be created is replaced by a TextElement2 built from an error message.
 */
package com.hg.doc;

import com.hg.swing.BoundedItem;
import com.hg.util.HgConfig;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.Messages;
import com.hg.util.MapUtil;
import com.hg.util.StrUtil;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;
import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 自定义元素。
 * 自定义元素的渲染类应当继承com.hg.xdoc.ExtEle。
 */
public class ExtElement extends BackgroundBlock {

	/** 默认定义文件 */
	static public final String DEFAULT_CONF_URL = "class://com.hg.doc.Res/conf/extele.xml";
	/** 元素的显示对象实例 */
	private ExtEle extEle;
	/** 显示对象来源定义 */
	private ListItem definition;
	/** 自定义元素属性 */
	private HashMap attributes;
	/** 默认绘图用笔刷 */
	static public BasicStroke stroke = new BasicStroke();
	/** 默认的定义名称 */
	static public String currentName = "tick";
	/**
	 * Shared by all elements; null until getDefinitions or findDefinition triggers loading, and
	 * replaced as a whole by parseDefinitions.
	 */
	static public ArrayList definitions;

	/**
	 * Falls back to the currentName definition when no type attribute has chosen one.
	 */
	public ExtEle getExtEle() {
		if (extEle == null)
			loadDefinition(currentName);
		return extEle;
	}

	protected Element3 createCopy(Document2 context) {
		return new ExtElement(context, getAttributes());
	}

	public Object clone() {
		return new ExtElement(context, getAttributes());
	}

	public ExtElement(Document2 context, HashMap attributes) {
		super(context, attributes);
	}

	public ExtElement(Document2 context) {
		super(context);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "ext";
	}

	/**
	 * 获得元素属性
	 * @see #applyAttributes
	 */
	public HashMap getAttributes() {
		// The cached map holds the definition defaults overlaid with set attributes; a clone is
		// returned, and superclass attributes win on key clashes.
		if (attributes == null) {
			attributes = toAttributeMap(definition);
		}
		HashMap result = (HashMap) attributes.clone();
		result.putAll(super.getAttributes());
		return result;
	}

	/**
	 * 应用元素属性
	 * @see #getAttributes
	 */
	public void setAttributes(HashMap attributes) {
		super.setAttributes(attributes);

		// type takes precedence over xtype, then xname.
		if (attributes.containsKey("type"))
			loadDefinition(MapUtil.getString(attributes, "type", ""));
		else if (attributes.containsKey("xtype"))
			loadDefinition(MapUtil.getString(attributes, "xtype", ""));
		else if (attributes.containsKey("xname"))
			loadDefinition(MapUtil.getString(attributes, "xname", ""));
		// Definition defaults come first, then every given attribute overwrites them, including
		// the base block's keys.
		if (this.attributes == null)
			this.attributes = toAttributeMap(definition);
		this.attributes.putAll(attributes);
	}

	/**
	 * Default attribute values of a named definition without the type key; an unknown name gives
	 * an empty map.
	 */
	public static Map attributesOf(String name) {
		Map attrs = toAttributeMap(findDefinition(name));
		attrs.remove("type");
		return attrs;
	}

	/**
	 * Each ExtAttribute adds name → default value, and type is set to the definition name; a null
	 * definition gives an empty map.
	 */
	private static HashMap toAttributeMap(ListItem definition) {
		HashMap result = new HashMap();
		if (definition != null) {
			for (int i = 0; i < definition.children.size(); i++) {
				ExtAttribute attr = (ExtAttribute) definition.children.get(i);
				result.put(attr.name, attr.value);
			}

			result.put("type", definition.name);
		}
		return result;
	}

	/**
	 * 查找定义项目
	 * @return 如果没有找到, 返回null.
	 */
	public static ListItem findDefinition(String name) {
		// Loading errors are only logged; the scan matches on ListItem.toString, and the first
		// equal entry wins.
		try {
			getDefinitions();
		} catch (HgException e) {
			HgLogger.error(e);
		}
		for (int i = 0; i < definitions.size(); i++) {
			ListItem item = (ListItem) definitions.get(i);
			if (item.toString().equals(name)) {
				return item;
			}
		}
		return null;
	}

	public ListItem getDefinition() {
		return this.definition;
	}

	/**
	 * 加载并实例化自定义显示对象
	 */
	private void loadDefinition(String name) {
		// Reloads only when the name differs from the current definition; the attributes then
		// reset to that definition's defaults, dropping earlier values.
		if (definition == null || !definition.name.equals(name)) {
			definition = findDefinition(name);
			attributes = toAttributeMap(definition);
			if (definition != null) {
				// A non-empty class name is created with its no-arg constructor; an empty one gets
				// a plain ExtEle.
				if (definition.value.length() > 0) {
					try {
						extEle = (ExtEle) Class.forName(definition.value)
								.newInstance();
						extEle.setEle(this);
					} catch (Throwable e) {
						extEle = new TextElement2(Messages.translate(
								"doc.InstanceExtError", new String[] { name,
										definition.value })
								+ ":" + e.getMessage());
					}
				} else {
					extEle = new ExtEle();
					extEle.setEle(this);
				}
			}
		}
		// If no renderer exists yet, the name itself is tried as an ExtEle class name; an empty
		// name leaves extEle null.
		if (extEle == null && name.length() > 0) {
			try {
				extEle = (ExtEle) Class.forName(name).newInstance();
				extEle.setEle(this);
			} catch (Throwable e) {
				extEle = new TextElement2(Messages.getText("doc.InvalidExt", name));
			}
		}
	}

	public Shape getOutlineShape() {
		try {
			Shape shape = getExtEle().getShape();
			// Renderer shapes are scaled to cover the margin: width 100 with margin 10 scales x by
			// 100/80 = 1.25.
			if (shape != null && margin != 0) {
				AffineTransform transform = new AffineTransform();
				transform.scale((double) width / (width - margin * 2),
						(double) height / (height - margin * 2));
				shape = transform.createTransformedShape(shape);
			}
			if (shape == null)
				shape = super.getOutlineShape();
			return shape;
		} catch (Throwable e) {
			return super.getOutlineShape();
		}
	}

	protected void paintContent(Graphics2D g, Shape shape) {
		try {
			// The shared default stroke is set before each paint, so renderers start from it.
			g.setStroke(stroke);

			ExtEle ext = getExtEle();
			if (ext != null)
				ext.paint(g);
		} catch (Throwable e) {
			DocGraphics.drawError(g, e);
		}
	}

	public static ArrayList getDefinitions() throws HgException {
		if (definitions == null)
			loadDefinitions();
		return definitions;
	}

	public static void loadDefinitions() {
		InputStream in = null;
		// A non-empty doc.sextele property supplies the catalogue bytes; if decoding fails, in
		// stays null and the configured file is read instead.
		if (SysMgr.getProperty("doc.sextele", "").length() > 0) {
			try {
				in = new ByteArrayInputStream(StrUtil.decodeBytes(SysMgr
						.getProperty("doc.sextele", "")));
			} catch (Exception e) {
			}
		}
		parseDefinitions(in);
	}

	/**
	 * 解析定义
	 */
	public static void parseDefinitions(InputStream is) {
		definitions = new ArrayList();
		SAXReader reader = XmlUtil.createSAXReader();
		try {
			Document document;
			if (is != null)
				document = reader.read(is);
			else
				document = reader.read(HgConfig.getConfIn("doc.extele",
						DEFAULT_CONF_URL));
			Element root = document.getRootElement();
			List eles = root.selectNodes("extele");
			// currentName becomes the first entry's name, or stays empty when the catalogue has
			// none.
			currentName = "";
			boolean isChinese = Messages.isChinese();
			for (Iterator i = eles.iterator(); i.hasNext();) {
				Element element = (Element) i.next();
				ListItem item = new ListItem();
				item.name = element.attributeValue("name", "");
				if (currentName.length() == 0)
					currentName = item.name;
				item.label = Messages.chooseByLocale(element.attributeValue("caption", item.name), StrUtil.toCaption(item.name));
				item.value = element.attributeValue("class", "");
				item.hint = element.attributeValue("icon", "extele");
				item.code = element.attributeValue("valueAttribute", "value");
				item.children = new ArrayList();
				List attributes = element.selectNodes("attribute");
				for (Iterator iter = attributes.iterator(); iter.hasNext();) {
					Element attr = (Element) iter.next();
					Map map = XmlHelper.attributeMap(attr);
					ExtAttribute xattr = new ExtAttribute();
					xattr.name = MapUtil.getString(map, "name", "");
					// For Chinese, the caption comes from the XML; other locales call localize on
					// the attribute instead.
					if (isChinese)
						xattr.caption = MapUtil.getString(map, "caption", "");
					xattr.value = MapUtil.getString(map, "value", "");
					xattr.type = MapUtil.getString(map, "inputType", "text");
					xattr.option = MapUtil.getString(map, "option", "");
					if (!isChinese)
						xattr.localize();
					item.children.add(xattr);
				}
				definitions.add(item);
			}
		} catch (Exception e) {
			// Parse errors are logged, and definitions keeps the entries read so far.
			HgLogger.error(e);
		}
	}

	/**
	 * The renderer's preferred size is used only under autosize, with no Cell2 child and a
	 * non-zero size; otherwise the base sizing runs.
	 */
	public void autoSize() {
		boolean hasCell = false;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Cell2) {
				hasCell = true;
				break;
			}
		}

		if (getExtEle() != null) {
			Dimension dim = getExtEle().getPreferredSize();
			if (!hasCell && (dim.width != 0 || dim.height != 0)
					&& sizeMode.equals("autosize") && !isSizeFixed(this)) {
				width = dim.width;
				height = dim.height;
				return;
			}
		}
		super.autoSize();
	}

	/**
	 * Id $SIGN$ records a signature area under the element name; any other id becomes a link
	 * qualified with that name. Shapes pass through g's current transform, and nothing is recorded
	 * without a renderer.
	 */
	public void registerShape(Graphics2D g, Rectangle2D shape, String id) {
		if (context.renderer != null) {
			if (id.equals("$SIGN$"))
				context.renderer.signatures
						.add(new BoundedItem(name, g.getTransform()
								.createTransformedShape(shape)));
			else
				context.renderer.links.add(new BoundedItem(IdUtil.qualify(id, name), g
						.getTransform().createTransformedShape(shape)));
		}
	}

	/**
	 * Returns the live map, not a copy; it may be null before attributes are set or a definition
	 * loads.
	 */
	public Map getAttributeMap() {
		return attributes;
	}

	@Override
	protected void setValue(String value) {
		// When the renderer reports a value attribute name, the value goes to that attribute;
		// otherwise the base handling applies.
		String valueName = getExtEle().getValueName();
		if (valueName.length() > 0)
			setAttribute(valueName, value);
		else
			super.setValue(value);
	}

	public String getIconName() {
		return definition != null ? definition.hint : "extele";
	}

	public String getTypeName() {
		return definition != null ? definition.name : "";
	}
}
