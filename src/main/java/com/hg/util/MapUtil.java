/*
 * Static helpers for raw Map objects. Typed getters replace a missing or null value with a default
 * and pass the value to NumberUtil for conversion. Other helpers list keys or find them ignoring
 * case. parseQuery and buildQuery convert between URL query strings and maps, running
 * StringUtil.decode or encode on each key and value.
 */
package com.hg.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map辅助类
 */
public class MapUtil {

	/**
	 * A key mapped to null counts as absent, so defVal is returned for it too.
	 */
	public static Object getObject(Map map, String name, Object defVal){
		Object value = map.get(name);
		if (value != null){
			return value;
		}
		return defVal;
	}
	public static String getString(Map map, String name, String defVal){
		return NumberUtil.asString(getObject(map, name, defVal));
	}
	public static String getStringOrEmpty(Map map, String name){
		return NumberUtil.asString(getObject(map, name, ""));
	}
	public static int getInt(Map map, String name, int defVal){
		// The default is boxed so it goes through the same NumberUtil conversion as a stored
		// value.
		return NumberUtil.toInt(getObject(map, name, new Integer(defVal)));
	}
	public static double getDouble(Map map, String name, double defVal){
		return NumberUtil.parseDouble(getObject(map, name, new Double(defVal)));
	}
	public static boolean getBoolean(Map map, String name, boolean defVal){
		return NumberUtil.toBoolean(getObject(map, name, defVal ? Boolean.TRUE : Boolean.FALSE));
	}
	public static Date getDate(Map map, String name, Date defVal){
		return NumberUtil.asDate(getObject(map, name, defVal));
	}
	public static long getLong(Map map, String name, long defVal){
		return NumberUtil.asLong(getObject(map, name, new Long(defVal)));
	}
	
	/**
	 * The keys of a map as text, sorted.
	 */
	public static String[] sortedKeys(Map map) {
		// Keys are turned into text with String.valueOf before sorting. A null key becomes "null",
		// and numbers sort as text, so 10 comes before 9.
		String[] keys = new String[map.size()];
		int i = 0;
		for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
			keys[i++] = String.valueOf(iter.next());
		}
		Arrays.sort(keys);
		return keys;
	}
	
	/**
	 * 在指定的映射中查找指定键（忽略大小写）的键.
	 * @param map
	 * @param key
	 * @return
	 */
	public static String findKeyIgnoreCase(Map map, String key){
		// An exact match returns key unchanged. Otherwise the first key in iteration order that
		// matches ignoring case is returned. If none matches, the given key is returned, so the
		// result does not prove the key exists.
		if(!map.containsKey(key)){
			for(Iterator iter = map.keySet().iterator(); iter.hasNext(); ){
				String keyOfMap = iter.next().toString();
				if(keyOfMap.equalsIgnoreCase(key)){
					return keyOfMap;
				}
			}
		}
		return key;
	}
	
	/**
	 * 解析URL中的有效参数到键值映射.
	 * @param query
	 * @return
	 */
	public static Map parseQuery(String query) {
		String[] pairs = query.split("&");
		Map<String, String> map = new HashMap<String,String>();
		for(int i=0; i<pairs.length; i++) {
			// Pairs with no '=' or an empty name (pos 0) are dropped. A repeated name keeps its
			// last value, so "a=1&b&a=2" gives {a=2}.
			int pos = pairs[i].indexOf('=');
			if(pos>0) {
				String key = StringUtil.decode(pairs[i].substring(0, pos));
				String value = StringUtil.decode(pairs[i].substring(pos+1));
				map.put(key, value);
			}
		}
		return map;
	}
	
	/**
	 * 将参数映射转化为URI.
	 * @param map
	 * @return
	 */
	public static String buildQuery(Map map) {
		StringBuffer q = new StringBuffer();
		for(Iterator<String> iter = map.keySet().iterator(); iter.hasNext(); ) {
			String key = iter.next();
			// Every pair starts with '&', so {a=1} gives "&a=1" and an empty map gives "". Values
			// are cast to String, so a value of another type throws ClassCastException.
			q.append("&")
			 .append(StringUtil.encode(key))
			 .append("=")
			 .append(StringUtil.encode((String) map.get(key)));
		}
		return q.toString();
	}

}
