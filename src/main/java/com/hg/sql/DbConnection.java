/*
 * Holds what one session works with: its database, UserManager, current user, dictionaries and
 * free properties. getSchema and the commit, rollback, post and unpost methods reach the
 * database's schemas. They have nothing to act on until database is set, as connect does. process
 * runs a client's statement batch in order on this connection. close clears only the dictionaries
 * and properties.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.XmlRequest;
import com.hg.util.XmlResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The context statements and reports run in
 */
public class DbConnection {
  /**
   * Values attached to the connection (e.g. the document context)
   */
  public Map properties = new HashMap();

  /**
   * Dictionaries by upper-case name
   */
  public HashMap dictionaries = new HashMap();

  public String connId;
  /**
   * Address of the client
   */
  public String host;
  public Database database;
  public UserManager authority;
  public User currentUser;
  public boolean finished;
  public int errorCode;

  public DbConnection() {
  }

  public Dictionary getDictionary( String name ) throws HgException {
    // Stored keys must be upper-case for this lookup to find them.
    Dictionary dic = (Dictionary)dictionaries.get( name.toUpperCase() );
    if ( dic == null ) {
      throw new HgException( "Unknown dictionary: " + name );
    }
    return dic;
  }

  /**
   * Schema of the database; a blank name is the PUBLIC schema
   */
  public Schema getSchema( String name ) throws HgException {
    // Null or empty means PUBLIC, but a name of only spaces is kept and looked up as it is.
    if ( name == null || name.length() == 0 ) {
      name = "PUBLIC";
    }
    // With no database every name is unknown.
    Schema s = database == null ? null : (Schema)database.schemas.get( name.toUpperCase() );
    if ( s == null ) {
      throw new HgException( "Unknown schema: " + name );
    }
    return s;
  }

  public void commitAll() throws HgException {
    // Each schema gets this connection; if one throws, the loop stops, and the schemas already
    // handled stay committed.
    for ( Iterator it = schemas(); it.hasNext(); ) {
      ( (Schema)it.next() ).commit( this );
    }
  }

  public void rollbackAll() throws HgException {
    for ( Iterator it = schemas(); it.hasNext(); ) {
      ( (Schema)it.next() ).rollback( this );
    }
  }

  public void postAll() throws HgException {
    for ( Iterator it = schemas(); it.hasNext(); ) {
      ( (Schema)it.next() ).post( this );
    }
  }

  public void unpostAll() throws HgException {
    for ( Iterator it = schemas(); it.hasNext(); ) {
      ( (Schema)it.next() ).unpost( this );
    }
  }

  private Iterator schemas() {
    // An empty iterator when there is no database, so the four bulk methods then do nothing.
    return database == null ? new HashMap().values().iterator() : database.schemas.values().iterator();
  }

  /**
   * A client request: command "exec" runs the statements of "sql" (transaction commands and REVOKE)
   */
  public XmlResponse process( XmlRequest req ) throws HgException {
    if ( !"exec".equals( req.command ) ) {
      throw new HgException( "Unknown command: " + req.command );
    }
    // Each piece of the split text is one statement, run in the order written.
    String[] stmts = SqlEscaper.split( req.getString( "sql" ), ';' );
    for ( int i = 0; i < stmts.length; i++ ) {
      Statement2 st;
      if ( Transaction.isTransactionCommand( stmts[ i ] ) ) {
        st = new Transaction( database, stmts[ i ] );
      }
      else if ( stmts[ i ].startsWith( "REVOKE " ) ) {
        st = new Revoke( database, stmts[ i ] );
      }
      else {
        throw new HgException( "Unsupported statement: " + stmts[ i ] );
      }
      // A failing statement throws at once: later statements do not run, and earlier ones stay
      // done.
      st.execute( this );
    }
    // The response carries only success, no result data.
    XmlResponse resp = new XmlResponse();
    resp.success = true;
    return resp;
  }

  public void close() throws HgException {
    // The database, authority and user stay set after close.
    properties.clear();
    dictionaries.clear();
  }
}
