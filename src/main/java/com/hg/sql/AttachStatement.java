package com.hg.sql;

/**
 * ATTACH [REPLACE] kind name config
 */
public class AttachStatement {
  public String kind;
  public boolean replace;
  public String dbName;
  public Object config;
}
