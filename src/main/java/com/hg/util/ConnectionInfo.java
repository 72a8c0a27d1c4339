package com.hg.util;

/**
 * Settings of a named JDBC connection pool.
 */
public class ConnectionInfo {

	public String name;
	public String driver;
	public String url;
	public String user;
	public String password;
	public int minConn;
	public int maxConn;

	public ConnectionInfo(String name, String driver, String url, String user, String password, int minConn, int maxConn) {
		this.name = name;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
		this.minConn = minConn;
		this.maxConn = maxConn;
	}

	/**
	 * The name, as the document tree shows it.
	 */
	public String toString() {
		return name;
	}

}
