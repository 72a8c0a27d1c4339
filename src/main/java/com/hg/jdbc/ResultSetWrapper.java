/*
 * Exposes the rows of a RowSet as a JDBC ResultSet that a caller walks once, from start to end,
 * with next(). Each value is read either by 1-based column position through getObject(int) or by
 * column label through getString(String). The only mutable state is the cursor index, which starts
 * before the first row and is moved only by next(). Both value getters read rowSet.get(index), so
 * a read is meaningful only after next() has returned true. Column descriptions come from the
 * inner MetaData class, which reads the same RowSet. Scrolling, all other getters and every update
 * method throw SQLFeatureNotSupportedException.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;

import java.io.InputStream;
import java.io.Reader;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * Read-only, forward-only ResultSet over the rows of a RowSet; the metadata comes from its Fields.
 */
public class ResultSetWrapper implements ResultSet {

	/**
	 * Source of both rows and field descriptions. This class only calls size, get, fieldSize and
	 * fieldAt on it, and it is assigned once, in the constructor.
	 */
	private RowSet rowSet;
	/**
	 * Zero-based position of the current row. It is -1 before the first next(), from 0 to size()-1
	 * while on a row, and equal to size() once the rows are used up; it never goes past size().
	 */
	private int index = -1;

	public ResultSetWrapper(RowSet rowSet) {
		this.rowSet = rowSet;
	}

	/**
	 * Steps one row forward and reports whether the new position holds a row. With two rows,
	 * successive calls give index 0 and true, then 1 and true, then 2 and false. Further calls
	 * stay at 2 and keep returning false. With an empty RowSet, the first call moves index from -1
	 * to 0 and returns false.
	 */
	public boolean next() throws SQLException {
		// Advancing only while still short of size() keeps repeated calls after the end from
		// pushing index further. The cursor then stays parked at size().
		if (index < rowSet.size()) {
			index++;
		}
		// The cursor is re-checked after the move, so stepping from the last row onto size() is
		// what produces the first false.
		return index < rowSet.size();
	}

	/**
	 * JDBC columns start at 1 while the row is indexed from 0, so column 1 reads element 0 and
	 * column 3 reads element 2. A row must be current, so call this only after next() has returned
	 * true. Column 0, or a column past the row's width, is handed on as-is to the row's own get.
	 */
	public Object getObject(int column) throws SQLException {
		return rowSet.get(index).get(column - 1);
	}

	/**
	 * Builds a new MetaData on every call. Each one holds no state of its own and reads from this
	 * wrapper's rowSet, so all instances report the same columns.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return new MetaData();
	}

	/**
	 * Does not release anything or change index, so next() and the getters behave the same after
	 * close().
	 */
	public void close() throws SQLException {
		// the rows stay with the RowSet
	}

