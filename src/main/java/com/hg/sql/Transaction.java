/*
 * Parses and runs COMMIT, POST, ROLLBACK and UNPOST, each optionally scoped to SCHEMA name or
 * TABLE schema.table. parse keeps the first word as the action and the rest as the scope. execute
 * applies the action to one table, one schema or the whole connection, using the narrowest scope
 * that is set.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * Transaction
 */
public class Transaction extends Statement2 {
  private static final int ACTION_NONE = 0;
  private static final int ACTION_COMMIT = 1;
  private static final int ACTION_ROLLBACK = 2;
  private static final int ACTION_POST = 3;
  private static final int ACTION_UNPOST = 4;
  private int action = ACTION_NONE;
  public String schemaName;
  public String tableName;

  public Transaction(Database db, String sql) {
    super(db, sql);
  }

  /**
   * 语句解析
   * @throws HgException
   */
  public void parse() throws HgException {
    if (parsed) {
      return;
    }
    String s = sql.trim();

    // For "ROLLBACK TABLE S.T", the command is ROLLBACK and S.T is split into schema and table.
    // Any scope other than SCHEMA or TABLE throws.
    if (s.indexOf(' ') > 0) {
      int n = s.indexOf(' ');

      String obj = s.substring(n).trim();
      s = s.substring(0, n).trim();

      if (obj.startsWith("SCHEMA ")) {
        schemaName = obj.substring(7).trim();
      }
      else if (obj.startsWith("TABLE ")) {
        obj = obj.substring(6).trim();
        schemaName = SqlEscaper.schemaOf(obj);
        tableName = SqlEscaper.tableOf(obj);
      }
      else {
        throw new HgException("无效的事务对象:" + obj);
      }
    }

    // Any other word leaves ACTION_NONE, so execute does nothing beyond the base execute.
    if (s.equals("COMMIT")) {
      action = ACTION_COMMIT;
    }
    else if (s.equals("POST")) {
      action = ACTION_POST;
    }
    else if (s.equals("ROLLBACK")) {
      action = ACTION_ROLLBACK;
    }
    else if (s.equals("UNPOST")) {
      action = ACTION_UNPOST;
    }
    parsed = true;
  }

  /**
   * 执行事务提交或回滚
   * @param conn Connection
   * @throws HgException
   */
  public void execute(DbConnection conn) throws HgException {
    super.execute(conn);

    // tableName is checked before schemaName because a TABLE scope sets both. A table scope
    // commits and rolls back through the schema, but posts and unposts through the table object.
    if (this.action == ACTION_COMMIT) {
      if (tableName != null) {
        conn.getSchema(schemaName).commitTable(conn, tableName);
      }
      else if (schemaName != null) {
        conn.getSchema(schemaName).commit(conn);
      }
      else {
        conn.commitAll();
      }
    }
    else if (this.action == ACTION_POST) {
      if (tableName != null) {
        conn.getSchema(schemaName).table(tableName).post(conn);
      }
      else if (schemaName != null) {
        conn.getSchema(schemaName).post(conn);
      }
      else {
        conn.postAll();
      }
    }
    else if (this.action == ACTION_ROLLBACK) {
      if (tableName != null) {
        conn.getSchema(schemaName).rollbackTable(conn, tableName);
      }
      else if (schemaName != null) {
        conn.getSchema(schemaName).rollback(conn);
      }
      else {
        conn.rollbackAll();
      }
    }
    else if (this.action == ACTION_UNPOST) {
      if (tableName != null) {
        conn.getSchema(schemaName).table(tableName).unpost(conn);
      }
      else if (schemaName != null) {
        conn.getSchema(schemaName).unpost(conn);
      }
      else {
        conn.unpostAll();
      }
    }
  }

  /**
   * Matches the four words alone or followed by a space, so "COMMITTED" does not match.
   */
  public static boolean isTransactionCommand(String cmd) {
    if (cmd.equals("COMMIT")
        || cmd.equals("POST")
        || cmd.equals("ROLLBACK")
        || cmd.equals("UNPOST")
        || cmd.startsWith("COMMIT ")
        || cmd.startsWith("POST ")
        || cmd.startsWith("ROLLBACK ")
        || cmd.startsWith("UNPOST ")) {
      return true;
    }
    else {
      return false;
    }
  }
}
