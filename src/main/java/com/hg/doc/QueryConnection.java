/*
 * Presents rows fetched from a RemoteClient as a JDBC connection. executeQuery sends the SQL with
 * the connection name, builds a RowSet from the returned maps and wraps it as a ResultSet.
 * Statements and metadata are created bound to this connection.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.jdbc.HgLocDriverConnection;
import com.hg.jdbc.ResultSetWrapper;
import com.hg.util.HgException;
import com.hg.util.StringUtil;
import com.hg.util.WrappedSqlException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Simple JDBC Connection to access data through a RemoteClient.
 * This implements the executeQuery method. The statement is passed to the
 * client together with the connection name and the returned rows are
 * wrapped into a ResultSet.
 *
 */
public class QueryConnection extends HgLocDriverConnection {

	private RemoteClient database;
	protected String name;
	
	public QueryConnection(RemoteClient database, String name) throws SQLException {
		this.database = database;
		this.name = name;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return new QueryMetaData(this);
	}

	public java.sql.Statement createStatement() throws SQLException {
		return new QueryStatement(this);
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException {
		// Type and concurrency are ignored, so this returns the same kind of statement as the
		// no-argument overload.
		return new QueryStatement(this);
	}
	
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			RowSet r = null;
			List rx;
			
			rx = database.query(name, sql); 
			for (int i = 0; i < rx.size(); i++) {
				Map row = (Map) rx.get(i);
				// Column names come only from the first row's $fields$ entry. Each row's whole
				// map, that entry included, becomes the row data.
				if (i == 0) {
					String[] fx = StringUtil.split((String)row.get("$fields$"));
					ArrayList fields = new ArrayList();
					for (int j = 0; j < fx.length; j++) {
						fields.add(new Field(fx[j]));
					}
					r = new RowSet(fields);
				}
				r.add().setData(row);
			}
			// When no rows come back, r is never set, so an empty RowSet without fields is
			// returned.
			if (r == null) {
				r = new RowSet();
			}
			return new ResultSetWrapper(r);
		} catch (Exception x) {
			// Any failure, SQL or not, is rethrown as an SQLException carrying its message and
			// stack text.
			throw new WrappedSqlException(x.getMessage(), HgException.getStackMsg(x));
		}
	}
	
	/**
	 * Sends an empty statement and discards the result, so only a failure is reported.
	 */
	public void executeEmptyQuery() throws SQLException {
		executeQuery("");
	}
}
