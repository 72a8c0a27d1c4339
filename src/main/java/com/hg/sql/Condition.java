package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.List;

/**
 * Where/having predicate
 */
public class Condition {
  protected Expression expression;

  public Condition( QueryBlock block, String text ) {
    expression = new Expression( block, text );
  }

  /**
   * Whether the condition holds for the data: a Row, or a group's RowSet
   */
  public boolean matches( DbConnection conn, Object data ) throws HgException {
    expression.data = data;
    expression.dataStyle = data instanceof RowSet ? 2 : 1;
    expression.evaluate( conn );
    Object r = expression.result;
    if ( r instanceof List ) {
      r = ( (List)r ).isEmpty() ? null : ( (List)r ).get( 0 );
    }
    return Expression.isTrue( r );
  }
}
