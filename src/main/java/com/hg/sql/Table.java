package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * In-memory table. Changes are kept in two levels: COMMIT keeps the working rows, POST keeps the
 * committed rows; ROLLBACK goes back to the committed rows, UNPOST to the posted ones.
 */
public class Table {
  protected String name;
  public RowSet rows;
  protected RowSet committed;
  protected RowSet posted;
  /**
   * Foreign keys this table is parent or child of
   */
  public ArrayList constraints = new ArrayList();

  public Table( String name, RowSet rows ) {
    this.name = name;
    this.rows = rows;
    committed = copy( rows );
    posted = copy( rows );
  }

  public String getName() {
    return name;
  }

  /**
   * cols: a column list, or blank for all columns
   */
  public QueryResult select( DbConnection conn, String cols, Condition where ) throws HgException {
    RowSet r = where == null ? copy( rows ) : SqlQuery.filter( conn, rows, where );
    if ( cols != null && cols.trim().length() > 0 ) {
      r = SqlQuery.select( conn, r, null, new ColumnList( null, cols ), null, null, null );
    }
    return new QueryResult( r );
  }

  /**
   * Deletes the matching rows; foreign keys of which this table is the parent follow
   */
  public void deleteRows( DbConnection conn, Condition where ) throws HgException {
    for ( int i = rows.size() - 1; i >= 0; i-- ) {
      Row row = rows.get( i );
      if ( where == null || where.matches( conn, row ) ) {
        rows.remove( i );
        for ( int k = 0; k < constraints.size(); k++ ) {
          ForeignKey fk = (ForeignKey)constraints.get( k );
          if ( fk.parentTable == this ) {
            fk.onDelete( conn, row );
          }
        }
      }
    }
  }

  public void updateRows( DbConnection conn, HashMap values, Condition where ) throws HgException {
    updateRows( conn, values, where, false );
  }

  /**
   * Sets the values in the matching rows. Foreign keys of which this table is the parent follow a
   * changed key; with check, changed references of this table must exist in their parent.
   */
  public void updateRows( DbConnection conn, HashMap values, Condition where, boolean check ) throws HgException {
    for ( int i = 0; i < rows.size(); i++ ) {
      Row row = rows.get( i );
      if ( where != null && !where.matches( conn, row ) ) {
        continue;
      }
      Row old = new Row( row.toMap() );
      for ( Iterator it = values.keySet().iterator(); it.hasNext(); ) {
        String col = (String)it.next();
        row.set( col, values.get( col ) );
      }
      for ( int k = 0; k < constraints.size(); k++ ) {
        ForeignKey fk = (ForeignKey)constraints.get( k );
        if ( fk.parentTable == this && fk.localKeyChanged( old, row ) ) {
          fk.onUpdate( conn, old, row );
        }
        if ( check && fk.childTable == this && fk.refKeyChanged( old, row ) ) {
          fk.checkParentRow( conn, row );
        }
      }
    }
  }

  public void commit( DbConnection conn ) {
    committed = copy( rows );
  }

  public void rollback( DbConnection conn ) {
    restore( committed );
  }

  public void post( DbConnection conn ) throws HgException {
    posted = copy( committed );
  }

  public void unpost( DbConnection conn ) throws HgException {
    committed = copy( posted );
    restore( posted );
  }

  private void restore( RowSet from ) {
    rows.clear();
    rows.addAll( from );
  }

  private static RowSet copy( RowSet rs ) {
    RowSet r = new RowSet( rs.cloneFields() );
    r.addAll( rs );
    return r;
  }
}
