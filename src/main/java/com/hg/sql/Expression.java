/*
 * Turns the text into a tree of nodes on first use, with a recursive-descent parser, then
 * evaluates the tree against data. The caller sets data and dataStyle before evaluate. evaluate
 * and collect both compile when there is no tree yet. Column names are looked up in the data
 * first, then through the query block. A function call becomes a Function object. Its arguments
 * are child Expressions that reuse the parsed subtrees, and at evaluation they get the same data.
 * Each result is typed with a java.sql.Types code.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Expression over the columns of a Row or RowSet: literals, column names, arithmetic, comparison,
 * AND/OR/NOT and function calls. Over a RowSet a column stands for the list of its values, which
 * aggregate functions reduce; operators then work element by element.
 */
public class Expression {
  /**
   * Row set data type
   */
  public static final int ROWSET = 9001;

  /**
   * Set by evaluate; resDataType then holds its java.sql.Types code, or ROWSET.
   */
  public Object result;
  public int resDataType;
  /**
   * The Row (dataStyle 1) or RowSet (dataStyle 2) that column names refer to
   */
  public Object data;
  /**
   * Handed on to each function node when data is set.
   */
  public int dataStyle;

  protected QueryBlock block;
  protected String text;
  /**
   * The parsed tree; it stays null until compile, so a syntax error shows only on first evaluate
   * or collect.
   */
  private Node root;

  // tokenizer state
  private int pos;
  private int tokType;
  private String tok;
  /**
   * Character offset where the current token starts; used in error messages and to cut out the
   * source text of function arguments.
   */
  private int tokStart;

  private static final int EOF = 0, NUM = 1, STR = 2, NAME = 3, OP = 4;

  /**
   * op is "lit", "col", "func", "neg", "NOT", "AND", "OR" or a binary operator. value holds the
   * literal, the column name or the function name.
   */
  private static class Node {
    String op;
    Object value;
    Node a, b;
    Function func;

    Node( String op, Object value, Node a, Node b ) {
      this.op = op;
      this.value = value;
      this.a = a;
      this.b = b;
    }
  }

  public Expression( QueryBlock block, String text ) {
    this.block = block;
    this.text = text;
  }

  /**
   * Used for function arguments: the subtree is already parsed, so the argument text is never
   * parsed again.
   */
  private Expression( QueryBlock block, String text, Node root ) {
    this( block, text );
    this.root = root;
  }

  /**
   * Precedence from loosest to tightest: OR, AND, NOT, comparison, + - ||, * / %, unary, primary.
   */
  public void compile() throws HgException {
    if ( text == null || text.trim().length() == 0 ) {
      throw new HgException( "Empty expression" );
    }
    pos = 0;
    next();
    Node n = parseOr();
    // Leftover tokens fail, so "a b" is an error at the "b".
    if ( tokType != EOF ) {
      throw error( "Unexpected '" + tok + "'" );
    }
    root = n;
  }

  public String getText() {
    return text;
  }

  /**
   * Compiles once; later calls reuse the tree against whatever data holds at the time.
   */
  public void evaluate( DbConnection conn ) throws HgException {
    if ( root == null ) {
      compile();
    }
    result = eval( root, conn );
    resDataType = typeOf( result );
  }

  /**
   * Adds the column names the expression refers to (each once) to the list
   */
  public void collect( ArrayList list ) throws HgException {
    if ( root == null ) {
      compile();
    }
    collect( root, list );
  }

  private void collect( Node n, ArrayList list ) throws HgException {
    if ( n == null ) {
      return;
    }
    // contains uses equals, so "a" and "A" are both added.
    if ( n.op.equals( "col" ) ) {
      if ( !list.contains( n.value ) ) {
        list.add( n.value );
      }
    }
    else if ( n.op.equals( "func" ) ) {
      for ( int i = 0; i < n.func.params.size(); i++ ) {
        ( (Expression)n.func.params.get( i ) ).collect( list );
      }
    }
    collect( n.a, list );
    collect( n.b, list );
  }

  // ---------------------------------------------------------------- parser

  private HgException error( String msg ) {
    return new HgException( msg + " at " + tokStart + " in expression: " + text );
  }

