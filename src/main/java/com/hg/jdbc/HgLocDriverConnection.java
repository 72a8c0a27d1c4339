/*
 * Provides a Connection in which nearly every JDBC operation throws
 * SQLFeatureNotSupportedException, so a subclass has to add only query execution and the members
 * this abstract class leaves open. The only state is the closed flag, which close() sets and
 * isClosed() reads back. No other method here consults the flag, so calls behave the same before
 * and after close(). Transactions, prepared and callable statements, LOB factories, savepoints,
 * type maps and client info are all rejected. getCatalog and getSchema answer null instead of
 * failing.
 */
package com.hg.jdbc;

import java.sql.*;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the connections that run their queries through executeQuery(String) instead of a
 * JDBC driver. Subclasses supply executeQuery, createStatement and getMetaData; what a query-only
 * connection cannot do throws SQLFeatureNotSupportedException.
 */
public abstract class HgLocDriverConnection implements Connection {

	/**
	 * Set by close() and never cleared, so once closed the connection reports closed for good.
	 */
	private boolean closed;

	/**
	 * Takes the SQL text and returns its rows directly, with no Statement object in between.
	 * Failure is reported only as a SQLException.
	 */
	public abstract ResultSet executeQuery(String sql) throws SQLException;

	/**
	 * Only records the closed state and releases nothing, so calling it again has the same effect.
	 */
	public void close() throws SQLException {
		closed = true;
	}

	/**
	 * Returns false until close() is first called, and true from then on.
	 */
	public boolean isClosed() throws SQLException {
		return closed;
	}

	public void abort(java.util.concurrent.Executor executor) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Commit, rollback, savepoints and auto-commit all throw, so queries cannot be grouped into a
	 * transaction on this connection.
	 */
	public void commit() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Array createArrayOf(String name, Object[] objects) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The overloads that take a result set type, concurrency or holdability throw, so a request
	 * for scrolling or updatable results fails here instead of quietly getting a default.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Struct createStruct(String name, Object[] objects) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean getAutoCommit() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Null is the JDBC answer for having no current catalog, so callers that probe it carry on
	 * instead of having to catch an exception.
	 */
	public String getCatalog() throws SQLException {
		return null;
	}

	public Properties getClientInfo() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getClientInfo(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getNetworkTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Answers null in the same way as getCatalog. setSchema and setCatalog both throw, so this
	 * value can never change.
	 */
	public String getSchema() throws SQLException {
		return null;
	}

	public int getTransactionIsolation() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLWarning getWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isReadOnly() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * isValid throws instead of checking anything, which leaves isClosed as the only state query
	 * this class answers.
	 */
	public boolean isValid(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isWrapperFor(Class<?> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String nativeSQL(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public PreparedStatement prepareStatement(String sql, int[] ints) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public PreparedStatement prepareStatement(String sql, String[] strings) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public PreparedStatement prepareStatement(String sql, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Every prepareStatement and prepareCall form throws. With no placeholder binding, the SQL
	 * handed to executeQuery has to be complete text.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void rollback() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setAutoCommit(boolean flag) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCatalog(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Connection declares only SQLClientInfoException for the setClientInfo methods, so this
	 * checked type is thrown here instead of SQLFeatureNotSupportedException.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	public void setHoldability(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setReadOnly(boolean flag) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Savepoint setSavepoint() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setSchema(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setTransactionIsolation(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * unwrap and isWrapperFor both throw, so the subclass cannot be reached through the JDBC
	 * wrapper methods.
	 */
	public <T> T unwrap(Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
