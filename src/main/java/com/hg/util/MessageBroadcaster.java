/*
 * Keeps one process-wide list of LogSink listeners and hands each broadcast message to all of
 * them, in the order they were added.
 */
package com.hg.util;

import java.util.Vector;

/**
 * 将信息分发给已登记的LogSink.
 */
public class MessageBroadcaster {

	private static MessageBroadcaster instance = new MessageBroadcaster();

	private Vector listeners = new Vector();

	public static MessageBroadcaster getInstance() {
		return instance;
	}

	public void addListener(LogSink sink) {
		listeners.add(sink);
	}

	public void removeListener(LogSink sink) {
		listeners.remove(sink);
	}

	public void broadcast(String message) {
		// The loop runs over a copied array, so a sink may add or remove listeners while logging
		// without disturbing it.
		Object[] sinks = listeners.toArray();
		for (int i = 0; i < sinks.length; i++)
			((LogSink) sinks[i]).log(message);
	}
}