	/**
	 * absolute, afterLast, beforeFirst, first, last, previous and relative all throw. The only
	 * movement the cursor has is next() stepping forward by one row.
	 */
	public boolean absolute(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void afterLast() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void beforeFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void cancelRowUpdates() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Warnings are not tracked at all. Both clearWarnings and getWarnings throw, so generic code
	 * that calls them unconditionally has to catch SQLFeatureNotSupportedException.
	 */
	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The set is read-only. deleteRow, insertRow, updateRow, refreshRow, cancelRowUpdates and the
	 * insert-row moves all throw, as do rowDeleted, rowInserted and rowUpdated.
	 */
	public void deleteRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * There is no lookup from label to index. To read by label, use getString(String), which
	 * passes the label to the row's own get(String).
	 */
	public int findColumn(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean first() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * From here on, the typed getters throw in both the label form and the 1-based index form,
	 * apart from getObject(int) and getString(String). A caller that needs a number, boolean or
	 * stream reads the Object and converts it itself.
	 */
	public Array getArray(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Array getArray(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public InputStream getAsciiStream(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The plain BigDecimal forms and the forms that take a scale throw alike; the value is
	 * available as an Object through getObject(int).
	 */
	public java.math.BigDecimal getBigDecimal(String columnLabel, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public java.math.BigDecimal getBigDecimal(int column, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public java.math.BigDecimal getBigDecimal(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public InputStream getBinaryStream(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Blob getBlob(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean getBoolean(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public byte getByte(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public byte getByte(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public byte[] getBytes(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Reader getCharacterStream(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Clob getClob(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Clob getClob(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Concurrency, result set type, holdability and cursor name are not reported, even though
	 * reading is always forward through next() and nothing can be updated.
	 */
	public int getConcurrency() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The Date, Time and Timestamp getters throw with or without a Calendar, and no time-zone
	 * adjustment is made anywhere in this class.
	 */
	public Date getDate(String columnLabel, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Date getDate(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Date getDate(int column, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Date getDate(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public double getDouble(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public double getDouble(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Rows come straight from rowSet.get(index) with no batching, so there is nothing to tune:
	 * getFetchDirection, getFetchSize and their setters all throw.
	 */
	public int getFetchDirection() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getFetchSize() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public float getFloat(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public float getFloat(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getInt(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getInt(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public long getLong(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public long getLong(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Reader getNCharacterStream(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public NClob getNClob(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getNString(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getNString(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Only the plain index form of getObject serves values. The label forms, and the forms taking
	 * a target Class or a type map, throw.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object getObject(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T getObject(int column, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Ref getRef(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Ref getRef(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The position is kept in index but not exposed. While on a row, the row number equals the
	 * count of successful next() calls, which is index + 1.
	 */
	public int getRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public RowId getRowId(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML getSQLXML(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public short getShort(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public short getShort(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * No Statement is linked to this set, so getStatement throws instead of returning one.
	 */
	public Statement getStatement() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Looks the value up by name in the current row and turns it into text with toString(), so an
	 * Integer 42 comes back as "42". Like getObject(int), it needs a current row from next().
	 */
	public String getString(String columnLabel) throws SQLException {
		Object v = rowSet.get(index).get(columnLabel);
		// A null value stays null instead of becoming the four-letter text that String.valueOf
		// would give.
		return v == null ? null : v.toString();
	}

	public String getString(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Time getTime(String columnLabel, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Time getTime(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Time getTime(int column, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Time getTime(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Timestamp getTimestamp(int column, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Timestamp getTimestamp(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getType() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public java.net.URL getURL(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public java.net.URL getURL(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public InputStream getUnicodeStream(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLWarning getWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void insertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Position queries throw. The same facts are visible only through next(): a false return means
	 * index has reached size().
	 */
	public boolean isAfterLast() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isBeforeFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * No closed flag exists in this class, and isClosed throws instead of answering.
	 */
	public boolean isClosed() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isLast() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * isWrapperFor and unwrap both throw, so this object cannot be unwrapped to reach the RowSet
	 * behind it.
	 */
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean last() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void moveToCurrentRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void moveToInsertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean previous() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void refreshRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean relative(int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean rowDeleted() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean rowInserted() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean rowUpdated() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setFetchDirection(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setFetchSize(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Every update method below throws, by label or by index, for every value type and every
	 * stream-length form. Nothing written through this set can reach the RowSet.
	 */
	public void updateArray(String columnLabel, Array array) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateArray(int column, Array array) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(int column, InputStream inputStream, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(int column, InputStream inputStream, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(int column, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBigDecimal(String columnLabel, java.math.BigDecimal bigDecimal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBigDecimal(int column, java.math.BigDecimal bigDecimal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(int column, InputStream inputStream, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(int column, InputStream inputStream, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(int column, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The Blob, Clob and NClob update forms that take a stream, a reader or a ready-made object
	 * throw in the same way, whatever length is given.
	 */
	public void updateBlob(String columnLabel, InputStream inputStream, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(String columnLabel, Blob blob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(int column, InputStream inputStream, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(int column, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(int column, Blob blob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBoolean(String columnLabel, boolean flag) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBoolean(int column, boolean flag) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateByte(String columnLabel, byte value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateByte(int column, byte value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBytes(String columnLabel, byte[] bytes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBytes(int column, byte[] bytes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(int column, Reader reader, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(int column, Reader reader, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(int column, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(String columnLabel, Reader reader, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(String columnLabel, Clob clob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(int column, Reader reader, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(int column, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(int column, Clob clob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateDate(String columnLabel, Date date) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateDate(int column, Date date) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateDouble(String columnLabel, double value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateDouble(int column, double value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateFloat(String columnLabel, float value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateFloat(int column, float value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateInt(String columnLabel, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateInt(int column, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateLong(String columnLabel, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateLong(int column, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNCharacterStream(int column, Reader reader, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNCharacterStream(int column, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(String columnLabel, Reader reader, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(int column, Reader reader, long value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(int column, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(int column, NClob nClob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNString(String columnLabel, String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNString(int column, String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * updateNull throws like the other writers, so even clearing a value is not possible through
	 * this set.
	 */
	public void updateNull(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNull(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateObject(String columnLabel, Object object, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateObject(String columnLabel, Object object) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateObject(int column, Object object, int value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateObject(int column, Object object) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRef(String columnLabel, Ref ref) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRef(int column, Ref ref) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * With no update method accepted, there is never a pending change for updateRow to apply, and
	 * it throws as well.
	 */
	public void updateRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRowId(String columnLabel, RowId rowId) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRowId(int column, RowId rowId) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateSQLXML(String columnLabel, SQLXML sQLXML) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateSQLXML(int column, SQLXML sQLXML) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateShort(String columnLabel, short value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateShort(int column, short value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateString(String columnLabel, String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateString(int column, String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateTime(String columnLabel, Time time) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateTime(int column, Time time) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateTimestamp(String columnLabel, Timestamp timestamp) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateTimestamp(int column, Timestamp timestamp) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * wasNull throws, so a null value is detected by testing the result of getObject(int) or
	 * getString(String) for null instead.
	 */
	public boolean wasNull() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Inner, non-static class, so its methods reach the enclosing wrapper's rowSet. It keeps no
	 * copy and no state of its own, so it reflects the same RowSet the wrapper was built on.
	 */
	private class MetaData implements ResultSetMetaData {

		/**
		 * Counts the RowSet's field descriptions, not the entries of a row, so it gives the column
		 * count even when there are no rows.
		 */
		public int getColumnCount() throws SQLException {
			return rowSet.fieldSize();
		}

		/**
		 * Takes the 1-based JDBC column and reads field column - 1, so column 1 names field 0. The
		 * name is returned as the field holds it.
		 */
		public String getColumnName(int column) throws SQLException {
			return rowSet.fieldAt(column - 1).name;
		}

		/**
		 * Returns the field's type member as-is, with no mapping applied, using the same column -
		 * 1 shift as getColumnName.
		 */
		public int getColumnType(int column) throws SQLException {
			return rowSet.fieldAt(column - 1).type;
		}

		/**
		 * Only the column count, name and type are described. Catalog, schema, table, class name,
		 * display size, type name, precision and scale all throw.
		 */
		public String getCatalogName(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public String getColumnClassName(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public int getColumnDisplaySize(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		/**
		 * Labels are not reported, which leaves getColumnName as the only source of column text
		 * here.
		 */
		public String getColumnLabel(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public String getColumnTypeName(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public int getPrecision(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public int getScale(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public String getSchemaName(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public String getTableName(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public boolean isAutoIncrement(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public boolean isCaseSensitive(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public boolean isCurrency(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public boolean isDefinitelyWritable(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		/**
		 * Nullability is not reported, although a value can still be null; getString(String)
		 * returns null for it.
		 */
		public int isNullable(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public boolean isReadOnly(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public boolean isSearchable(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public boolean isSigned(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		/**
		 * isWrapperFor and unwrap throw here as well, so the metadata cannot be unwrapped to the
		 * RowSet either.
		 */
		public boolean isWrapperFor(Class<?> type) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public boolean isWritable(int column) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}

		public <T> T unwrap(Class<T> type) throws SQLException {
			throw new SQLFeatureNotSupportedException();
		}
	}
}
