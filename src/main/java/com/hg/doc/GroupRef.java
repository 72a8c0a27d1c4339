/*
 * Paints a referenced group of shapes into this block's bounds and round-trips its settings
 * through attribute maps. setAttributes takes the group reference from "text" (or "gname" when
 * "text" is absent) and drops the cached group whenever it changes. paintContent resolves the
 * group through GroupLookup, caches it only for XML text, shares this document's state with it and
 * then paints it on a clipped copy of the graphics, scaled or placed by drawType.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

import com.hg.util.MapUtil;

public class GroupRef extends BackgroundBlock {
	
	public String drawType;
	public static String zoomType = "zoom", centerType = "center",
			factType = "fact", adjustType = "adjust";
	public boolean lockRatio;
	public String text;
	// the group built from XML text, kept until the text changes
	public Cell2 cachedElement;
	
	protected Element3 createCopy(Document2 context) {
		return new GroupRef(context, getAttributes());
	}
	
	public Object clone() {
		return new GroupRef(context, getAttributes());
	}
	
	public GroupRef(Document2 context, HashMap map2) { super(context, map2); }
	
	public GroupRef(Document2 context2) { super(context2); }
	
	protected void initDefaults() {
		super.initDefaults();
		
		kind = "group";
		
		fillColor = null;
		
		text = "";
		
		drawType = zoomType;
	}
	
	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		
		// "text" wins over "gname" when both are present.
		if (map.containsKey("text")) {
			text = MapUtil.getString(map, "text", text);
			cachedElement = null;
		} else if (map.containsKey("gname")) {
			text = MapUtil.getString(map, "gname", text);
			cachedElement = null;
		}
		
		drawType = MapUtil.getString(map, "drawType", drawType);
		
		// A true lockRatio always overrides any drawType from the same map.
		if (MapUtil.getBoolean(map, "lockRatio", false)) {
			drawType = adjustType;
		}
	}
	
	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		
		map.put("text", text);
		map.put("drawType", drawType);
		keepFields(map);
		// The raw attribute map is merged last, so its entries replace the values put above under
		// the same keys.
		map.putAll(attributes);
		
		return map;
	}
	
	protected void paintContent(Graphics2D g, Shape s) {
		Cell2 template2 = cachedElement;
		if (template2 == null) {
			template2 = GroupLookup.find(context, text);
			// Only XML text is cached; a name lookup is repeated on every paint.
			if (text.startsWith("<"))
				cachedElement = template2;
		}
		if (template2 == null) return;
		
		template2.context.state = context.state;
		Graphics2D g2 = (Graphics2D)g.create(0, 0, (width + 1), (height + 1));
		if (drawType.startsWith(adjustType)) {
			double r = 1;
			// Scale by the tighter axis, minus insets. Example: group 200x100 in a 100x100 block
			// with no inset gives r = 0.5, h = 0 and v = 25, centring it vertically.
			if ((double)template2.width / template2.height > (double)width / height) {
				r = (double)(width - inset * 2) / template2.width;
			}
			else {
				r = (double)(height - inset * 2) / template2.height;
			}
			double h = (width - template2.width * r) / 2;
			double v = (height - template2.height * r) / 2;
			// A "left" or "top" suffix pins that edge, while "right" or "bottom" doubles the
			// centring gap to push the group to the far edge.
			if (drawType.endsWith("left")) {
				h = 0;
			}
			else if (drawType.endsWith("top")) {
				v = 0;
			}
			else if (drawType.endsWith("right")) {
				h *= 2;
			}
			else if (drawType.endsWith("bottom")) {
				v *= 2;
			}
			AffineTransform trans2 = AffineTransform.getScaleInstance(r, r);
			// The translation is divided by r because it is applied after the scale.
			trans2.translate(h / r, v / r);
			g2.transform(trans2);
		} else if (drawType.equals(centerType)) {
			g2.translate((double)(width - template2.width) / 2, (double)(height - template2.height) / 2);
		} else if (!drawType.equals(factType)) {
			g2.transform(AffineTransform.getScaleInstance(
				(double)(width - inset * 2) / template2.width, (double)(height - inset * 2) / template2.height));
		}
		template2.paint(g2);
		g2.dispose();
	}
	
}
