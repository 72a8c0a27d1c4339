/*
 * Deletes selected entries of a FileBrowser in the background. doInBackground builds each path
 * from the browser folder plus the row's "NAME", shows it through updateMessage and removes it on
 * the server. Any exception stops the remaining deletions. onSuccess reloads the listing.
 */
package com.hg.doc.dialog.files;

import com.hg.swing.BackgroundTask;

import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;

class DeleteTask extends BackgroundTask {
    final FileBrowser browser;
    private final int[] rows;
    private final List items;

    DeleteTask(FileBrowser browser, JComponent owner, int[] rows, List items) {
        super(owner);
        this.browser = browser;
        this.rows = rows;
        this.items = items;
    }

    public void doInBackground() throws Exception {
        for (int i = 0; i < rows.length; i++) {
            // rows holds indices into items, which are the row maps of the table model.
            String filePath = this.browser.path + ((HashMap) items.get(rows[i])).get("NAME");

            updateMessage(filePath);
            this.browser.frame.server.removeFile(filePath);
        }
    }

    public void onSuccess() {
        this.browser.reloadPage();
    }
}
