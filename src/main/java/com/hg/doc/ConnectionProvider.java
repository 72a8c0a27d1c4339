/*
 * Connection factory that opens named databases through the session using the given parent
 * connection, and resets the session on reset.
 */
package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.vdb.ConnectionFactory;

import java.sql.Connection;

public class ConnectionProvider extends ConnectionFactory {

	private Document2 session;
	private DbConnection connectionSource;

	public ConnectionProvider(DbConnection parent, Document2 session) {
		this.session = session;
		this.connectionSource = parent;
	}

	public Connection getConnection(String dbName) throws HgException {
		try {
			return session.openConnection(connectionSource, dbName).getConnection();
		}
		catch (Exception ex) {
			// Any failure yields null instead of an HgException.
			return null;
		}
	}

	public void reset() {
		session.reset();
	}
	
}
