package com.hg.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A loop element. Its current index and total size are available as the
 * values "i", "totalWidth" and "totalHeight".
 */
public class LoopShape extends Cell2 {
	public static final int DIRECTION_H = 0;
	public static final int DIRECTION_V = 1;
	public static final int DIRECTION_TEXT = 2;
	public static final int DIRECTION_CENTER = 3; 
	public int direction;
	public int index;
	/** The total size of the loop, available as "totalWidth" and "totalHeight". */
	public int totalHeight = 0;
	public int totalWidth = 0;

	public LoopShape(Document2 doc, HashMap props) {
		super(doc, props);
	}
	
	public LoopShape(Document2 doc) {
		super(doc);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "loop";
		direction = DIRECTION_H;
		width = 300;
		height = 200;
	}

	public void setAttributes(HashMap props) {
		super.setAttributes(props);
		if(props.containsKey("direction")) {
			String dir = MapUtil.getString(props, "direction", "h");
			// The mapping is crossed: "h" becomes DIRECTION_V and "v" becomes DIRECTION_H.
			// getAttributes mirrors it, so a save and load keeps the value. "t" and "c" both give
			// DIRECTION_CENTER, and any other string gives DIRECTION_TEXT.
			if(dir.equals("h"))
				direction = DIRECTION_V;
			else if(dir.equals("v"))
				direction = DIRECTION_H;
			else if(dir.equals("t")||dir.equals("c"))
				direction = DIRECTION_CENTER;
			else
				direction = DIRECTION_TEXT;
		}
	}

	public HashMap getAttributes() {
		HashMap props = super.getAttributes();
		// DIRECTION_TEXT is saved as an empty string, which setAttributes reads back as
		// DIRECTION_TEXT.
		String dir = "";
		if(direction == DIRECTION_V)
			dir = "h";
		else if(direction == DIRECTION_H)
			dir = "v";
		else if(direction == DIRECTION_CENTER)
			dir = "c";
		props.put("direction", dir);
		props.putAll(attributes);
		return props;
	}

	protected Object lookupComputed(String name) {
		// Computed values are returned as Long.
		if(name.equals("i"))
			return new Long(index);
		else if(name.equals("totalWidth"))
			return new Long(totalWidth);
		else if(name.equals("totalHeight"))
			return new Long(totalHeight);
		return super.lookupComputed(name);
	}

	public Object clone() {
		return new LoopShape(context, getAttributes());
	}

}
