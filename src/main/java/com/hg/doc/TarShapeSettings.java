package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class TarShapeSettings extends Cell2 {
	public TarShapeSettings(Document2 document, HashMap m) {
		super(document, m);
	}

	public TarShapeSettings(Document2 document) {
		super(document);
	}

	/**
	 * These defaults are overridden by a "tarType" key in the map given to setAttributes.
	 */
	protected void initDefaults() {
		super.initDefaults();
		kind = "if";
		tarType = "rect";
		width = 300;
		height = 200;
	}

	public String tarType;

	public void setAttributes(HashMap m) {
		super.setAttributes(m);
		tarType = MapUtil.getString(m, "tarType", tarType);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("tarType", tarType);
		// Added last, so extra attributes with the same key, including "tarType", win.
		map.putAll(attributes);
		return map;
	}

	/**
	 * The if block: rendered only while its condition (templates resolved first, then evaluated)
	 * holds; without a condition always.
	 */
	public Element3 render(DbConnection cn) throws HgException {
		String condition = MapUtil.getString(attributes, "condition", "").trim();
		if (condition.length() > 0 && !Iterators.testCondition(cn, ListTextLookup.resolveQuery(cn, condition)))
			return null;
		return super.render(cn);
	}

	/**
	 * A copy made by round-tripping through the attribute map, so it holds exactly what
	 * getAttributes writes.
	 */
	public Object clone() {
		return new TarShapeSettings(context, getAttributes());
	}
}
