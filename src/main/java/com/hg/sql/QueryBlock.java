package com.hg.sql;

import com.hg.util.HgException;

/**
 * The scope an expression is evaluated in: resolves the names that are not columns of the data.
 * doc's QueryContext extends it.
 */
public class QueryBlock {
  protected QueryBlock parent;

  public QueryBlock( QueryBlock parent ) {
    this.parent = parent;
  }

  /**
   * Value of a name; an unknown name is an error
   */
  public Object resolve( DbConnection conn, String name ) throws HgException {
    if ( parent != null ) {
      return parent.resolve( conn, name );
    }
    throw new HgException( "Unknown name: " + name );
  }
}
