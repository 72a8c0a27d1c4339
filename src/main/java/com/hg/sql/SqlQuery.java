package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries over an in-memory RowSet
 */
public class SqlQuery {

  private static final Pattern QUERY = Pattern.compile( "(?is)\\s*(?:select\\s+(.*?)\\s+)?from\\s+(.*?)(?:\\s+where\\s*(.*?))?"
                                                        + "(?:\\s+group\\s+by\\s+(.*?))?(?:\\s+order\\s+by\\s+(.*?))?\\s*" );

  /**
   * "[select cols] from expr [where cond] [group by cols] [order by keys]" over the RowSet that expr
   * gives in block, such as "from s('orders')"; null when sql is no such query
   */
  public static RowSet query( DbConnection conn, QueryBlock block, String sql ) throws HgException {
    Matcher m = QUERY.matcher( sql );
    if ( !m.matches() ) {
      return null;
    }
    Expression from = new Expression( block, m.group( 2 ) );
    from.evaluate( conn );
    RowSet src = from.result instanceof RowSet ? (RowSet)from.result : new RowSet();
    Condition where = new Condition( block, m.group( 3 ) == null || m.group( 3 ).trim().length() == 0 ? "true" : m.group( 3 ) );
    OrderClause order = m.group( 5 ) == null ? null : new OrderClause( block, m.group( 5 ) );
    if ( m.group( 1 ) == null || m.group( 1 ).trim().equals( "*" ) ) {
      RowSet rows = filter( conn, src, where );
      if ( order != null ) {
        sort( conn, rows, order, false );
      }
      return rows;
    }
    return select( conn, src, m.group( 4 ) == null ? null : SqlEscaper.split( m.group( 4 ), ',' ), new ColumnList( block, m.group( 1 ) ),
                   where, null, order );
  }

  /**
   * select cols from src [where] [group by groupCols] [having] [order by].
   * groupCols null: one result row per source row. Otherwise one row per group; blank entries stand
   * for the empty grouping set, and a column that is neither aggregated nor grouped is "".
   */
  public static RowSet select( DbConnection conn, RowSet src, String[] groupCols, ColumnList cols,
                               Condition where, Condition having, OrderClause order ) throws HgException {
    RowSet rows = where == null ? src : filter( conn, src, where );
    ArrayList fields = new ArrayList();
    for ( int i = 0; i < cols.names.length; i++ ) {
      fields.add( new Field( cols.names[ i ] ) );
    }
    RowSet result = new RowSet( fields );
    if ( groupCols == null ) {
      for ( int r = 0; r < rows.size(); r++ ) {
        Row out = result.add();
        for ( int c = 0; c < cols.expressions.length; c++ ) {
          Expression e = cols.expressions[ c ];
          e.data = rows.get( r );
          e.dataStyle = 1;
          e.evaluate( conn );
          out.set( c, e.result );
        }
      }
    }
    else {
      ArrayList groupExps = new ArrayList();
      ArrayList groupNames = new ArrayList();
      for ( int g = 0; g < groupCols.length; g++ ) {
        if ( groupCols[ g ] != null && groupCols[ g ].trim().length() > 0 ) {
          Expression e = new Expression( null, groupCols[ g ] );
          e.collect( groupNames );
          groupExps.add( e );
        }
      }
      LinkedHashMap groups = new LinkedHashMap();
      if ( groupExps.isEmpty() ) {
        groups.put( new ArrayList(), new RowSet( rows.cloneFields() ) );
      }
      for ( int r = 0; r < rows.size(); r++ ) {
        Row row = rows.get( r );
        ArrayList key = new ArrayList();
        for ( int g = 0; g < groupExps.size(); g++ ) {
          Expression e = (Expression)groupExps.get( g );
          e.data = row;
          e.dataStyle = 1;
          e.evaluate( conn );
          key.add( e.result );
        }
        RowSet group = (RowSet)groups.get( key );
        if ( group == null ) {
          group = new RowSet( rows.cloneFields() );
          groups.put( key, group );
        }
        group.add( row );
      }
      for ( Iterator it = groups.values().iterator(); it.hasNext(); ) {
        RowSet group = (RowSet)it.next();
        if ( having != null && !having.matches( conn, group ) ) {
          continue;
        }
        Row out = result.add();
        for ( int c = 0; c < cols.expressions.length; c++ ) {
          Expression e = cols.expressions[ c ];
          e.data = group;
          e.dataStyle = 2;
          e.evaluate( conn );
          Object v = e.result;
          if ( v instanceof List ) {
            ArrayList used = new ArrayList();
            e.collect( used );
            v = grouped( used, groupNames ) && !( (List)v ).isEmpty() ? ( (List)v ).get( 0 ) : "";
          }
          out.set( c, v );
        }
      }
    }
    if ( order != null ) {
      sort( conn, result, order, false );
    }
    return result;
  }

  private static boolean grouped( ArrayList used, ArrayList groupNames ) {
    for ( int i = 0; i < used.size(); i++ ) {
      boolean found = false;
      for ( int j = 0; j < groupNames.size() && !found; j++ ) {
        found = ( (String)used.get( i ) ).equalsIgnoreCase( (String)groupNames.get( j ) );
      }
      if ( !found ) {
        return false;
      }
    }
    return true;
  }

  /**
   * The rows for which the condition holds
   */
  public static RowSet filter( DbConnection conn, RowSet rs, Condition cond ) throws HgException {
    RowSet result = new RowSet( rs.cloneFields() );
    for ( int i = 0; i < rs.size(); i++ ) {
      if ( cond.matches( conn, rs.get( i ) ) ) {
        result.add( rs.get( i ) );
      }
    }
    return result;
  }

  /**
   * Sorts the rows in place; desc reverses the whole order
   */
  public static void sort( DbConnection conn, RowSet rs, final OrderClause order, final boolean desc ) throws HgException {
    if ( order.expressions == null ) {
      order.parse();
    }
    ArrayList keyed = new ArrayList();
    for ( int i = 0; i < rs.size(); i++ ) {
      Object[] key = new Object[ order.expressions.length + 1 ];
      for ( int k = 0; k < order.expressions.length; k++ ) {
        Expression e = order.expressions[ k ];
        e.data = rs.get( i );
        e.dataStyle = 1;
        e.evaluate( conn );
        key[ k ] = e.result;
      }
      key[ order.expressions.length ] = rs.get( i );
      keyed.add( key );
    }
    Collections.sort( keyed, new Comparator() {
      public int compare( Object o1, Object o2 ) {
        Object[] a = (Object[])o1;
        Object[] b = (Object[])o2;
        for ( int k = 0; k < order.expressions.length; k++ ) {
          int c = Expression.compare( a[ k ], b[ k ] );
          if ( c != 0 ) {
            return order.descending[ k ] != desc ? -c : c;
          }
        }
        return 0;
      }
    } );
    rs.clear();
    for ( int i = 0; i < keyed.size(); i++ ) {
      Object[] key = (Object[])keyed.get( i );
      rs.add( (Row)key[ key.length - 1 ] );
    }
  }
}
