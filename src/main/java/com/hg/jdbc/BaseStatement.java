/*
 * Gives subclasses a JDBC Statement whose only working parts are close, a no-op, and executeQuery,
 * which is left abstract; every other method declared here throws SQLFeatureNotSupportedException,
 * itself an SQLException, so callers catching SQLException see it. Each statement keeps the
 * HgLocDriverConnection it was made for.
 */
package com.hg.jdbc;

import java.sql.*;

/**
 * Base of the statements of an HgLocDriverConnection; subclasses supply executeQuery.
 */
public abstract class BaseStatement implements Statement {

	/**
	 * Set once by the constructor; only subclasses read it, since getConnection throws.
	 */
	protected HgLocDriverConnection connection;

	public BaseStatement(HgLocDriverConnection connection) {
		this.connection = connection;
	}

	/**
	 * A no-op, so repeated close calls are harmless; isClosed throws, so no open or closed state
	 * is kept.
	 */
	public void close() throws SQLException {
		// nothing is held: the connection runs each query in full
	}

	/**
	 * Batching is refused: addBatch, clearBatch and executeBatch all throw.
	 */
	public void addBatch(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void cancel() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void clearBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Even routine calls such as clearWarnings and getWarnings throw; a subclass that needs them
	 * must override them.
	 */
	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * All four execute forms throw and none passes the SQL on to executeQuery, so queries run only
	 * through executeQuery.
	 */
	public boolean execute(String sql, int[] ints) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean execute(String sql, String[] strings) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean execute(String sql, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean execute(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int[] executeBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Every executeUpdate form throws, so this class offers no update path.
	 */
	public int executeUpdate(String sql, int[] ints) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int executeUpdate(String sql, String[] strings) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int executeUpdate(String sql, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int executeUpdate(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Subclasses reach the connection through the protected field instead.
	 */
	public Connection getConnection() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getFetchDirection() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getFetchSize() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxFieldSize() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxRows() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * getResultSet, getMoreResults and getUpdateCount throw too, so results come only from the
	 * ResultSet that executeQuery returns.
	 */
	public boolean getMoreResults() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean getMoreResults(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getQueryTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getResultSet() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getResultSetConcurrency() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getResultSetHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getResultSetType() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getUpdateCount() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLWarning getWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isClosed() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isPoolable() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * isWrapperFor throws instead of returning false, so probing for another interface raises the
	 * exception.
	 */
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCursorName(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setEscapeProcessing(boolean flag) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setFetchDirection(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setFetchSize(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setMaxFieldSize(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Limits and hints such as max rows, fetch size and query timeout are refused with the
	 * exception rather than ignored, so a caller that sets them fails before any query runs.
	 */
	public void setMaxRows(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setPoolable(boolean flag) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setQueryTimeout(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * unwrap throws for every type, including Statement itself.
	 */
	public <T> T unwrap(Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
