package com.hg.doc;

import java.util.HashMap;

/**
 * Cell whose background defaults to "00000000" and whose size defaults to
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
		// Background "00000000" serves as the marker for "no background".
		background = "00000000";
		width = 120;
		height = 120;
	}

	protected boolean hasBackground() {
		// Only the exact default string counts as unset. Any other value, even one of equal
		// meaning, is a background.
		return !background.equals("00000000");
	}
}
