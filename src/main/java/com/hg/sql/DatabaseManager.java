/*
 * Keeps the attached databases by upper-case name and handles their whole life: attach, connect,
 * alter and detach. Every lookup goes through database, so an unknown name fails the same way in
 * each operation. connect checks the user against the database's own UserManager and returns a
 * DbConnection bound to that database. It also gives the connection a random id.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * The attached databases by name
 */
public class DatabaseManager {
  /**
   * Databases by upper-case name
   */
  public HashMap databases = new HashMap();

  protected Database database( String name ) throws HgException {
    // The key is upper-cased, so names match case-insensitively; attach stores keys the same way.
    Database db = (Database)databases.get( name.toUpperCase() );
    if ( db == null ) {
      throw new HgException( "Unknown database: " + name );
    }
    return db;
  }

  public DbConnection connect( String inst, String user, String pass ) throws HgException {
    Database db = database( inst );
    User u = db.authority.getUser( user );
    // An unknown user and a wrong password give the same error.
    if ( u == null || !u.password.equals( pass ) ) {
      throw new HgException( "Invalid user or password" );
    }
    DbConnection conn = new DbConnection();
    conn.database = db;
    conn.authority = db.authority;
    conn.currentUser = u;
    conn.connId = UUID.randomUUID().toString();
    return conn;
  }

  /**
   * A new database with an empty PUBLIC schema
   */
  public void attach( String name, Object config ) throws HgException {
    // The duplicate check ignores case, but the database keeps the name as given.
    if ( databases.containsKey( name.toUpperCase() ) ) {
      throw new HgException( "Database already attached: " + name );
    }
    Database db = new Database();
    db.name = name;
    db.config = config;
    db.schemas.put( "PUBLIC", new Schema( "PUBLIC" ) );
    databases.put( name.toUpperCase(), db );
  }

  /**
   * commit: keep the working changes of its tables first
   */
  public void detach( String name, boolean commit ) throws HgException {
    Database db = database( name );
    // Schemas commit before the entry is removed, so a failing commit throws and the database
    // stays attached.
    if ( commit ) {
      for ( Iterator it = db.schemas.values().iterator(); it.hasNext(); ) {
        ( (Schema)it.next() ).commit( null );
      }
    }
    databases.remove( name.toUpperCase() );
  }

  public void alter( String name, Object value ) throws HgException {
    // Replaces the whole config; an unknown name throws before anything changes.
    database( name ).config = value;
  }
}
