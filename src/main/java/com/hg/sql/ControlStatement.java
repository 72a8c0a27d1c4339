/*
 * Runs one control command: EXIT or QUIT only set the finished flag, and any other text is handed
 * to a Transaction run on the connection.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * EXIT/QUIT, or a transaction command
 */
public class ControlStatement {
  protected Database database;
  protected String sql;
  public boolean finished;

  public ControlStatement( Database database, String sql ) {
    this.database = database;
    this.sql = sql;
  }

  public void execute( DbConnection conn ) throws HgException {
    // The match is exact and case-sensitive, so "exit" goes on to Transaction.
    if ( sql.equals( "EXIT" ) || sql.equals( "QUIT" ) ) {
      finished = true;
    }
    else {
      new Transaction( database, sql ).execute( conn );
    }
  }
}
