/*
 * A modal login form that takes a server URL and an access key. It is prefilled from system
 * properties or from saved settings. Confirm checks the fields and starts a LoginTask. The task's
 * background step calls doLogin, which logs in and then saves or blanks the remembered values.
 * When it succeeds, the task closes the form through superConfirm. If registration is available, a
 * button next to the key field asks the server to mail a key, using MailKeyTask, which fills in
 * the key and confirms.
 */
package com.hg.doc.dialog;

import com.hg.doc.AppSettings;
import com.hg.doc.BuildInfo;
import com.hg.doc.DocClient;
import com.hg.doc.RemoteClient;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FormDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.hg.swing.TextFieldSupport;
import com.hg.util.Messages;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class LoginDialog extends FormDialog {
    RemoteClient loginService;
    private JCheckBox rememberKeyBox;
    private KeyField keyField;
    InputField urlField;

    public LoginDialog(DocClient context) {
        // Builds the whole form and fills it before loginService is set, so nothing here can use
        // the service.
        checkInputs();
        loginService = context.server;
        setModal(true);
    }

    public void checkInputs() {
        urlField = new InputField();
        items.add( new FormField("url", Messages.getText("doc.Server"), urlField) );
        keyField = new KeyField();
        TextFieldSupport.install(keyField.textField);
        items.add( new FormField("key", Messages.getText("doc.Key"), keyField) );
        if (BuildInfo.canRegister()) {
            JButton b = new JButton(Resource.getIcon("privilege"));
            b.setToolTipText(Messages.getText("doc.Regist"));
            b.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent evt) {
                   requestKeyByMail();
               }
            });
            keyField.add(b, BorderLayout.EAST);
        }

        rememberKeyBox = new JCheckBox(Messages.getText("doc.RememberKey"), true);

        JPanel p = buildFormPanel();
        p.setBorder(BorderFactory.createEmptyBorder(4,8,4,4));
        getContentPane().add(p, BorderLayout.CENTER);

        JPanel buttonPanel = createButtonPanel();
        buttonPanel.add(rememberKeyBox, 0);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        setSize(360, 132);
        setTitle(Messages.getText("doc.Login"));
        centerOnScreen();

        fillFields();
    }

    private void fillFields() {
        String url = SysMgr.getProperty("serverUrl");
        // A non-empty serverUrl property locks the URL field. The key then comes from serverKey,
        // or else from the saved key, but only when the saved URL matches. A key saved for another
        // server is not reused.
        if (url.length() > 0) {
            urlField.setEditable(false);
            urlField.setText(url);
            String key = SysMgr.getProperty("serverKey", null);
            if (key != null) {
                setItemValue("key", key);
            }
            else {
                if (url.equals(AppSettings.getProperty("docClient.url"))) {
                    setItemValue("key", AppSettings.getProperty("docClient.key", ""));
                }
            }
        }
        else {
            // With no fixed URL, the saved URL is used, falling back to the build's default
            // server, along with the saved key.
            setItemValue("url", AppSettings.getProperty("docClient.url", BuildInfo.defaultServer));
            setItemValue("key", AppSettings.getProperty("docClient.key", ""));
        }
        // Remembering stays on unless the saved setting is anything other than "true".
        rememberKeyBox.setSelected( AppSettings.getProperty("docClient.saveKey", "true").equals("true") );
    }

    protected void requestKeyByMail() {
        // With an empty URL, the user is told so and focus goes to the URL field, since the key
        // request needs a server.
        if (urlField.getText().length() == 0) {
            ErrorReporter.showMessage(this, "请输入服务器地址");
            urlField.requestFocus();
        } else {
            String email = ErrorReporter.promptText(this, "邮箱地址");
            if (email != null) {
                if (email.indexOf('@') > 0 && email.lastIndexOf('.') >= email.indexOf('@')) {
                    MailKeyTask task = new MailKeyTask(this, getRootPane(), email);
                    task.start();
                } else {
                    ErrorReporter.showMessage(this, "无效的邮箱地址");
                    requestKeyByMail();
                }
            }
        }
    }

    protected ArrayList createButtons() {
        ArrayList alist = super.createButtons();
        ((JButton)alist.get(0)).setText(Messages.getText("doc.Login"));
        return alist;
    }

    protected void confirm() {
        if (!requireField("url")) {
            // the key is only required when registration is offered and no key is preset
            if (!BuildInfo.canRegister() || (SysMgr.getProperty("serverKey", null) != null || !requireField("key"))) {
                LoginTask loginTask = new LoginTask(this, getRootPane());
                loginTask.start();
            }
        }
    }
 
    final void doLogin() throws Exception {
        String url = getItemValue("url");
        // Settings change only if login does not throw. When remembering is off, the URL and key
        // are stored as empty strings rather than left as they were.
        loginService.login(url, getItemValue("key"));
        AppSettings.setProperty("docClient.url", (rememberKeyBox.isSelected()?getItemValue("url"):""));
        AppSettings.setProperty("docClient.key", (rememberKeyBox.isSelected()?getItemValue("key"):""));
        AppSettings.setProperty("docClient.saveKey", String.valueOf(rememberKeyBox.isSelected()));
    }

    /**
     * On success this runs doLogin directly. Any error shows the exception's message, or its
     * toString when the message is null, and shows the form again. On failure the form is simply
     * shown again.
     */
    public void onLoginDone(boolean success) {
        if (success) {
            try {
                doLogin();
            }
            catch (Exception ex) {
                ErrorReporter.showMessage(this, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                setVisible(true);
            }
        }
        else {
            setVisible(true);
        }
    }

    /**
     * Lets the tasks reach FormDialog.confirm past this class's override, which would otherwise
     * start another login.
     */
    void superConfirm() {
        super.confirm();
    }
}
