/*
 * Runs the login dialog's doLogin as a background task and closes the dialog through superConfirm
 * on success.
 */
package com.hg.doc.dialog;

import com.hg.swing.BackgroundTask;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.net.ConnectException;

import javax.swing.JComponent;

class LoginTask extends BackgroundTask {
    final LoginDialog dialog;

    LoginTask(LoginDialog dialog, JComponent component) {
        super(component);
        this.dialog = dialog;
    }

    public void doInBackground() throws Exception {
        dialog.doLogin();
    }

    public void onSuccess() {
        dialog.superConfirm();
    }

    public void showError(Exception ex) {
        // A refused connection is wrapped with a localized connect-failure message before the
        // usual error display.
        if (ex instanceof ConnectException) {
            ex = new HgException(Messages.getText("doc.ConnectFail"), ex);
        }
        super.showError(ex);
    }
}
