/*
 * Parses and runs REVOKE in three forms. ROLE roles FROM users takes roles from users. Privileges
 * FROM ROLE roles takes privileges from roles. Privileges FROM [USER] users takes privileges
 * directly from users. parse fills the name arrays and mode once. execute audits each name that
 * resolves, then makes one revoke call on the authority.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.StringUtil;

/**
 * REVOKE
 */
public class Revoke extends Statement2 {
  /**
   * 模式:user或role
   */
  private int mode;
  private final static int MODE_USER=0;
  private final static int MODE_ROLE=1;

  /**
   * 权限
   */
  private String[] privileges;
  /**
   * 用户
   */
  private String[] users;
  /**
   * 角色
   */
  private String[] roles;

  /**
   * 构造方法
   * @param db Database
   * @param text String
   */
  public Revoke(Database db,String text){
    super(db,text);
  }

  /**
   * 解析
   * @throws HgException
   */
  public void parse() throws HgException {
    if (this.parsed){
      return;
    }
    // Drops the first six characters, the REVOKE keyword, so the statement must start with it.
    String s = this.sql.substring(6).trim();
    if (s.length()>4 && s.startsWith("ROLE ")){
      s = s.substring(4);
      int n = s.indexOf(" FROM ");
      if (n<0){
        throw new HgException("缺少FROM表达式");
      }
      this.roles = s.substring(0,n).split(",");
      this.users = s.substring(n+5).split(",");
      // The ROLE form is stored as MODE_USER, which execute reads as taking roles away from users.
      this.mode = MODE_USER;
    }
    //REVOKE priv ON grant-title FROM user-or-role-name(s)
    else {
      int n = s.indexOf(" FROM ");
      if (n<0){
        throw new HgException("缺少FROM表达式");
      }
      String privs = s.substring(0,n);
      this.privileges = privs.split(",");
      s = s.substring(n+5).trim();

      // Only ROLE fills roles. Otherwise users is filled and roles stays null, which execute uses
      // to choose the user branch.
      if (s.startsWith("ROLE ")){
        this.roles = s.substring(5).split(",");
      }
      else {
        if (s.startsWith("USER ")){
          s = s.substring(5);
        }
        this.users = s.split(",");
      }
      this.mode = MODE_ROLE;
    }

    StringUtil.normalize(this.privileges);
    StringUtil.normalize(this.users);
    StringUtil.normalize(this.roles);

    this.parsed = true;
  }

  /**
   * 执行
   * @param conn DbConnection
   * @throws HgException
   */
  public void execute( DbConnection conn ) throws HgException {
    super.execute(conn);

    // Audit records are written before the revoke and only for names that are found. Unknown names
    // are still passed to the revoke call.
    if (this.mode==MODE_USER) { //从用户中去角色
      for (int i=0;i<this.users.length;i++) {
        User u = conn.authority.getUser(this.users[i]);
        if (u!=null) {
          Audit.record(conn,"REVOKE_USER",u);
        }
      }

      conn.authority.revokeRolesFromUsers(this.users,this.roles);
    }
    else { //从角色中去权限
      if (this.roles!=null) {
        for (int i=0;i<this.roles.length;i++) {
          Role r = conn.authority.getRole(this.roles[i]);
          if (r!=null) {
            Audit.record(conn,"REVOKE_ROLE",r);
          }
        }
        conn.authority.revokePrivilegesFromRoles(this.roles,this.privileges);
      }
      else { //直接从用户的权限中去除
        for (int i=0;i<this.users.length;i++) {
          User u = conn.authority.getUser(this.users[i]);
          if (u!=null) {
            Audit.record(conn,"REVOKE_USER",u);
          }
        }
        conn.authority.revokePrivilegesFromUsers(this.users,this.privileges);
      }
    }
  }
}
