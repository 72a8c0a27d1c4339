/*
 * Modal dialog that edits the active document's list of embedded fonts. Each table row is a map
 * whose single key "font" holds a FontResource. loadFonts copies the document's fonts into the
 * rows and shows the dialog. The add, delete and download buttons edit or export those rows, and
 * confirm writes them back to the document in row order and calls updateDocument. The constructor
 * must run buildUi before it adds contentPanel, because buildUi creates that panel.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.MapTableModel;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;
import com.hg.util.StreamUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Dialog for embedding fonts.
 */
public class FontEmbedDialog extends DialogBase {
    
    protected JTable fontTable;
    protected MapTableModel fontModel;
    private JPanel contentPanel;
    /**
     * Last chosen path, shared by the add and download actions; it starts empty.
     */
    private String lastDir = "";

    private DocBuilder app;
    
    public void buildUi() {
        OverflowToolBar toolBar = new OverflowToolBar();
        toolBar.setRollover(true);
        
        fontModel = new MapTableModel(
                new String[] { "font" },
                new String[] { Messages.getText("doc.Font") },
                null, new ArrayList<Map>());
        // Cells are read-only; rows change only through the toolbar actions.
        fontModel.editable = false;
        
        fontTable = new JTable(fontModel);

        JButton btn = new JButton(Resource.getIcon("add"));
        btn.setToolTipText(Messages.getText("swing.Add"));
        btn.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addFont();
            }});
        toolBar.add(btn);

        btn = new JButton(Resource.getIcon("delete"));
        btn.setToolTipText(Messages.getText("swing.Delete"));
        btn.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }});
        toolBar.add(btn);

        btn = new JButton(Resource.getIcon("download"));
        btn.setToolTipText(Messages.getText("doc.Download"));
        btn.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                downloadSelected();
            }});
        toolBar.add(btn);
        
        fontTable.setRowHeight(24);
        
        // With auto-resize off and a 200-pixel minimum width, long font samples scroll sideways
        // instead of being squeezed.
        fontTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumn col = fontTable.getColumnModel().getColumn(0);
        col.setMinWidth(200);
        
        col.setCellRenderer(new FontCellRenderer(this));
        
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(toolBar, BorderLayout.NORTH);
        contentPanel.add(new JScrollPane(fontTable), BorderLayout.CENTER);
    }
    
    protected void downloadSelected() {
        try {
            int[] rows = fontTable.getSelectedRows();
            if (rows.length > 0) {
                JFileChooser fileChooser = new JFileChooser();
                for (int i=0; i< rows.length; i++) {
                    // Stops at the first selected index beyond the model rows.
                    if (rows[i] >= fontModel.rows.size()) {
                        break;
                    }
                    FontResource r = (FontResource) fontModel.getValueAt(rows[i], 0);
                    
                    fileChooser.setSelectedFile(new File(lastDir));
                    // Suggests a file name made from the font name plus ".ttf".
                    fileChooser.setSelectedFile(new File(r.getName() + ".ttf"));

                    fileChooser.setDialogTitle(Messages.getText("doc.Download"));
                    // Opens one save dialog per selected font; cancelling one skips only that
                    // font.
                    int r1 = fileChooser.showSaveDialog(SwingUtil.getOwnerFrame());
                    if (r1 == JFileChooser.APPROVE_OPTION) {
                        lastDir = fileChooser.getSelectedFile().getPath();
                        
                        OutputStream o = null;
                        try {
                            o = new FileOutputStream(fileChooser.getSelectedFile().getPath());
                            // Writes the font's stored bytes unchanged.
                            StreamUtils.copy(new ByteArrayInputStream(r.getData()), o, true);
                        }
                        catch (Exception ex) {
                            ErrorReporter.report(this, ex);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }
    
    /** Load font from file */
    protected void addFont() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(new ExtensionFileFilter(new String[] { "ttf", "otf" }));
        fileChooser.setSelectedFile(new File(lastDir));
        int r = fileChooser.showOpenDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) {
            try {
                lastDir = fileChooser.getSelectedFile().getPath();
                
                // Skip font that is too large 
                if (new File(lastDir).length() > 262144L) {
                    ErrorReporter.showMessage(Messages.getText("doc.EmbedFontOverMaxSize", "256KB"));
                    return;
                }
                
                FontResource font = new FontResource(StreamUtils.readBytes(new FileInputStream(lastDir)));
                
                // Check if font already added to the list
                for (int i=0; i< fontModel.rows.size(); i++) {
                    FontResource f1 = (FontResource) ((Map) fontModel.rows.get(i)).get("font");
                    if (font.getName().equals(f1.getName())) {
                        return;     // Skip
                    }
                }
                
                // The new row goes after the selected row. Example: with 3 rows and row 1
                // selected, it is inserted at index 2. With no selection, getSelectedRow returns
                // -1, so it is inserted at 0. An index past the end is clamped so the font is
                // appended.
                int insDex = fontTable.getSelectedRow();
                if (insDex >= fontModel.rows.size()) {
                    insDex = fontModel.rows.size()-1;
                }
                insDex += 1;
                if (insDex < 0) insDex = 0;
                
                Map row = new HashMap();
                row.put("font", font);
            
                fontModel.rows.add(insDex, row);
                // The new row is selected only when the list already had other rows.
                if (fontModel.rows.size() > 1) {
                    fontTable.setRowSelectionInterval(insDex, insDex);
                }
                // Refreshes the table after the row list was changed directly.
                fontTable.updateUI();
            }
            catch (Exception e) {
                ErrorReporter.report(this, e);
            }
        }
        else {
            // On cancel, keeps the directory the user browsed to for the next dialog.
            lastDir = fileChooser.getCurrentDirectory().getPath();
        }
    }
    
    /**
     * Removes each selected row, from the highest index down so that a removal does not shift
     * the rows still to be removed. With no selection, nothing is removed.
     */
    protected void removeSelected() {
        int[] sel = fontTable.getSelectedRows();
        for (int i=sel.length-1; i>= 0; i--) {
            if (sel[i] < fontModel.rows.size()) {
                fontModel.rows.remove(sel[i]);
            }
        }
        // After a removal, selection returns to the first row if any rows remain.
        if (fontModel.rows.size() > 0) {
            fontTable.setRowSelectionInterval(0,0);
        }
        fontTable.updateUI();
    }
    
    public FontEmbedDialog(DocBuilder app) {
        super(app);
        
        this.app = app;
        
        buildUi();
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        setTitle(Messages.getText("doc.EmbedFont"));
        setSize(240,300);
        centerOnScreen();
        setModal(true);
    }
    
    protected void confirm() {
        List<Map> rows = fontModel.rows;
        
        // The document's list is cleared and refilled in place, so its fonts become exactly the
        // table rows, in table order.
        ArrayList<FontResource> dest = app.getActiveDoc().fontResources;
        dest.clear();
        
        for (int i=0; i< rows.size(); i++) {
            dest.add((FontResource) rows.get(i).get("font"));
        }
        
        app.updateDocument();
        
        super.confirm();
    }

    /** Initialize list of fonts */
    public void loadFonts() {
        ArrayList<FontResource> src = app.getActiveDoc().fontResources;
        
        // Clears the rows first so that repeated calls do not duplicate entries.
        fontModel.rows.clear();
        for (int i=0; i< src.size(); i++) {
            Map row = new HashMap();
            row.put("font", src.get(i));
            fontModel.rows.add(i, row);
        }
        fontTable.updateUI();
        
        // The dialog is shown only after the table has been filled.
        setVisible( true);
    }
}