  public static boolean isNameChar( char c ) {
    // '.' counts as a name character, so "t.col" is one name token; all characters above 127 count
    // too.
    return Character.isLetterOrDigit( c ) || c == '_' || c == '$' || c == '.' || c == '#' || c > 127;
  }

  private void next() throws HgException {
    while ( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
      pos++;
    }
    tokStart = pos;
    if ( pos >= text.length() ) {
      tokType = EOF;
      tok = "";
      return;
    }
    char c = text.charAt( pos );
    // A number starts with a digit or a '.' followed by a digit. It takes every digit and dot that
    // follow, so "1.2.3" is one token and later fails as a bad number.
    if ( Character.isDigit( c ) || ( c == '.' && pos + 1 < text.length() && Character.isDigit( text.charAt( pos + 1 ) ) ) ) {
      while ( pos < text.length() && ( Character.isDigit( text.charAt( pos ) ) || text.charAt( pos ) == '.' ) ) {
        pos++;
      }
      tokType = NUM;
      tok = text.substring( tokStart, pos );
    }
    else if ( c == '\'' || c == '"' ) {
      StringBuffer buf = new StringBuffer();
      pos++;
      while ( true ) {
        if ( pos >= text.length() ) {
          throw error( "Unterminated quote" );
        }
        char d = text.charAt( pos++ );
        if ( d == c ) {
          // A doubled quote inside stands for one quote: 'it''s' gives it's.
          if ( pos < text.length() && text.charAt( pos ) == c ) {
            pos++;
          }
          else {
            break;
          }
        }
        buf.append( d );
      }
      // "..." is a quoted name
      tokType = c == '\'' ? STR : NAME;
      tok = buf.toString();
    }
    else if ( isNameChar( c ) ) {
      while ( pos < text.length() && isNameChar( text.charAt( pos ) ) ) {
        pos++;
      }
      tokType = NAME;
      tok = text.substring( tokStart, pos );
    }
    else {
      // Two-character operators are tried first, so "<=" is not read as "<" then "=". "!=" becomes
      // "<>", and a lone "!" is an error.
      String two = pos + 1 < text.length() ? text.substring( pos, pos + 2 ) : "";
      if ( two.equals( "<=" ) || two.equals( ">=" ) || two.equals( "<>" ) || two.equals( "!=" ) || two.equals( "||" ) ) {
        tok = two.equals( "!=" ) ? "<>" : two;
        pos += 2;
      }
      else if ( "+-*/%=<>(),".indexOf( c ) >= 0 ) {
        tok = String.valueOf( c );
        pos++;
      }
      else {
        throw error( "Unexpected character '" + c + "'" );
      }
      tokType = OP;
    }
  }

  private boolean isOp( String op ) {
    return tokType == OP && tok.equals( op );
  }

  private boolean isWord( String word ) {
    // The first character of the token's source is checked, so a double-quoted "AND" is a name,
    // not the keyword.
    return tokType == NAME && tok.equalsIgnoreCase( word ) && text.charAt( tokStart ) != '"';
  }

  private Node parseOr() throws HgException {
    Node n = parseAnd();
    while ( isWord( "OR" ) ) {
      next();
      // The loop builds a left-leaning tree: a OR b OR c becomes OR(OR(a, b), c).
      n = new Node( "OR", null, n, parseAnd() );
    }
    return n;
  }

  private Node parseAnd() throws HgException {
    Node n = parseNot();
    while ( isWord( "AND" ) ) {
      next();
      n = new Node( "AND", null, n, parseNot() );
    }
    return n;
  }

  private Node parseNot() throws HgException {
    if ( isWord( "NOT" ) ) {
      next();
      // NOT recurses, so NOT NOT x works. It binds looser than comparison: NOT a = b is NOT (a =
      // b).
      return new Node( "NOT", null, parseNot(), null );
    }
    return parseCompare();
  }

  private Node parseCompare() throws HgException {
    Node n = parseAdd();
    while ( tokType == OP && ( tok.equals( "=" ) || tok.equals( "<>" ) || tok.equals( "<" ) || tok.equals( ">" )
                               || tok.equals( "<=" ) || tok.equals( ">=" ) ) ) {
      String op = tok;
      next();
      // Comparisons chain left: a < b < c compares the Boolean from a < b with c.
      n = new Node( op, null, n, parseAdd() );
    }
    return n;
  }

