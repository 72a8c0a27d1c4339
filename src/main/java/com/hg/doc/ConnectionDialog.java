/*
 * Collects JDBC connection settings in a modal dialog: a form of name, driver, URL, user and
 * password fields plus a show-password checkbox, set beside a list of saved DbConfig entries whose
 * selection copies their values into the form. A test button opens a connection from the current
 * field values through ConnectionFactory and reports success or the error. The mode field result,
 * 0 from showNew or 1 from showEdit, decides whether confirm builds a new ConnectionInfo or writes
 * the fields back into the existing connInfo, so connInfo must be set before showEdit is called.
 */
package com.hg.doc;

import com.hg.swing.ActionHandler;
import com.hg.swing.DbConfig;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.ConnectionFactory;
import com.hg.util.ConnectionInfo;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Edit database connection information.
 *
 */
public class ConnectionDialog extends DialogBase {
  
  /**
   * Holds the connection being edited: showEdit reads it, and confirm either replaces it (new
   * mode) or updates its fields in place, so the caller reads the outcome here once the modal
   * setVisible call returns.
   */
  public ConnectionInfo connInfo;

  private DocBuilder owner;

  public ConnectionDialog(DocBuilder owner) {
    super(owner);
    // Must be assigned before checkInputs runs, since that method hands owner to
    // CompletionKeyListener for each text field.
    this.owner = owner;
    checkInputs();
    this.setTitle(Messages.getText("doc.Conn"));
    this.setModal(true);
  }
  
  public void checkInputs() {
    items.add(new FormField("name", Messages.getText("swing.Name"), new InputField()));
    items.add(new FormField("driver", Messages.getText("doc.JdbcDriver"), new InputField()));
    items.add(new FormField("url", Messages.getText("doc.JdbcUrl"), new InputField()));
    items.add(new FormField("user", Messages.getText("doc.JdbcUser"), new InputField()));
    items.add(new FormField("password", Messages.getText("doc.JdbcPassword"), new JPasswordField()));
    
    CompletionKeyListener.attachTo(owner, (JTextComponent)findItem("driver").component);
    CompletionKeyListener.attachTo(owner, (JTextComponent)findItem("url").component);
    CompletionKeyListener.attachTo(owner, (JTextComponent)findItem("user").component);
    CompletionKeyListener.attachTo(owner, (JTextComponent)findItem("password").component);
    
    // option to show the password in plain text
    JCheckBox showPwd = new JCheckBox(Messages.getText("doc.JdbcShowPassword"), false);
    showPwd.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JPasswordField passwordField = ((JPasswordField)findItem("password").component);
        // Echo char 0 makes the field show its text as typed; when unchecked, the default echo
        // character is taken from a fresh JPasswordField rather than a stored one.
        passwordField.setEchoChar(((JCheckBox)e.getSource()).isSelected() ? (char)0 : new JPasswordField().getEchoChar());
      }
    });
    items.add(new FormField("showpass", " ", showPwd));
    getContentPane().add(buildFormPanel() ,BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(420, 230);
    centerOnScreen();
  }
  
  public JPanel buildFormPanel() {
    JSplitPane splitter = new JSplitPane();
    JPanel columnPanel = super.buildFormPanel();
    JList columnList = new JList();
    columnList.setListData(DbConfig.loadAll());
    columnList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        DbConfig dbConfig = (DbConfig)((JList)e.getSource()).getSelectedValue();
        // only a new connection takes the name of the selected entry
        if (result == 0) {
          setItemValue("name", dbConfig.name);
        }
        // Driver, URL, user and password are copied in both modes, so picking an entry while
        // editing replaces those values but keeps the name.
        setItemValue("driver", dbConfig.driver);
        setItemValue("url", dbConfig.url);
        setItemValue("user", dbConfig.user);
        setItemValue("password", dbConfig.password);
      }
    });
    splitter.setDividerLocation(120);
    JScrollPane listScroller = new JScrollPane(columnList);
    SwingUtil.setEmptySize(listScroller);
    splitter.setLeftComponent(listScroller);
    SwingUtil.setEmptySize(columnPanel);
    splitter.setRightComponent(columnPanel);
    splitter.setDividerSize(6);
    // Selecting the first entry fires the listener above, so the form opens filled from it; an
    // empty list leaves the fields blank.
    if (columnList.getModel().getSize() > 0) {
      columnList.setSelectedIndex(0);
    }
    
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(splitter, BorderLayout.CENTER);
    return panel;
  }
  
  /**
   * Switches to create mode and makes the name editable; the other fields keep whatever the last
   * selection or edit left in them.
   */
  public void showNew() {
    result = 0;
    ((InputField)findItem("name").component).setEditable(true);
    setVisible(true);
  }
  
  /**
   * When requireField returns true the method stops before touching connInfo and without calling
   * super.confirm.
   */
  public void confirm() {
    if (requireField("name")) {
      return;
    }    
    if (result == 0) {
      // A new entry gets its min and max connection counts from NumberUtil.toInt with 0 as the
      // default argument.
      connInfo = new ConnectionInfo(getItemValue("name"), getItemValue("driver"), getItemValue("url"), getItemValue("user"), getItemValue("password"), NumberUtil.toInt((Object) getItemValue("minConn"), 0), NumberUtil.toInt((Object) getItemValue("maxConn"), 0));
    } else {
      connInfo.name = getItemValue("name");
      connInfo.driver = getItemValue("driver");
      connInfo.url = getItemValue("url");
      connInfo.user = getItemValue("user");
      connInfo.password = getItemValue("password");
      // When editing, the current counts are passed as the default argument instead of 0.
      connInfo.minConn = NumberUtil.toInt((Object) getItemValue("minConn"), connInfo.minConn);
      connInfo.maxConn = NumberUtil.toInt((Object) getItemValue("maxConn"), connInfo.maxConn);
    }
    super.confirm();
  }
  
  public void showEdit() {
    // Edit mode; the name field keeps the editability left from earlier, since only showNew
    // changes it.
    result = 1;    
    setItemValue("name", connInfo.name);
    setItemValue("driver", connInfo.driver);
    setItemValue("url", connInfo.url);
    setItemValue("user", connInfo.user);
    setItemValue("password", connInfo.password);
    setItemValue("minConn", String.valueOf(connInfo.minConn));
    setItemValue("maxConn", String.valueOf(connInfo.maxConn));
    setVisible(true);
  }
  
  // test the connection and report success or the error
  
  protected JPanel createButtonPanel() {
    JPanel panel = super.createButtonPanel();
    JButton newButton = new JButton(Messages.getText("doc.TestConn"), Resource.getIcon("connection"));
    newButton.addActionListener(new ActionHandler(this) {
      public void actionPerformed(ActionEvent e) {
        testConnection();
      }
    });
    // Index 0 puts the test button ahead of the buttons DialogBase adds.
    panel.add(newButton, 0);
    return panel;
  }
  
  /**
   * Uses the live field values, not connInfo, so settings can be tried before they are confirmed.
   */
  protected void testConnection() {
    Connection conn = null;
    try {
      conn = ConnectionFactory.connect(getItemValue("driver"), getItemValue("url"), getItemValue("user"), getItemValue("password"));
      JOptionPane.showMessageDialog(this, Messages.getText("doc.ConnSuccess"));
    } catch (Exception exc) {
      showError(exc);
    } finally {
      // Errors on close are ignored; this catch also absorbs the exception raised when connecting
      // failed and conn is still null.
      try {
        conn.close();
      } catch (Exception exe) {}
    }
  }
  
}
