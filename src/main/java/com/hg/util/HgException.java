/*
 * Program-wide checked exception carrying a message, a cause or both, with a helper that turns any
 * throwable's stack trace into text.
 */
package com.hg.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 程序的通用异常.
 */
public class HgException extends Exception {

	public HgException() {
		super();
	}

	public HgException(String message) {
		super(message);
	}

	public HgException(Throwable cause) {
		super(cause);
	}

	public HgException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 返回异常的堆栈文本.
	 */
	public static String getStackMsg(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace also writes each cause chain, so the text includes every "Caused by"
		// section.
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