  private Node parseAdd() throws HgException {
    Node n = parseMul();
    while ( isOp( "+" ) || isOp( "-" ) || isOp( "||" ) ) {
      String op = tok;
      next();
      n = new Node( op, null, n, parseMul() );
    }
    return n;
  }

  private Node parseMul() throws HgException {
    Node n = parseUnary();
    while ( isOp( "*" ) || isOp( "/" ) || isOp( "%" ) ) {
      String op = tok;
      next();
      n = new Node( op, null, n, parseUnary() );
    }
    return n;
  }

  private Node parseUnary() throws HgException {
    if ( isOp( "-" ) ) {
      next();
      // Unary minus becomes a "neg" node; unary plus is simply dropped.
      return new Node( "neg", null, parseUnary(), null );
    }
    if ( isOp( "+" ) ) {
      next();
      return parseUnary();
    }
    return parsePrimary();
  }

  private Node parsePrimary() throws HgException {
    if ( tokType == NUM ) {
      Double d = toNumber( tok );
      // A literal without '.' becomes a Long if whole and under 1e15: "42" gives 42L, while "2.0"
      // stays Double 2.0. A token that does not parse gives null here and fails just below.
      Object v = d != null && tok.indexOf( '.' ) < 0 ? number( d.doubleValue() ) : d;
      if ( v == null ) {
        throw error( "Bad number '" + tok + "'" );
      }
      next();
      return new Node( "lit", v, null, null );
    }
    if ( tokType == STR ) {
      Node n = new Node( "lit", tok, null, null );
      next();
      return n;
    }
    if ( isOp( "(" ) ) {
      next();
      Node n = parseOr();
      if ( !isOp( ")" ) ) {
        throw error( "Missing ')'" );
      }
      next();
      return n;
    }
    if ( tokType == NAME ) {
      boolean quoted = text.charAt( tokStart ) == '"';
      String name = tok;
      next();
      // A double-quoted name is never a function call or a keyword literal.
      if ( !quoted && isOp( "(" ) ) {
        return parseCall( name );
      }
      if ( !quoted ) {
        if ( name.equalsIgnoreCase( "NULL" ) ) {
          return new Node( "lit", null, null, null );
        }
        if ( name.equalsIgnoreCase( "TRUE" ) || name.equalsIgnoreCase( "FALSE" ) ) {
          return new Node( "lit", Boolean.valueOf( name.equalsIgnoreCase( "TRUE" ) ), null, null );
        }
        // A bare AND, OR or NOT where an operand should be is an error, as in "a AND AND b".
        if ( name.equalsIgnoreCase( "AND" ) || name.equalsIgnoreCase( "OR" ) || name.equalsIgnoreCase( "NOT" ) ) {
          throw error( "Unexpected '" + name + "'" );
        }
      }
      // Any other name is a column; it is not checked until evaluation.
      return new Node( "col", name, null, null );
    }
    throw error( tokType == EOF ? "Unexpected end" : "Unexpected '" + tok + "'" );
  }

  private Node parseCall( String name ) throws HgException {
    Function f = Function.create( name );
    // The function gets the query block for its own lookups.
    f.blkExp = block;
    next(); // (
    if ( !isOp( ")" ) ) {
      while ( true ) {
        int start = tokStart;
        Node arg = parseOr();
        // Each argument keeps its source text, trimmed: f(a + 1, b) gives "a + 1" and "b".
        f.params.add( new Expression( block, text.substring( start, tokStart ).trim(), arg ) );
        if ( isOp( "," ) ) {
          next();
        }
        else {
          break;
        }
      }
    }
    if ( !isOp( ")" ) ) {
      throw error( "Missing ')'" );
    }
    next();
    // The argument count is checked only after parsing; a negative maxParam means no upper limit.
    if ( f.params.size() < f.minParam || ( f.maxParam >= 0 && f.params.size() > f.maxParam ) ) {
      throw error( "Wrong number of arguments for " + name );
    }
    Node n = new Node( "func", name, null, null );
    n.func = f;
    return n;
  }

  // ---------------------------------------------------------------- evaluation

