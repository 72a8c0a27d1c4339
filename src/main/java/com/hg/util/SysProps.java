/*
 * Reads JVM system properties, and returns the default instead of failing when a security manager
 * denies access.
 */
package com.hg.util;

/**
 * 读取系统属性; 无权读取时返回缺省值.
 */
public class SysProps {

	public static String getProperty(String key) {
		return getProperty(key, "");
	}

	public static String getProperty(String key, String def) {
		try {
			return System.getProperty(key, def);
		} catch (SecurityException e) {
			return def;
		}
	}
}
