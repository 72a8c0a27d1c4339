package com.hg.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One record of a RowSet. The field list is shared with the owning RowSet.
 */
public class Row {
	public int rowno;
	List fields;
	ArrayList values = new ArrayList();

	Row(List fields) {
		this.fields = fields;
	}

	/**
	 * A standalone row with one field per map key.
	 */
	public Row(Map data) {
		this(new ArrayList());
		for (Iterator it = data.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			fields.add(new Field(String.valueOf(key)));
			values.add(data.get(key));
		}
	}

	// an exact match first, else one ignoring case (query columns come upper-cased)
	int indexOf(String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (name.equals(((Field) fields.get(i)).name)) return i;
		}
		for (int i = 0; i < fields.size(); i++) {
			if (name.equalsIgnoreCase(((Field) fields.get(i)).name)) return i;
		}
		return -1;
	}

	public Object get(int i) {
		return i < values.size() ? values.get(i) : null;
	}

	public Object get(String name) {
		int i = indexOf(name);
		return i < 0 ? null : get(i);
	}

	public String getString(String name) {
		return getString(name, "");
	}

	public String getString(String name, String def) {
		Object v = get(name);
		return v == null ? def : v.toString();
	}

	public int getInt(String name) {
		return getInt(name, 0);
	}

	/**
	 * Numbers and numeric text give their int value; anything else gives def.
	 */
	public int getInt(String name, int def) {
		Object v = get(name);
		if (v instanceof Number) return ((Number) v).intValue();
		try {
			return (int) Double.parseDouble(v.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	public void set(int i, Object value) {
		while (values.size() <= i) values.add(null);
		values.set(i, value);
	}

	/**
	 * An unknown name is ignored.
	 */
	public void set(String name, Object value) {
		int i = indexOf(name);
		if (i >= 0) set(i, value);
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int i) {
		return (Field) fields.get(i);
	}

	/**
	 * Takes the value of each field from the map entry of the same name.
	 */
	public void setData(Map data) {
		for (int i = 0; i < fields.size(); i++) {
			set(i, data.get(fieldAt(i).name));
		}
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		for (int i = 0; i < fields.size(); i++) {
			map.put(fieldAt(i).name, get(i));
		}
		return map;
	}
}
