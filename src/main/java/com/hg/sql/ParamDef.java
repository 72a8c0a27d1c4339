package com.hg.sql;

/**
 * Declared function parameter: name and java.sql.Types type
 */
public class ParamDef {
  public String name;
  public int type;

  public ParamDef( String name, int type ) {
    this.name = name;
    this.type = type;
  }
}
