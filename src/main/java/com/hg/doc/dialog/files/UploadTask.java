/*
 * Uploads local files into a FileBrowser's folder in the background; each file is stored at the
 * browser path plus its own name. Each input stream is closed even when the upload throws. Any
 * error stops the remaining files, and onSuccess reloads the listing.
 */
package com.hg.doc.dialog.files;

import com.hg.swing.BackgroundTask;

import java.io.File;
import java.io.FileInputStream;

import javax.swing.JComponent;

class UploadTask extends BackgroundTask {
    final FileBrowser browser;
    private final File[] files;

    UploadTask(FileBrowser browser, JComponent owner, File[] files) {
        super(owner);
        this.browser = browser;
        this.files = files;
    }

    public void doInBackground() throws Exception {
        for (int i = 0; i < files.length; i++) {
            // lastDir ends up as the last file's path, so the next chooser starts there.
            FileBrowser.lastDir = files[i].getPath();

            String path = this.browser.path + files[i].getName();
            updateMessage(path);

            FileInputStream in = new FileInputStream(files[i]);
            try {
                this.browser.frame.server.upload(in, path);
            } finally {
                in.close();
            }
        }
    }

    public void onSuccess() {
        this.browser.reloadPage();
    }
}
