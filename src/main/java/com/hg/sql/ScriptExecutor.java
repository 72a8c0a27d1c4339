/*
 * Runs a management script with no database attached. The script is split on ';' and each part is
 * parsed by ParsedStatement. Each part is then dispatched by its type code to ATTACH DATABASE,
 * ALTER DATABASE, the handleOtherStatement hook, or a control statement. Any other type aborts the
 * script with mgrconn.2, after the earlier parts have already taken effect.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

public class ScriptExecutor extends DbConnection {
  protected DatabaseManager dbManager;

  public ScriptExecutor() {
  }

  /**
   * Sets up its own UserManager and a user built from empty strings.
   */
  public ScriptExecutor(DatabaseManager dbMgr) {
    this.dbManager = dbMgr;
    authority = new UserManager();
    this.currentUser = new User("", "", "");
  }

  public void executeScript(String script) throws HgException {
    // 分解SQL脚本
    String[] sqlParts = SqlEscaper.split(script, ';');

    // 执行SQL脚本
    for (int i=0; i<sqlParts.length; i++) {
      //先尝试解析各种语句
      ParsedStatement ps = new ParsedStatement(null, sqlParts[i]);
      ps.parse();

      if (ps.type == 6){ // ATTACH
        AttachStatement attachStmt = (AttachStatement)ps.statement;
        if (attachStmt.kind.equals("DATABASE")){
          // With replace set, any existing database of that name is detached first, and any
          // failure is ignored.
          if (attachStmt.replace){
            try {
              dbManager.detach(attachStmt.dbName, false);
            } catch (Exception ex) {}
          }
          dbManager.attach(attachStmt.dbName, attachStmt.config);
        }
        else {
        	//只支持ATTACH DATABASE
        	throw new HgException(Messages.getText("mgrconn.1",attachStmt.kind));
        }
      }
      else if (ps.type == 7){ // ALTER
        AlterStatement stmt = (AlterStatement)ps.statement;
        if (stmt.kind.equals("DATABASE")){
          dbManager.alter(stmt.name, stmt.value);
        }
        else {
        	//只支持ALTER DATABASE
        	throw new HgException(Messages.getText("mgrconn.1",stmt.kind));
        }
      }
      else if (ps.type == 8){
        OtherStatement stmt = (OtherStatement)ps.statement;
        handleOtherStatement(stmt);
      }
      else if (ps.type == 2){ // 控制语句
        ControlStatement stmt = (ControlStatement)ps.statement;
        stmt.execute(this);
        finished = stmt.finished;
        errorCode = 9001;
      }
      else {
        throw new HgException(Messages.getText("mgrconn.2"));
      }
    }
  }

  /**
   * Empty hook, so type 8 statements are skipped unless a subclass overrides it.
   */
  protected void handleOtherStatement(OtherStatement stmt) throws HgException {
  }

}
