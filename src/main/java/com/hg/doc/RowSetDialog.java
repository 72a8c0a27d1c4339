/*
 * Edits a row set definition in four text rows: name, connection, SQL and parameters. showNew
 * clears the rows and keeps the document; showEdit loads the rowSet the caller set beforehand.
 * confirm stops when requireField reports on the name. Otherwise it either builds a new RowSetDef
 * or overwrites the fields of the existing one, then hands over to DialogBase's confirm.
 */
package com.hg.doc;

import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.util.Messages;

import java.awt.BorderLayout;

/**
 * Edit a row set definition (name, connection, SQL and parameters).
 */
public class RowSetDialog extends DialogBase {

  /**
   * Must be set before showEdit. Confirming a new entry creates it; confirming an edit changes
   * the existing object in place.
   */
  public RowSetDef rowSet;

  private Document2 document;

  public RowSetDialog(DocBuilder owner) {
    super(owner);
    items.add(new FormField("name", Messages.getText("swing.Name"), new InputField()));
    items.add(new FormField("conn", Messages.getText("doc.Conn"), new InputField()));
    items.add(new FormField("sql", "SQL", new InputField()));
    items.add(new FormField("params", Messages.getText("doc.Param"), new InputField()));
    setTitle(Messages.getText("doc.RowSet"));
    getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(420, 200);
    centerOnScreen();
  }

  public void showNew(Document2 doc) {
    document = doc;
    // result doubles as the mode that confirm reads: 0 means a new entry, and showEdit sets 1.
    result = 0;
    setItemValue("name", "");
    setItemValue("conn", "");
    setItemValue("sql", "");
    setItemValue("params", "");
    setVisible(true);
  }

  public void showEdit() {
    result = 1;
    setItemValue("name", rowSet.name);
    setItemValue("conn", rowSet.conn);
    setItemValue("sql", rowSet.sql);
    setItemValue("params", rowSet.params);
    setVisible(true);
  }

  protected void confirm() {
    if (requireField("name")) {
      return;
    }
    if (result == 0) {
      // The document kept by showNew goes into the new definition, so this branch relies on
      // showNew having run first.
      rowSet = new RowSetDef(document, getItemValue("name"), getItemValue("conn"), getItemValue("sql"), getItemValue("params"));
    } else {
      rowSet.name = getItemValue("name");
      rowSet.conn = getItemValue("conn");
      rowSet.sql = getItemValue("sql");
      rowSet.params = getItemValue("params");
    }
    super.confirm();
  }
}