  private Object eval( Node n, DbConnection conn ) throws HgException {
    String op = n.op;
    if ( op.equals( "lit" ) ) {
      return n.value;
    }
    if ( op.equals( "col" ) ) {
      return column( (String)n.value, conn );
    }
    if ( op.equals( "func" ) ) {
      Function f = n.func;
      // When data is null, the function's data and dataStyle are left as they already were.
      if ( data != null ) {
        f.data = data;
        f.dataStyle = dataStyle;
      }
      f.eval( conn );
      return f.result;
    }
    if ( op.equals( "AND" ) || op.equals( "OR" ) ) {
      Object a = eval( n.a, conn );
      // A scalar left side short-circuits: AND stops on false, OR on true, and the right side is
      // not evaluated. A list on the left evaluates both sides and combines them element by
      // element.
      if ( !( a instanceof List ) ) {
        boolean ba = isTrue( a );
        if ( op.equals( "AND" ) ? !ba : ba ) {
          return Boolean.valueOf( ba );
        }
      }
      return apply( op, a, eval( n.b, conn ) );
    }
    Object a = eval( n.a, conn );
    Object b = n.b == null ? null : eval( n.b, conn );
    return apply( op, a, b );
  }

  private Object column( String name, DbConnection conn ) throws HgException {
    // Order of lookup: a Row field by name, ignoring case, then a RowSet field as the list of its
    // values row by row, then the query block. A name missing from the data also falls through to
    // the block.
    if ( data instanceof Row ) {
      Row row = (Row)data;
      int i = indexOf( row, name );
      if ( i >= 0 ) {
        return row.get( i );
      }
    }
    else if ( data instanceof RowSet ) {
      RowSet rs = (RowSet)data;
      int i = rs.fieldIndex( name );
      if ( i >= 0 ) {
        ArrayList values = new ArrayList();
        for ( int r = 0; r < rs.size(); r++ ) {
          values.add( rs.get( r ).get( i ) );
        }
        return values;
      }
    }
    if ( block != null ) {
      return block.resolve( conn, name );
    }
    throw new HgException( "Unknown column: " + name );
  }

