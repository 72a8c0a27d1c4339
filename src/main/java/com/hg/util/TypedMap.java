/*
 * Wraps a Map and reads its values as strings, booleans, ints or doubles through NumberUtil, each
 * with a default supplied by the caller. The wrapped map is held by reference, not copied. getMap
 * returns it and setMap replaces it, so changes made through the wrapper or directly on the map
 * show on both.
 */
package com.hg.util;

import java.util.HashMap;
import java.util.Map;

public class TypedMap {

	private Map map;

	public TypedMap() {
		this(new HashMap());
	}

	public TypedMap(Map map) {
		this.map = map;
	}

	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public String getString(Object key, String defValue) {
		return NumberUtil.asString(get(key), defValue);
	}

	public boolean getBoolean(Object key, boolean defValue) {
		return NumberUtil.toBoolean(get(key), defValue);
	}

	public int getInt(Object key, int defValue) {
		return NumberUtil.toInt(get(key), defValue);
	}

	public double getDouble(Object key, double defValue) {
		return NumberUtil.parseDouble(get(key), defValue);
	}

	public String getStringOrEmpty(Object key){
		return getString(key, "");
	}

	public void put(Object key, Object value) {
		map.put(key, value);
	}

	public void putBoolean(Object key, boolean value) {
		map.put(key, new Boolean(value));
	}

	public void putInt(Object key, int value) {
		map.put(key, new Integer(value));
	}

	public void putDouble(Object key, double value) {
		map.put(key, new Double(value));
	}

	public void putAll(TypedMap map) {
		// Copies every entry of the other wrapper's map into this one, replacing values under
		// equal keys.
		this.map.putAll(map.map);
	}
	
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public void remove(Object key) {
		map.remove(key);
	}
	
	public void clear() {
		map.clear();
	}
}
