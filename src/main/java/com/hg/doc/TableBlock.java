/*
 * Wraps a DataSetComponent as a builder block: query runs the component's queryAll on a
 * connection, copies clone the component, and default setup shows the block on page view 0.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

public class TableBlock extends ComponentBase {
    public TableBlock(DocBuilder docBuilder, DataSetComponent component) {
        super(docBuilder, component);
    }
    
    public RowSet query(DbConnection c) throws HgException {
        return ((DataSetComponent)element).queryAll(c);
    }
    
    public TableBlock(DocBuilder docBuilder, Document2 doc) {
        this(docBuilder, new DataSetComponent(doc));
    } 

    protected ComponentBase createCopy() {
        return new TableBlock(app, (DataSetComponent)element.clone());
    }
    
    protected void applyDefaults() {
        app.getPageView(0).show(this);
    }
    
    protected String getImageName() {
        return "table";
    }
}
