/*
 * Holds a table constraint's name and whether it is currently enabled.
 */
package com.hg.sql;

/**
 * Table constraint
 */
public class Constraint {
  public String name;
  public boolean enabled;

  public Constraint( String name, boolean enabled ) {
    this.name = name;
    this.enabled = enabled;
  }
}
