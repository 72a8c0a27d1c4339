/*
 * Loads one page of the browser's folder in the background and shows it. doInBackground stores the
 * listFiles result, filtered by the search text, in browser.rows. onSuccess wraps those rows in a
 * read-only MapTableModel with ICON, NAME, SIZE and DATE columns, then sets renderers and widths.
 */
package com.hg.doc.dialog.files;

import com.hg.swing.BackgroundTask;
import com.hg.swing.MapTableModel;
import com.hg.util.Messages;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

class ListLoader extends BackgroundTask {
    final FileBrowser browser;

    ListLoader(FileBrowser browser, JComponent owner) {
        super(owner);
        this.browser = browser;
    }
    
    /**
     * The offset is the page index times 25, so page index 2 asks for entries starting at offset
     * 50.
     */
    public void doInBackground() throws Exception {
        // 25 entries per page
        browser.rows = this.browser.frame.server.listFiles(this.browser.path, this.browser.getPageIndex() * 25,
                25, this.browser.searchField.getText());
    }

    public void onSuccess() {
        MapTableModel model = new MapTableModel(new String[] { "ICON", "NAME", "SIZE", "DATE" }, new String[] { "", Messages.getText("swing.Name"), Messages.getText("swing.Size"), Messages.getText("doc.ModifyDate") }, null,
                this.browser.rows);
        model.editable = false;
        // Renderers are set after setModel because JTable by default rebuilds its columns from a
        // new model, which would replace renderers set earlier.
        this.browser.table.setModel(model);
        this.browser.table.getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer());
        DefaultTableCellRenderer right = new DefaultTableCellRenderer();
        right.setHorizontalAlignment(SwingConstants.RIGHT);
        this.browser.table.getColumnModel().getColumn(2).setCellRenderer(right);
        this.browser.table.getColumnModel().getColumn(3).setCellRenderer(right);
        // Widths follow column order: icon 24, name 280, size 80, date 160.
        browser.setColumnWidths(new int[] { 24, 280, 80, 160 });
    }
}
