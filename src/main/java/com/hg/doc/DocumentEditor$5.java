/*
 * Background task that loads a document from a URL and pastes it into the editor at a given point;
 * the document field carries the result from doInBackground to onSuccess.
 */
package com.hg.doc;

import com.hg.swing.BackgroundTask;

import java.awt.Point;

import javax.swing.JComponent;

class DocumentEditor$5 extends BackgroundTask {
    private Document2 document;
    final DocumentEditor editor;
    private final String url;
    private final Point point;

    DocumentEditor$5(DocumentEditor editor,JComponent component,String url,Point point) {
        super(component);
        this.editor=editor;
        this.url=url;
        this.point=point;
    }

    public void doInBackground() throws Exception {
        document=ZipPageWriter.loadDocument(url, "");
    }

    public void onSuccess() {
        editor.pasteDocument(document,point);
    }
}
