package com.hg.swing;

import java.sql.Connection;

/**
 * The database side of the query designer: the connection whose tables it offers.
 */
public class QueryModel {

	private Connection connection;

	public QueryModel(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}
}
