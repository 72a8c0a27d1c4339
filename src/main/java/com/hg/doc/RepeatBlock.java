package com.hg.doc;

import com.hg.data.Row;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.util.HashMap;

/**
 * Loop block. Instantiates its child elements once for each index from "from"
 * to "to" and arranges the iterations downwards, to the right or on top of
 * each other.
 */
public class RepeatBlock extends LoopShape {
	public int fromIndex, toIndex;

	public RepeatBlock(Document2 parent) {
		super(parent);
	}

	public RepeatBlock(Document2 parent, HashMap map) {
		super(parent, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "for";
		fromIndex = 1;
		toIndex = 1;
	}

	/**
	 * Expands all iterations into one container cell and returns it.
	 */
	@SuppressWarnings("unchecked") public Element3 render(DbConnection c) throws HgException {
		// Resets the counter so "i" does not carry a stale value from an earlier expansion.
		index = 0;
		Cell2 t = new Cell2(DocContext2.getOuterDoc(c), getAttributes()); // parent of inner elements
		// Override spelled-out properties over the inherited ones
		applyAttributes(c, t);
		// In overlapping mode the container itself is pinned to the origin, as are its iterations.
		if (direction == 2) { // overlapping
			t.x = 0;
			t.y = 0;
		}
		int offset = 0;
		int i = 0;
		// The "from" and "to" attributes are evaluated as expressions at expansion time and
		// replace the values from setAttributes.
		if (attributes.containsKey("from")) {
			fromIndex = NumberUtil.toInt(Iterators.evaluate(c, (String) attributes.get("from")));
		}
		if (attributes.containsKey("to")) {
			toIndex = NumberUtil.toInt(Iterators.evaluate(c, (String) attributes.get("to")));
		}
		//
		// Give child DocElements a fresh row, restore the previous one afterwards
		//
		Row rowSav = context.currentRow;
		// Children read the loop position through this row's rowno, which is set to the current
		// index on each pass.
		context.currentRow = new Row(new HashMap());
		context.loopStack.add(this);
		try {
		// If "to" is below "from", the loop does not run and the container stays empty.
		for (index = fromIndex; index <= toIndex; ++index) {
			context.currentRow.rowno = index;
			Cell2 t2 = new Cell2(DocContext2.getOuterDoc(c), getAttributes());
			// Each iteration cell gets a unique name, e.g. "list_3" for index 3.
			t2.name = name + "_" + index;
			applyAttributes(c, t2);
			renderChildren(c, t2);
			// Layout must happen before positioning, because the offset advances by the measured
			// height or width.
			t2.layout();
			// Position subelement vertically (0), horizontally (1) or overlapping
			if (direction == 0) {
				// Stacking iterations of heights 20 and 30 places them at y 0 and 20 and leaves
				// offset at 50.
				t2.y = offset;
				t2.x = 0;
				offset += t2.height;
			} else if (direction == 1) {
				t2.x = offset;
				t2.y = 0;
				offset += t2.width;
			} else {
				t2.x = 0;
				t2.y = 0;
			}
			t.children.add(t2);
			Iterators.advance(i++);
		}
		} finally {
			// Pops exactly the entry pushed before the loop, so the stack is balanced after a normal
			// run.
			context.loopStack.remove(context.loopStack.size() - 1);
			context.currentRow = rowSav;
		}
		t.layout(); // pick up sizes
		if (sizeMode.equals("autoheight") || sizeMode.equals("autosize")) {
			totalHeight = t.height;
		} else if (direction == 0) {
			totalHeight = offset;
		} else {
			totalHeight = height;
		}
		if (sizeMode.equals("autowidth") || sizeMode.equals("autosize")) {
			totalWidth = t.width;
		} else if (direction == 1) {
			totalWidth = offset;
		} else {
			totalWidth = width;
		}
		return t;
	}

	/**
	 * Parse the attributes HashMap and set the properties of the object
	 * accordingly.
	 */
	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		fromIndex = MapUtil.getInt(map, "from", fromIndex);
		toIndex = MapUtil.getInt(map, "to", toIndex);
	}

	/**
	 * Return a HashMap representation of this Object's properties.
	 */
	@SuppressWarnings("unchecked") public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("from", String.valueOf(fromIndex));
		map.put("to", String.valueOf(toIndex));
		// Raw attribute values win over the numbers above, so an expression for "from" is saved
		// unevaluated.
		map.putAll(attributes); // Override calculated by actual values
		return map;
	}

	/** Returns the numeric loop values by name. */
	protected Object lookupComputed(String name) {
		if (name.equalsIgnoreCase("n")) {
			// Number of iterations
			long n = Math.max(0, toIndex - fromIndex + 1);
			return new Long(n);
		} else if (name.equalsIgnoreCase("i")) {
			return new Long(index);
		} else if (name.equals("from")) {
			return new Long(fromIndex);
		} else if (name.equals("to")) {
			return new Long(toIndex);
		} else {
			return super.lookupComputed(name);
		}
	}

	/**
	 * Copies this block through its saved properties.
	 */
	public Object clone() {
		// The copy is rebuilt from saved properties, so only what getAttributes writes is carried
		// over.
		RepeatBlock that = new RepeatBlock(this.context, this.getAttributes());
		return that;
	}
}
