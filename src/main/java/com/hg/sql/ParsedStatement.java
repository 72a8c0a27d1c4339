package com.hg.sql;

import com.hg.util.HgException;

/**
 * Sorts a script statement: 2 control (EXIT, QUIT, transaction commands), 6 ATTACH, 7 ALTER,
 * 8 any other
 */
public class ParsedStatement {
  protected Database database;
  protected String sql;
  public int type;
  public Object statement;

  public ParsedStatement( Database database, String sql ) {
    this.database = database;
    this.sql = sql;
  }

  public void parse() throws HgException {
    String s = sql.trim();
    String upper = s.toUpperCase();
    if ( upper.startsWith( "ATTACH " ) ) {
      AttachStatement st = new AttachStatement();
      String rest = s.substring( 7 ).trim();
      if ( rest.toUpperCase().startsWith( "REPLACE " ) ) {
        st.replace = true;
        rest = rest.substring( 8 );
      }
      String[] w = words( rest, 3 );
      st.kind = w[ 0 ].toUpperCase();
      st.dbName = w[ 1 ];
      st.config = SqlEscaper.unescape( w[ 2 ] );
      type = 6;
      statement = st;
    }
    else if ( upper.startsWith( "ALTER " ) ) {
      AlterStatement st = new AlterStatement();
      String[] w = words( s.substring( 6 ), 3 );
      st.kind = w[ 0 ].toUpperCase();
      st.name = w[ 1 ];
      st.value = SqlEscaper.unescape( w[ 2 ] );
      type = 7;
      statement = st;
    }
    else if ( upper.equals( "EXIT" ) || upper.equals( "QUIT" ) || Transaction.isTransactionCommand( upper ) ) {
      type = 2;
      statement = new ControlStatement( database, upper );
    }
    else {
      type = 8;
      statement = new OtherStatement( s );
    }
  }

  /**
   * The first n-1 blank-separated words and the rest; missing ones are ""
   */
  private static String[] words( String s, int n ) throws HgException {
    String[] w = s.trim().split( "\\s+", n );
    if ( w.length < n - 1 ) {
      throw new HgException( "Incomplete statement: " + s );
    }
    String[] r = new String[ n ];
    for ( int i = 0; i < n; i++ ) {
      r[ i ] = i < w.length ? w[ i ] : "";
    }
    return r;
  }
}
