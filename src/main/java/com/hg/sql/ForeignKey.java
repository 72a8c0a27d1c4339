/*
 * Foreign-key constraint linking a parent and a child table. It checks that a child row's key
 * exists in the parent. On a parent delete or update it either cascades to the child rows or
 * blanks their link columns. Conditions are built as SQL text that pairs localColumns (parent
 * side) with refColumns (child side) by index. checkParentRow, onDelete and onUpdate do nothing
 * while the constraint is disabled.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * 外键约束
 */
public class ForeignKey extends Constraint {
  /**
   * 父表
   */
  public Table parentTable;

  /**
   * 子表
   */
  public Table childTable;

  /**
   * 当前表的主键
   */
  public String[] localColumns;
  /**
   * 关联的字段
   */
  public String[] refColumns;

  /**
   * 级联删除和级联更新
   */
  public boolean cascade = true;

  /**
   * 构造方法
   * @param name String
   * @param enabled boolean
   */
  public ForeignKey(String name, boolean enabled) {
    super(name, enabled);
  }

  /**
   * 获取关联约束条件
   * @param row Row
   * @return String
   */
  private String refCondition(Row row) {
    // Used against the parent table. With localColumns {ID}, refColumns {PID} and a child row
    // whose PID is 5, it yields ID= plus the quoted 5, with AND between pairs.
    StringBuffer cond = new StringBuffer();
    for (int i = 0; i < localColumns.length; i++) {
      if (i > 0) {
        cond.append(" AND ");
      }
      cond.append(localColumns[i] + "=" +
                  SqlEscaper.quote(row.getString(refColumns[i])));
    }
    return cond.toString();
  }

  /**
   * 获取子表关联约束条件
   * @param row Row
   * @return String
   */
  private String localCondition(Row row) {
    // Used against the child table. With the same arrays and a parent row whose ID is 5, it yields
    // PID= plus the quoted 5.
    StringBuffer cond = new StringBuffer();
    for (int i = 0; i < localColumns.length; i++) {
      if (i > 0) {
        cond.append(" AND ");
      }
      cond.append(refColumns[i] + "=" +
                  SqlEscaper.quote(row.getString(localColumns[i])));
    }
    return cond.toString();
  }

  /**
   * 检查主表是否存在对应项
   * @param conn Connection
   * @param row Row
   * @throws HgException
   */
  public void checkParentRow(DbConnection conn, Row row) throws HgException {
    // Fails with the fk.1 message, naming the key columns and the parent table, when the select
    // finds no parent row for the child's key.
    if (this.enabled) {
      QueryResult qr = parentTable.select(conn, "",
                                          new Condition(null, refCondition(row)));
      if (qr.size() == 0) {
        throw new HgException(
            Messages.translate("fk.1", new String[] {this.name, StringUtil.join(refColumns, ","),this.parentTable.getName(),StringUtil.join(localColumns,",")}));
      }
    }
  }

  /**
   * 级联删除子表内容
   * @param conn Connection
   * @param row Row
   * @throws HgException
   */
  private void cascadeDelete(DbConnection conn, Row row) throws HgException {
    childTable.deleteRows(conn,
                          new Condition(null, localCondition(row)));
  }

  /**
   * 级联更新子表内容
   * @param conn Connection
   * @param oldRow Row
   * @param newRow Row
   * @throws HgException
   */
  private void cascadeUpdate(DbConnection conn, Row oldRow, Row newRow) throws
      HgException {
    // Copies each new parent key value into the matching child refColumns. It applies only to
    // children matched by the old key, so they follow the key change.
    HashMap values = new HashMap();
    for (int i = 0; i < localColumns.length; i++) {
      values.put(refColumns[i], newRow.getString(localColumns[i]));
    }
    childTable.updateRows(conn, values, new Condition(null,
        this.localCondition(oldRow)), true);
  }

  /**
   * 将子表内容设空
   * @param conn Connection
   * @param row Row
   * @throws HgException
   */
  private void setNullChildren(DbConnection conn, Row row) throws HgException {
    // Sets every child refColumns value to an empty string for the children linked to this parent
    // row.
    HashMap values = new HashMap();
    for (int i = 0; i < localColumns.length; i++) {
      values.put(refColumns[i], "");
    }
    childTable.updateRows(conn, values, new Condition(null,
        localCondition(row)));
  }

  /**
   * 删除父表之后将子表内容更新
   * @param conn Connection
   * @param oldRow Row
   * @throws HgException
   */
  public void onDelete(DbConnection conn, Row oldRow) throws HgException {
    if (enabled) {
      if (cascade) {
        cascadeDelete(conn, oldRow);
      }
      else {
        setNullChildren(conn, oldRow);
      }
    }
  }

  /**
   * Children are matched by the old row's key, since that is the value they still hold.
   */
  public void onUpdate(DbConnection conn, Row oldRow, Row newRow) throws HgException {
    if (enabled) {
      if (cascade) {
        cascadeUpdate(conn, oldRow, newRow);
      }
      else {
        setNullChildren(conn, oldRow);
      }
    }
  }

  /**
   * Compares the rows column by column, calling equals on the old value, so every old value must
   * be non-null. refKeyChanged does the same over refColumns.
   */
  public boolean localKeyChanged(Row oldRow, Row newRow) {
    for (int i = 0; i < localColumns.length; i++) {
      if (!oldRow.get(localColumns[i]).equals(newRow.get(localColumns[i]))) {
        return true;
      }
    }
    return false;
  }
  public boolean refKeyChanged(Row oldRow, Row newRow) {
    for (int i = 0; i < refColumns.length; i++) {
      if (!oldRow.get(refColumns[i]).equals(newRow.get(refColumns[i]))) {
        return true;
      }
    }
    return false;
  }

}
