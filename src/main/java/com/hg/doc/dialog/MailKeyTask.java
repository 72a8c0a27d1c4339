/*
 * Asks the server to register the typed e-mail address for the URL in the dialog.
 */
package com.hg.doc.dialog;

import com.hg.swing.BackgroundTask;

import javax.swing.JComponent;

class MailKeyTask extends BackgroundTask {
    private final String mail;
    private String pendingKey;
    final LoginDialog dialog;

    MailKeyTask(LoginDialog dialog, JComponent component, String mail) {
        super(component);
        this.dialog = dialog;
        this.mail = mail;
        pendingKey = "";
    }

    public void doInBackground() throws Exception {
        pendingKey = dialog.loginService.register(dialog.urlField.getText(), mail);
    }

    public void onSuccess() {
        // Only the text before the first comma is kept, so "K1,x" gives "K1". An empty key leaves
        // the form untouched.
        pendingKey = pendingKey.split(",")[0];
        if (pendingKey.length() > 0) {
            dialog.setItemValue("key", pendingKey);
            dialog.confirm();
        }
    }

    public void showError(Exception ex) {
        super.showError(ex);
        // After showing the error, the user is prompted for an address again.
        dialog.requestKeyByMail();
    }
}