  private static int indexOf( Row row, String name ) {
    for ( int i = 0; i < row.fieldSize(); i++ ) {
      if ( name.equalsIgnoreCase( row.fieldAt( i ).name ) ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Applies an operator; a list operand makes the result a list, element by element
   */
  private static Object apply( String op, Object a, Object b ) throws HgException {
    if ( a instanceof List || b instanceof List ) {
      // The longest list sets the size. A scalar repeats for every element, and a shorter list
      // gives null past its end: [1, 2] + [5] gives [6, null].
      int size = Math.max( a instanceof List ? ( (List)a ).size() : 0, b instanceof List ? ( (List)b ).size() : 0 );
      ArrayList list = new ArrayList();
      for ( int i = 0; i < size; i++ ) {
        list.add( apply( op, item( a, i ), item( b, i ) ) );
      }
      return list;
    }
    if ( op.equals( "AND" ) ) {
      return Boolean.valueOf( isTrue( a ) && isTrue( b ) );
    }
    if ( op.equals( "OR" ) ) {
      return Boolean.valueOf( isTrue( a ) || isTrue( b ) );
    }
    if ( op.equals( "NOT" ) ) {
      return Boolean.valueOf( !isTrue( a ) );
    }
    if ( op.equals( "||" ) ) {
      return str( a ) + str( b );
    }
    if ( op.equals( "=" ) || op.equals( "<>" ) || op.equals( "<" ) || op.equals( ">" ) || op.equals( "<=" ) || op.equals( ">=" ) ) {
      // Any comparison with null is false, "<>" included, even when both sides are null.
      if ( a == null || b == null ) {
        return Boolean.FALSE;
      }
      int c = compare( a, b );
      boolean r = op.equals( "=" ) ? c == 0 : op.equals( "<>" ) ? c != 0 : op.equals( "<" ) ? c < 0
                  : op.equals( ">" ) ? c > 0 : op.equals( "<=" ) ? c <= 0 : c >= 0;
      return Boolean.valueOf( r );
    }
    // Arithmetic with null gives null; for "neg" only a counts, since b is always null there.
    if ( a == null || ( b == null && !op.equals( "neg" ) ) ) {
      return null;
    }
    Double x = toNumber( a );
    // For "neg", y is set to 0 only so the number check below passes.
    Double y = op.equals( "neg" ) ? Double.valueOf( 0 ) : toNumber( b );
    if ( x == null || y == null ) {
      // "+" falls back to concatenation when a side is not a number: 'a' + 1 gives "a1", while '2'
      // + 3 gives 5.
      if ( op.equals( "+" ) ) {
        return str( a ) + str( b );
      }
      throw new HgException( "Not a number: " + ( x == null ? a : b ) );
    }
    double u = x.doubleValue(), v = y.doubleValue();
    if ( op.equals( "neg" ) ) {
      return number( -u );
    }
    if ( op.equals( "+" ) ) {
      return number( u + v );
    }
    if ( op.equals( "-" ) ) {
      return number( u - v );
    }
    if ( op.equals( "*" ) ) {
      return number( u * v );
    }
    // Only "/" and "%" get here, so only they check for a zero divisor.
    if ( v == 0 ) {
      throw new HgException( "Division by zero" );
    }
    return number( op.equals( "/" ) ? u / v : u % v );
  }

  private static Object item( Object o, int i ) {
    if ( o instanceof List ) {
      List l = (List)o;
      return i < l.size() ? l.get( i ) : null;
    }
    return o;
  }

  private static String str( Object o ) {
    return o == null ? "" : o.toString();
  }

  /**
   * True for Boolean true, a non-zero number, or text equal to "true" ignoring case. Null, lists
   * and all else are false.
   */
  public static boolean isTrue( Object o ) {
    if ( o instanceof Boolean ) {
      return ( (Boolean)o ).booleanValue();
    }
    if ( o instanceof Number ) {
      return ( (Number)o ).doubleValue() != 0;
    }
    return o != null && o.toString().equalsIgnoreCase( "true" );
  }

  /**
   * The number a value stands for, or null
   */
  public static Double toNumber( Object o ) {
    if ( o instanceof Number ) {
      return Double.valueOf( ( (Number)o ).doubleValue() );
    }
    if ( o instanceof String ) {
      String s = ( (String)o ).trim();
      if ( s.length() > 0 ) {
        try {
          return Double.valueOf( s );
        }
        catch ( NumberFormatException e ) {
        }
      }
    }
    return null;
  }

  /**
   * Whole numbers as Long, others as Double
   */
  public static Object number( double d ) {
    // 3.0 gives 3L and 2.5 stays Double. NaN fails the equality and infinity fails the bound, so
    // both stay Double.
    if ( d == Math.rint( d ) && Math.abs( d ) < 1e15 ) {
      return Long.valueOf( (long)d );
    }
    return Double.valueOf( d );
  }

  /**
   * Numbers compare by value, dates by time, anything else as text; null comes first
   */
  public static int compare( Object a, Object b ) {
    if ( a == null || b == null ) {
      // Null sorts before every value; two nulls are equal.
      return a == null ? ( b == null ? 0 : -1 ) : 1;
    }
    if ( a instanceof java.util.Date && b instanceof java.util.Date ) {
      return ( (java.util.Date)a ).compareTo( (java.util.Date)b );
    }
    Double x = toNumber( a );
    Double y = toNumber( b );
    // Numeric strings compare as numbers: "10" is after "9" here, though as text it would come
    // before.
    if ( x != null && y != null ) {
      return x.compareTo( y );
    }
    // Used for a date against a non-date too; String.compareTo is case-sensitive.
    return a.toString().compareTo( b.toString() );
  }

  private static int typeOf( Object o ) {
    if ( o == null ) {
      return Types.NULL;
    }
    if ( o instanceof String ) {
      return Types.VARCHAR;
    }
    // Long and Integer are BIGINT and other Numbers DOUBLE; a List, as over a RowSet, is OTHER.
    if ( o instanceof Long || o instanceof Integer ) {
      return Types.BIGINT;
    }
    if ( o instanceof Number ) {
      return Types.DOUBLE;
    }
    if ( o instanceof java.util.Date ) {
      return Types.DATE;
    }
    if ( o instanceof Boolean ) {
      return Types.BOOLEAN;
    }
    if ( o instanceof RowSet ) {
      return ROWSET;
    }
    return Types.OTHER;
  }
}
