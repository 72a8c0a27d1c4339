/*
 * Loads one page of a server folder's file listing in a background task and shows it in the file
 * dialog's table. The background step asks the server for the page, using the dialog's current
 * page and search text. The success step rebuilds the table model from the stored list and then
 * sets the column renderers and widths.
 */
package com.hg.doc.dialog;

import com.hg.doc.dialog.files.IconCellRenderer;
import com.hg.swing.BackgroundTask;
import com.hg.swing.MapTableModel;
import com.hg.util.Messages;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

class FileListLoader extends BackgroundTask {
    private final String dir;
    final FileOpenDialog dialog;

    FileListLoader(FileOpenDialog dialog, JComponent component, String dir) {
        super(component);
        this.dialog = dialog;
        this.dir = dir;
    }

    public void doInBackground() throws Exception {
        // 15 files per page
        dialog.files = dialog.context.server.listFiles(
                dir, dialog.currentPage() * 15, 15, dialog.searchField.getText());
    }

    public void onSuccess() {
        // A new model is built on every load. This resets the column model, so the renderers and
        // widths below must be applied again after setModel.
        MapTableModel dm = new MapTableModel(new String[] {"ICON", "NAME", "SIZE", "DATE"}, 
                new String[] {"", Messages.getText("swing.Name"), Messages.getText("swing.Size"),Messages.getText("doc.ModifyDate")}, null, dialog.files );
        dm.editable = false;
        dialog.fileTable.setModel( dm );
        dialog.fileTable.getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer());
        dialog.fileTable.getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer());
        // One right-aligned renderer is shared by the size and date columns.
        DefaultTableCellRenderer nr = new DefaultTableCellRenderer();
        nr.setHorizontalAlignment(SwingConstants.RIGHT);
        dialog.fileTable.getColumnModel().getColumn(2).setCellRenderer(nr);
        dialog.fileTable.getColumnModel().getColumn(3).setCellRenderer(nr);
        dialog.setColumnWidths( new int[] {24, 280, 80, 160} );
    }
}
