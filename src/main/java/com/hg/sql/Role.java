package com.hg.sql;

import java.util.HashSet;

/**
 * Named set of privileges
 */
public class Role {
  public String name;
  public HashSet privileges = new HashSet();

  public Role( String name ) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
