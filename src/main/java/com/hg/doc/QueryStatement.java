package com.hg.doc;

import com.hg.jdbc.BaseStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statement that passes its queries directly to its connection.
 */
class QueryStatement
extends BaseStatement {
	public QueryStatement(QueryConnection conn) {
		super(conn);
	}
	
	/**
	 * The SQL text goes to the connection unchanged.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		ResultSet rs = connection.executeQuery(sql);
		return rs;
	}
	
}
