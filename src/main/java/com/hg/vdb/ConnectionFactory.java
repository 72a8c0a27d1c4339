package com.hg.vdb;

import com.hg.util.HgException;

import java.sql.Connection;

/**
 * Source of the physical JDBC connections behind a virtual database.
 */
public abstract class ConnectionFactory {

	public abstract Connection getConnection(String dbName) throws HgException;

	/**
	 * Drops what the factory holds, so later connections are opened anew.
	 */
	public abstract void reset();

}
