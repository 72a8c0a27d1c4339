package com.hg.sql;

import java.util.HashMap;

/**
 * A database the statements run against: its schemas and users
 */
public class Database {
  public String name;
  /**
   * Setting given by ATTACH/ALTER DATABASE
   */
  public Object config;
  /**
   * Schemas by upper-case name
   */
  public HashMap schemas = new HashMap();
  public UserManager authority = new UserManager();
}
