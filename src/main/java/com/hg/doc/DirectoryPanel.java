/*
 * Wraps a TocDocument in a builder component, keeping it as the component's element. Rows come
 * from the element's queryAll on the caller's connection, copies clone the element, and
 * applyDefaults shows the component on the first page view.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

/**
 * View for a directory.
 */
public class DirectoryPanel extends ComponentBase {

	public DirectoryPanel(DocBuilder builder, DataSetComponent doc) {
        super(builder, doc);
    }
    
    public RowSet queryRows(DbConnection conn) throws HgException {
        // The cast assumes the element passed to the base constructor is a TocDocument, which the
        // Document2 constructor below guarantees by wrapping.
        return ((TocDocument)this.element).queryAll(conn);
    }
    
    public DirectoryPanel(DocBuilder builder, Document2 elem) {
        this(builder, new TocDocument(elem));
    }

    /**
     *
     * @see com.hg.doc.ComponentBase#createCopy()
     */
    protected ComponentBase createCopy() {
    	// Cloning the element keeps the copy's document separate from this one's.
    	return new DirectoryPanel(app, (TocDocument)element.clone());
    }
    
    protected void applyDefaults() {
        app.getPageView(0).show(this);
    }

    protected String getImageName() {
        return "dir";
    }

}
