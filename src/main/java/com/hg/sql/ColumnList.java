package com.hg.sql;

import java.util.ArrayList;

/**
 * Select list: "expr [[AS] alias], ..."
 */
public class ColumnList {
  public Expression[] expressions;
  /**
   * Result column names: the alias, else the expression text
   */
  public String[] names;

  public ColumnList( QueryBlock block, String text ) {
    ArrayList list = new ArrayList();
    String[] all = SqlEscaper.split( text, ',' );
    for ( int i = 0; i < all.length; i++ ) {
      // blank items (e.g. from an empty group list) are left out
      if ( all[ i ].length() > 0 ) {
        list.add( all[ i ] );
      }
    }
    String[] items = (String[])list.toArray( new String[list.size()] );
    expressions = new Expression[ items.length ];
    names = new String[ items.length ];
    for ( int i = 0; i < items.length; i++ ) {
      String[] ea = SqlEscaper.splitAlias( items[ i ] );
      expressions[ i ] = new Expression( block, ea[ 0 ] );
      names[ i ] = ea[ 1 ] != null ? ea[ 1 ] : ea[ 0 ];
    }
  }
}
