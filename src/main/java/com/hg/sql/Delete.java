/*
 * Splits a DELETE statement, with FROM optional, into schema, table and WHERE text for the
 * getters. parse runs once per instance. Text not starting with "DELETE " leaves all three unset
 * but is still marked parsed.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

/**
 * Delete操作
 */
public class Delete extends Statement2 {
  /**
   * 模式名
   */
  private String schemaName;
  /**
   * 表名
   */
  private String tableName;

  /**
   * WHERE子句
   */
  private String where = "";

  public Delete(Database database, String sql) {
    super(database, sql);
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * 解析SQL
   */
  public void parse() throws HgException {
    if (parsed) {
      return;
    }
    String s = sql.trim();
    if (s.startsWith("DELETE ")) {
      s = s.substring(7).trim();
      if (s.startsWith("FROM ")) {
        s = s.substring(5).trim();
      }

      if (s.length() <= 0) {
        throw new HgException(Messages.getText("delete.1"));
      }

      // A split needs text before WHERE: "S.T WHERE A=1" gives where " A=1", keeping the leading
      // space, and table text "S.T".
      if (s.indexOf(" WHERE ") > 0) {
        where = s.substring(s.indexOf(" WHERE ") + 6);
        s = s.substring(0, s.indexOf(" WHERE ")).trim();
      }
      schemaName = SqlEscaper.schemaOf(s);
      tableName = SqlEscaper.tableOf(s);
    }
    parsed = true;
  }

  public String getWhere() {
    return where;
  }
}
