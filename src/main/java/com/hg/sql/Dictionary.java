/*
 * Pairs a name with its RowSet of codes; lookup returns that RowSet and does not use the
 * connection.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

/**
 * Named code table of a connection
 */
public class Dictionary {
  public String name;
  public RowSet rows;

  public Dictionary( String name, RowSet rows ) {
    this.name = name;
    this.rows = rows;
  }

  public Object lookup( DbConnection conn ) throws HgException {
    return rows;
  }
}
