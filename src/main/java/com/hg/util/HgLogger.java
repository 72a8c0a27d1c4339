/*
 * Writes log text to standard output or standard error; only info messages are also passed to
 * every sink registered with MessageBroadcaster.
 */
package com.hg.util;

/**
 * 日志. info信息同时广播给MessageBroadcaster的接收者.
 */
public class HgLogger {

	public static void info(String message) {
		System.out.println(message);
		MessageBroadcaster.getInstance().broadcast(message);
	}

	public static void debug(String message) {
		System.out.println(message);
	}

	public static void error(Throwable t) {
		t.printStackTrace();
	}

	public static void error(String message, Throwable t) {
		System.err.println(message);
		t.printStackTrace();
	}
}
