package com.hg.sql;

import com.hg.util.HgException;

/**
 * Order by list: "expr [ASC|DESC], ..."
 */
public class OrderClause {
  protected QueryBlock block;
  protected String text;
  public Expression[] expressions;
  public boolean[] descending;

  public OrderClause( QueryBlock block, String text ) {
    this.block = block;
    this.text = text;
  }

  public void parse() throws HgException {
    String[] items = SqlEscaper.split( text, ',' );
    expressions = new Expression[ items.length ];
    descending = new boolean[ items.length ];
    for ( int i = 0; i < items.length; i++ ) {
      String item = items[ i ];
      String upper = item.toUpperCase();
      if ( upper.endsWith( " DESC" ) ) {
        descending[ i ] = true;
        item = item.substring( 0, item.length() - 5 );
      }
      else if ( upper.endsWith( " ASC" ) ) {
        item = item.substring( 0, item.length() - 4 );
      }
      expressions[ i ] = new Expression( block, item.trim() );
      expressions[ i ].compile();
    }
  }
}
