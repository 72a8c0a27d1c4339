/*
 * Keeps entries by id, each with its last access time. A background timer drops those idle too
 * long and calls onExpire on each dropped one.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 客户连接管理, 闲置超过30分钟的条目被移除.
 */
public class ConnectionManager {

	static long timeout = 30 * 60 * 1000;

	private HashMap entries = new HashMap();

	public ConnectionManager() {
		// A daemon timer does not keep the JVM alive; it checks once a minute, so an idle entry
		// may live up to about 31 minutes.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				expire();
			}
		}, 60 * 1000, 60 * 1000);
	}

	public void put(String id, TimedEntry entry) {
		synchronized (entries) {
			entries.put(id, entry);
		}
	}

	/**
	 * 返回条目的值并刷新其访问时间, 不存在时返回null.
	 */
	public Object get(String id) {
		synchronized (entries) {
			TimedEntry entry = (TimedEntry) entries.get(id);
			if (entry == null)
				return null;
			entry.lastAccess = System.currentTimeMillis();
			return entry.value;
		}
	}

	/**
	 * 移除条目并结束它(onExpire).
	 */
	public void remove(String id) {
		TimedEntry entry;
		synchronized (entries) {
			entry = (TimedEntry) entries.remove(id);
		}
		// onExpire runs outside the lock, so a slow end of one entry does not block other calls.
		if (entry != null)
			entry.onExpire();
	}

	void expire() {
		long now = System.currentTimeMillis();
		ArrayList expired = new ArrayList();
		synchronized (entries) {
			for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				if (now - ((TimedEntry) e.getValue()).lastAccess > timeout) {
					// Expired entries are collected and removed under the lock, then ended after
					// it, as in remove.
					expired.add(e.getValue());
					i.remove();
				}
			}
		}
		for (int i = 0; i < expired.size(); i++)
			((TimedEntry) expired.get(i)).onExpire();
	}
}
