/*
 * Wraps a value with a last-access time set at construction, plus an expiry hook.
 */
package com.hg.util;

/**
 * ConnectionManager中的条目, 闲置超时后移除.
 */
public class TimedEntry {

	public Object value;

	long lastAccess = System.currentTimeMillis();

	public TimedEntry(Object value) {
		this.value = value;
	}

	/**
	 * 条目被移除时调用.
	 */
	public void onExpire() {
	}
}
