package com.hg.sql;

import com.hg.data.RowSet;

/**
 * Rows a table select gives
 */
public class QueryResult {
  public RowSet rows;

  public QueryResult( RowSet rows ) {
    this.rows = rows;
  }

  public int size() {
    return rows.size();
  }
}
