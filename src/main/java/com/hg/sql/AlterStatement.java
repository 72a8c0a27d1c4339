package com.hg.sql;

/**
 * ALTER kind name value
 */
public class AlterStatement {
  public String kind;
  public String name;
  public Object value;
}
