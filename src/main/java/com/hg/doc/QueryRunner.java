/*
 * Runs SQL through a JDBC connection and copies the result into a RowSet of upper-cased column
 * fields and row values. executeQuery opens a forward-only, read-only statement and hands the
 * result set to readRowSet. It closes both the result set and the statement whether or not reading
 * succeeded, and SQL errors surface as HgException. close releases the connection only when
 * autoClose is set.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.HgLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * クエリを実行し、結果の行セットを取得する。
 */
public class QueryRunner
{
	private boolean autoClose;
	private Connection connection;

	/**
	 * 新しいインスタンスを構築する。
	 * 利用しない接続は自動的に閉じられる。
	 * @param connection 接続
	 */
	public QueryRunner(Connection connection)
	{
		this(connection, true);
	}

	/**
	 * 新しいインスタンスを構築する。
	 * @param connection 接続
	 * @param autoClose 利用しない接続を自動的に閉じる場合にtrue
	 */
	public QueryRunner(Connection connection, boolean autoClose)
	{
		this.connection = connection;
		this.autoClose = autoClose;
	}

	/**
	 * 接続を取得する。
	 * @return 接続
	 */
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * クエリを実行し行セットを取得する。
	 * @param sql SQL文
	 * @return 行セット
	 * @throws HgException 接続エラーもしくは文法エラーが発生した場合
	 */
	public RowSet executeQuery(String sql) throws HgException
	{
		HgLogger.debug(sql);
		Statement pstmt = null;
		ResultSet result = null;
		try
		{
			pstmt = connection
				.createStatement(
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			result = pstmt.executeQuery(sql);
			// The rows are read fully here, before the finally block closes the result set and
			// statement.
			return readRowSet(result);
		}
		catch (SQLException e)
		{
			throw new HgException(e);
		}
		finally
		{
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception e)
				{
				}
			}
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * 行セットを読み込む。
	 * @param rs 結果セット
	 * @return 行セット
	 * @throws HgException 読み込み時にエラーが発生した場合
	 */
	public static RowSet readRowSet(ResultSet rs) throws HgException
	{
		ArrayList cols = new ArrayList();
		RowSet rowset = new RowSet(cols);
		try
		{
			ResultSetMetaData meta = rs.getMetaData();
			// JDBC columns are 1-based; a column without a name is named NULL, so every field has
			// a name.
			for (int i = 1; i <= meta.getColumnCount(); ++i)
			{
				Field col = new Field();
				col.name = meta.getColumnName(i);
				if (col.name != null)
				{
					col.name = col.name.toUpperCase();
				}
				else
				{
					col.name = "NULL";
				}
				col.type = meta.getColumnType(i);
				cols.add(col);
			}
			// A depth of zero or less means no row limit; with a depth of 100, reading stops once
			// 100 rows are in the set.
			int max = DocContext2.getDepth();
			while (rs.next() && (max <= 0 || rowset.size() < max))
			{
				Row row = rowset.add();
				for (int i = 1; i <= cols.size(); ++i)
				{
					Object v = rs.getObject(i);
					// SQL NULL values are stored as empty strings, so no row value is null.
					if (v != null)
					{
						row.set(i - 1, v);
					}
					else
					{
						row.set(i - 1, "");
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
		return rowset;
	}

	/**
	 * 接続を閉じる。
	 */
	public void close()
	{
		// Without autoClose the connection is left open for its owner. After closing, the
		// reference is dropped, so a second call does nothing and isClosed reports true.
		if (autoClose && connection != null)
		{
			try
			{
				connection.close();
			}
			catch (Exception e)
			{
			}
			connection = null;
		}
	}

	/**
	 * 接続が閉じられているかどうかを返す。
	 * @return 閉じられている場合true
	 */
	public boolean isClosed()
	{
		// A dropped connection and a failing status check both count as closed.
		if (connection == null)
		{
			return true;
		}
		try
		{
			return connection.isClosed();
		}
		catch (SQLException e)
		{
		}
		return true;
	}
}
