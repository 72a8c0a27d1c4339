package com.hg.doc;

import java.util.HashMap;

import com.hg.util.MapUtil;

/**
 * An arc of the ellipse that fills the box; type says how its ends are closed.
 */
public class ArcConstants extends Cell2 {
	public static final String TYPE_OPEN = "open";
	public static final String TYPE_CHORD = "chord";
	public static final String TYPE_PIE = "pie";
	public static final String TYPE_RING = "ring";
	public static final String TYPE_THIN_RING = "thinRing";
	public static final String TYPE_THICK_RING = "thickRing";

	public String type;

	public ArcConstants(Document2 document) {
		super(document);
	}

	public ArcConstants(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "arc";
		type = TYPE_OPEN;
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		type = MapUtil.getString(map, "type", type);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("type", type);
		return map;
	}
}
