/*
 * An arc element of a document cell: the type, start and extent attributes are read from and
 * written to the attribute map as strings, and getOutlineShape turns them into an Arc2D inside the
 * cell's own width and height box.
 */
package com.hg.doc;

import java.awt.Shape;
import java.awt.geom.Arc2D;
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
	/** Start angle and angular extent in degrees, counterclockwise from three o'clock. */
	public int start;
	public int extent;

	public ArcConstants(Document2 document) {
		super(document);
	}

	public ArcConstants(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "arc";
		// An open arc with an extent of 360 draws the whole ellipse outline.
		type = TYPE_OPEN;
		extent = 360;
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		type = MapUtil.getString(map, "type", type);
		start = MapUtil.getInt(map, "start", start);
		extent = MapUtil.getInt(map, "extent", extent);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("type", type);
		// Stored as text; setAttributes reads them back through MapUtil.getInt.
		map.put("start", String.valueOf(start));
		map.put("extent", String.valueOf(extent));
		return map;
	}

	protected Shape getOutlineShape() {
		// For example "pie" gives Arc2D.PIE and "chord" gives Arc2D.CHORD; every other type string
		// closes as Arc2D.OPEN.
		int closure = type.equals(TYPE_PIE) ? Arc2D.PIE : type.equals(TYPE_CHORD) ? Arc2D.CHORD : Arc2D.OPEN;
		// The box starts at 0,0, so the arc is in the cell's local coordinates.
		return new Arc2D.Double(0, 0, width, height, start, extent, closure);
	}
}
