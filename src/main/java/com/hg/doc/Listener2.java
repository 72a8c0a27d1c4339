package com.hg.doc;

/**
 * Listener that is called with a RemoteClient.
 */
public interface Listener2 {
	/**
	 * Called with the client before rendering starts.
	 */
	void beforeRender(RemoteClient client);

	/**
	 * Called with the same client after rendering ends.
	 */
	void afterRender(RemoteClient client);
}
