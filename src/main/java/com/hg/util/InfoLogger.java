/*
 * LogSink that passes each message unchanged to HgLogger.info.
 */
package com.hg.util;

/**
 * 将日志信息输出到HgLogger.info的默认实现.
 */
class InfoLogger implements LogSink {

	public void log(String string) {
		HgLogger.info(string);
	}

}
