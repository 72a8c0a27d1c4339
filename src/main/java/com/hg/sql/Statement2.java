package com.hg.sql;

import com.hg.util.HgException;

/**
 * A statement of the SQL engine
 */
public abstract class Statement2 {
  protected Database database;
  protected String sql;
  protected boolean parsed;

  public Statement2( Database database, String sql ) {
    this.database = database;
    this.sql = sql;
  }

  public abstract void parse() throws HgException;

  /**
   * Subclasses run their action after this
   */
  public void execute( DbConnection conn ) throws HgException {
    parse();
  }
}
