package com.hg.sql;

/**
 * A statement the script runner leaves to its subclasses
 */
public class OtherStatement {
  public String sql;

  public OtherStatement( String sql ) {
    this.sql = sql;
  }
}
