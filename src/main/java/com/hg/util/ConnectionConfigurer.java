/*
 * Callback that receives an HttpURLConnection to adjust it and may throw any Exception.
 */
package com.hg.util;

import java.net.HttpURLConnection;

public interface ConnectionConfigurer {
	public void configure(HttpURLConnection connection) throws Exception;
}
