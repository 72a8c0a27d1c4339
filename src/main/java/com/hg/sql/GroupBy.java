/*
 * Parses a GROUP BY list into groupByColumns. When ROLLUP( or CUBE( appears, it also expands the
 * list into groupingSets, an array of String[] sets. parse first splits the text on commas outside
 * quotes and brackets. It then turns each item into a list of sets, where a plain column is a
 * single one-column set, and folds the lists together by cross product. addColumns parses on
 * demand and hands each plain column, and each field inside ROLLUP or CUBE, to an Expression for
 * collection.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * Group by
 */
public class GroupBy extends Statement2 {

  /**
   * group by字段列表
   */
  public String[] groupByColumns;

  /**
   * Cube/Rollup分组
   */
  public Object[] groupingSets;

  public GroupBy( Database db, String sql ) {
    super( db, sql );
  }

  /**
   * 解析Group By语句
   *
   * @throws HgException
   */
  public void parse() throws HgException {
    if ( parsed ) {
      return;
    }
    String text = sql.trim();

    if ( text.length() > 0 ) {
      // 解析Group by子句
      ArrayList cols = new ArrayList();
      boolean inStr = false;
      boolean endQuot = false;
      int brackets = 0;
      int cc = 0;
      // A quote opens a string, a second quote marks a possible end, and a quote directly after
      // that cancels the end, so 'a''b' stays one string. Any other character after a pending end
      // closes the string. Only commas at bracket depth zero and outside strings split items.
      for ( int i = 0; i < text.length(); i++ ) {
        char c = text.charAt( i );
        if ( c != '\'' && endQuot ) {
          inStr = false;
          endQuot = false;
        }
        if ( c == '\'' ) {
          if ( !inStr ) {
            inStr = true;
          }
          else if ( endQuot ) {
            endQuot = false;
          }
          else {
            endQuot = true;
          }
        }
        else if ( !inStr && c == '(' ) {
          brackets++;
        }
        else if ( !inStr && c == ')' ) {
          brackets--;
        }
        else if ( !inStr && brackets == 0 && c == ',' ) {
          cols.add( text.substring( cc, i ).trim() );
          cc = i + 1;
        }
      }
      if ( cc < text.length() ) {
        cols.add( text.substring( cc ).trim() );
      }
      this.groupByColumns = toStringArray( cols.toArray() );

      // Without ROLLUP or CUBE in the text, groupingSets stays null.
      if ( sql.indexOf( "ROLLUP(" ) >= 0 || sql.indexOf( "CUBE(" ) >= 0 ) {
        Object[] exp = new Object[ groupByColumns.length ];
        for ( int i = 0; i < groupByColumns.length; i++ ) {
          String column = groupByColumns[ i ].trim();
          if ( column.startsWith( "ROLLUP(" ) ) {
            String fs = column.substring( 7, column.length() - 1 );
            exp[ i ] = rollupSets( SqlEscaper.split( fs, ',' ) );
          }
          else if ( column.startsWith( "CUBE(" ) ) {
            String fs = column.substring( 5, column.length() - 1 );
            exp[ i ] = cubeSets( SqlEscaper.split( fs, ',' ) );
          }
          else {
            exp[ i ] = new Object[] {new String[] { this.groupByColumns[ i ]}};
          }
        }
        // Starts from the first item's sets and multiplies them by each further item's sets. For
        // "A, ROLLUP(B,C)", {A} times {B,C}, {B}, {""} gives {A,B,C}, {A,B}, {A,""}.
        this.groupingSets = (Object[])exp[ 0 ];
        for ( int i = 1; i < exp.length; i++ ){
          ArrayList combine = new ArrayList();
          Object[] sub  = (Object[])exp[i];
          for ( int j=0; j<groupingSets.length; j++ ){
            for ( int k=0; k<sub.length; k++ ){
              String[] r = new String[((String[])this.groupingSets[j]).length+((String[])sub[k]).length];
              System.arraycopy((String[])this.groupingSets[j],0,r,0,((String[])this.groupingSets[j]).length);
              System.arraycopy((String[])sub[k],0,r,((String[])this.groupingSets[j]).length,((String[])sub[k]).length);
              combine.add( r );
            }
          }
          this.groupingSets = combine.toArray();
        }

      }

      parsed = true;
    }
    else {
      throw new HgException( Messages.getText( "group.1" ) );
    }
  }


  /**
   * Builds prefixes from longest to shortest, then adds a set holding one empty string. {B,C}
   * gives {B,C}, {B}, {""}.
   */
  public static Object[] rollupSets( String[] fields ) {
    int count = fields.length;
    ArrayList sets = new ArrayList();
    ArrayList sub = new ArrayList();

    for ( int i = 0; i < count; i++ ) {
      sub.clear();
      for ( int j = i; j < count; j++ ) {
        sub.add( fields[ j - i ] );
      }
      sets.add( toStringArray( sub.toArray() ) );
    }
    sets.add( new String[] {""} );
    return sets.toArray();
  }

  /**
   * Lists subsets from largest to smallest, ending with a set holding one empty string. For
   * {A,B,C} it returns {A,B,C}, {A,B}, {A,C}, {B,C}, {A}, {B}, {C}, {""}. An empty array yields
   * only the empty-string set.
   */
  public static Object[] cubeSets( String[] fields ) {
    int count = fields.length - 1;
    ArrayList lall = new ArrayList();
    ArrayList len = new ArrayList();
    for ( int i = 0; i <= count; i++ ) {
      for ( int j = 0; j <= i; j++ ) {
        for ( int z = 0, e = j; z <= i && e <= i; z++ ) {
          len.clear();
          len.add( fields[ j ] );
          for ( int x = e + 1; x < count - i + e + 1; x++ ) {
            len.add( fields[ x ] );
          }
          e++;
          lall.add( toStringArray( len.toArray() ) );
          if ( i == count ) {
            break;
          }
        }
      }
    }
    lall.add( new String[] {""} );
    return lall.toArray();
  }

 /**
  * Casts each element, so an element that is not a String throws ClassCastException.
  */
 private static String[] toStringArray(Object[] fields){
   String[] ret = new String[fields.length];
   for ( int i=0; i<fields.length; i++ ) {
     ret[i] = (String)fields[i];
   }
   return ret;
 }

  /**
   * ROLLUP and CUBE items contribute their inner fields one by one, not the whole item text.
   */
  public void addColumns( ArrayList list ) throws HgException {
    if ( !parsed ) {
      parse();
    }
    for ( int i = 0; i < groupByColumns.length; i++ ) {
      String column = groupByColumns[ i ].trim();
      if ( column.startsWith( "ROLLUP(" ) ) {
        String fs = column.substring( 7, column.length() - 1 );
        String[] fields = SqlEscaper.split( fs, ',' );
        for ( int k = 0; k < fields.length; k++ ) {
          Expression exp = new Expression( null, fields[ k ] );
          exp.collect( list );
        }
      }
      else if ( column.startsWith( "CUBE(" ) ) {
        String fs = column.substring( 5, column.length() - 1 );
        String[] fields = SqlEscaper.split( fs, ',' );
        for ( int k = 0; k < fields.length; k++ ) {
          Expression exp = new Expression( null, fields[ k ] );
          exp.collect( list );
        }
      }
      else {
        Expression exp = new Expression( null, groupByColumns[ i ] );
        exp.collect( list );
      }
    }
  }
}
