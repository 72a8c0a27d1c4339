package com.hg.doc;

import java.awt.Color;
import java.util.HashMap;

/**
 * Cell whose fill color defaults to transparent black (ARGB "00000000") and whose size defaults to
 * 120 by 120.
 */
public class BackgroundBlock extends Cell2 {
	public BackgroundBlock(Document2 parent) {
		super(parent);
	}

	public BackgroundBlock(Document2 parent, HashMap map) {
		super(parent, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		// Transparent black (ARGB "00000000") serves as the marker for "no background".
		fillColor = new Color(0, true);
		width = 120;
		height = 120;
	}

	protected boolean hasBackground() {
		// No fill and the exact default color count as unset. Any other value, even another fully
		// transparent one, is a background.
		return fillColor != null && !new Color(0, true).equals(fillColor);
	}
}
