package com.hg.util;

/**
 * 日志输出的接收者.
 */
public interface LogSink {
	
	/**
	 * 执行参数所指定的日志输出.
	 * @param message
	 */
	public void log(String message);
}
