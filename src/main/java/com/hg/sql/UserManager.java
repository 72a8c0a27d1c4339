/*
 * Keeps a database's users and roles in two maps keyed by upper-case name, and revokes roles and
 * privileges by name. Lookups upper-case the name they are given, and each revocation upper-cases
 * every name it removes, so stored keys and set entries must be upper case to match.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;

/**
 * Users and roles of a database. Names are matched ignoring case; unknown names are passed over.
 */
public class UserManager {
  public HashMap users = new HashMap();
  public HashMap roles = new HashMap();

  /**
   * The name is upper-cased before the lookup, so a null name throws.
   */
  public User getUser( String name ) {
    return (User)users.get( name.toUpperCase() );
  }

  public Role getRole( String name ) {
    return (Role)roles.get( name.toUpperCase() );
  }

  public void revokeRolesFromUsers( String[] userNames, String[] roleNames ) throws HgException {
    for ( int i = 0; i < userNames.length; i++ ) {
      User u = getUser( userNames[ i ] );
      // The null check in the loop condition skips an unknown user; removing a name the set lacks
      // changes nothing.
      for ( int j = 0; u != null && j < roleNames.length; j++ ) {
        u.roles.remove( roleNames[ j ].toUpperCase() );
      }
    }
  }

  public void revokePrivilegesFromRoles( String[] roleNames, String[] privileges ) throws HgException {
    for ( int i = 0; i < roleNames.length; i++ ) {
      Role r = getRole( roleNames[ i ] );
      for ( int j = 0; r != null && j < privileges.length; j++ ) {
        r.privileges.remove( privileges[ j ].toUpperCase() );
      }
    }
  }

  public void revokePrivilegesFromUsers( String[] userNames, String[] privileges ) throws HgException {
    for ( int i = 0; i < userNames.length; i++ ) {
      User u = getUser( userNames[ i ] );
      for ( int j = 0; u != null && j < privileges.length; j++ ) {
        u.privileges.remove( privileges[ j ].toUpperCase() );
      }
    }
  }
}
