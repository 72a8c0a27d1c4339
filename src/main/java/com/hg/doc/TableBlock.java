package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

/**
 * Editor for a table block backed by a DataSetComponent.
 */
public class TableBlock extends ComponentBase {
    public TableBlock(DocBuilder docBuilder, DataSetComponent component) {
        super(docBuilder, component);
    }
    
    public RowSet query(DbConnection c) throws HgException {
        return ((DataSetComponent)component).queryAll(c);
    }
    
    public TableBlock(DocBuilder docBuilder, Document2 doc) {
        this(docBuilder, new DataSetComponent(doc));
    } 

    protected ComponentBase duplicate() {
        // Clones the component so the copy does not share its data set settings with this block.
        return new TableBlock(context, (DataSetComponent)component.clone());
    }
    
    protected void bindColumns() {
        // Columns are bound through the first page view.
        context.getPageView(0).show(this);
    }
    
    protected String getType() {
        return "table";
    }
}
