package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Tables of a database by name
 */
public class Schema {
  public String name;
  /**
   * Tables by upper-case name
   */
  public HashMap tables = new HashMap();

  public Schema( String name ) {
    this.name = name;
  }

  public Table table( String name ) throws HgException {
    Table t = (Table)tables.get( name.toUpperCase() );
    if ( t == null ) {
      throw new HgException( "Unknown table: " + name );
    }
    return t;
  }

  public void commitTable( DbConnection conn, String table ) throws HgException {
    table( table ).commit( conn );
  }

  public void rollbackTable( DbConnection conn, String table ) throws HgException {
    table( table ).rollback( conn );
  }

  public void commit( DbConnection conn ) throws HgException {
    for ( Iterator it = tables.values().iterator(); it.hasNext(); ) {
      ( (Table)it.next() ).commit( conn );
    }
  }

  public void rollback( DbConnection conn ) throws HgException {
    for ( Iterator it = tables.values().iterator(); it.hasNext(); ) {
      ( (Table)it.next() ).rollback( conn );
    }
  }

  public void post( DbConnection conn ) throws HgException {
    for ( Iterator it = tables.values().iterator(); it.hasNext(); ) {
      ( (Table)it.next() ).post( conn );
    }
  }

  public void unpost( DbConnection conn ) throws HgException {
    for ( Iterator it = tables.values().iterator(); it.hasNext(); ) {
      ( (Table)it.next() ).unpost( conn );
    }
  }
}
