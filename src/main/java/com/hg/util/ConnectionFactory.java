package com.hg.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens plain JDBC connections.
 */
public class ConnectionFactory {

	/**
	 * Loads the driver class, then asks the DriverManager for a connection.
	 */
	public static Connection connect(String driver, String url, String user, String password) throws ClassNotFoundException, SQLException {
		Class.forName(driver);
		return DriverManager.getConnection(url, user, password);
	}

}
