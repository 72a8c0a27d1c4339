package com.hg.sql;

import java.util.HashSet;

/**
 * Database user with roles and own privileges
 */
public class User {
  public String name;
  public String password;
  public String description;
  /**
   * Role names, upper case
   */
  public HashSet roles = new HashSet();
  public HashSet privileges = new HashSet();

  public User( String name, String password, String description ) {
    this.name = name;
    this.password = password;
    this.description = description;
  }

  public String toString() {
    return name;
  }
}
