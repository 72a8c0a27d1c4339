package com.hg.doc;

/**
 * Receives the document that BackgroundRunner has loaded.
 */
public interface ResultCallback {
	void accept(Document2 result);
}
