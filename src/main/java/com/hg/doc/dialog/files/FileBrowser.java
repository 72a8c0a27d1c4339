/*
 * Shows one server folder as a paged, searchable file table, and also serves as a tree item whose
 * getChildren lists its subfolders. buildPanel assembles the toolbar, table, path field and page
 * buttons, then calls reloadPage. reloadPage starts a ListLoader, which fills rows and the table
 * model. Toolbar and mouse actions map the table's selected indices into rows and read each
 * entry's "NAME". Uploads and deletions run as UploadTask and DeleteTask, which reload the page
 * when they finish. The page index exists only as pageButton's text, so buildPanel must run before
 * any paging or selection method.
 */
package com.hg.doc.dialog.files;

import com.hg.doc.BuildInfo;
import com.hg.doc.DocClient;
import com.hg.doc.OverflowToolBar;
import com.hg.swing.ErrorReporter;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FileChooser;
import com.hg.swing.InputField;
import com.hg.swing.MapTableModel;
import com.hg.swing.PopupButton;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

/**
 * Display one folder in the xdoc home.
 */
public class FileBrowser extends DocItem {
    /**
     * Client window whose server connection does every listing, transfer, run and delete here.
     */
    DocClient frame;
    /**
     * Folder path under the server home. When non-empty and not relative it ends in "/", so entry
     * names can be appended directly, e.g. "docs/" + "a.xdoc".
     */
    public String path;
    /**
     * Current page of entries, each a HashMap with a "NAME" key. ListLoader replaces it, and table
     * selections index into it.
     */
    List rows;
    public boolean relative;
    /**
     * Its text is the filter passed to listFiles; buildPanel copies the old text into the new
     * field when it rebuilds.
     */
    InputField searchField;
    private JButton pageButton;
    private InputField pathField;
    /**
     * Shared by the download and upload choosers and by UploadTask, so each file chooser opens
     * where the previous one ended.
     */
    static String lastDir;
    JTable table;
    /**
     * Image types accepted for upload in addition to the build's document extensions.
     */
    private static String[]   imageExtensions = new String[] { "jpg", "png", "gif" }; 
    /**
     * Entries per page; the next button treats a shorter page as the last one.
     */
    private static final int PAGE_SIZE = 25;
    private static String[]   allowedExtensions;
    
    static {
        String[] exts = BuildInfo.getFileExtensions();
        allowedExtensions = new String[exts.length + imageExtensions.length];
        for (int i = 0; i < exts.length; i++) {
            allowedExtensions[i] = exts[i];
        }
        for (int i = 0; i < imageExtensions.length; i++) {
            allowedExtensions[exts.length + i] = imageExtensions[i];
        }
    }

    /**
     * Constructor.
     *
     * @param fr the client window
     * @param path the full path
     */
    public FileBrowser(DocClient fr, String path) {
        this(fr, path, false);
    }

    /**
     * Constructor.
     *
     * @param fr the client window
     * @param path the full path
     * @param isRelative if this is a relative path
     */
    public FileBrowser(DocClient fr, String path, boolean isRelative) {
        relative = isRelative;
        // An empty path marks the root item before connecting; it shows the not-connected text
        // until getChildren renames it.
        if (path.length() == 0) {
            this.name = Messages.getText("doc.NotConnect");
        } else if (path.indexOf("/") >= 0) {
            // The label is the last path segment, e.g. "docs/img" is shown as "img".
            this.name = path.substring(path.lastIndexOf("/") + 1);
        } else {
            this.name = path;
        }
        this.frame = fr;
        this.path = path;
        // A relative path is kept as given; any other path gets a trailing slash, so "docs/img"
        // becomes "docs/img/".
        if (!relative && this.path.length() > 0) {
            this.path += "/";
        }
    }

    /**
     * Gets files and folders.
     * 
     * @return one child node for each entry of the current folder, or an empty list if there
     *         is no connection
     * @throws HgException if the operation fails
     */
    public ArrayList getChildren() throws HgException {
        if (path.length() == 0) {
            String url = frame.server.getBaseUrl();
            if (url.endsWith("/xdoc")) {
                url = url.substring(0, url.length() - 5);
            }
            name = frame.server.isConnected() ? url : Messages.getText("doc.NotConnect");
        }
        // Without a connection or file support the result is an empty list.
        if (frame.server.isConnected() && frame.server.supportsFiles()) {
            try {
                List folders = frame.server.listDirectory(path);
                ArrayList rs = new ArrayList();
                for (int i = 0; i < folders.size(); i++) {
                    // Each child is a non-relative browser, so parent "docs/" plus "img" gives the
                    // child path "docs/img/".
                    DirNode child = new DirNode(new FileBrowser(this.frame, this.path + ((HashMap) folders.get(i)).get("NAME").toString()));
                    rs.add(child);
                }
                return rs;
            } catch (Exception ex) {
                // Any listing failure is wrapped in HgException for the caller to report.
                throw new HgException(ex);
            }
        }
        return new ArrayList();
    }

    /**
     * Creates the file manager panel.
     * 
     * @return the panel
     */
    @Override
    public Component buildPanel() {
        // The full panel is built only when connected with file support; otherwise an empty JPanel
        // is returned.
        if (frame.server.isConnected() && frame.server.supportsFiles()) {
            JPanel mainPanel = new JPanel();
            SwingUtil.setEmptySize(mainPanel);
            mainPanel.setLayout(new BorderLayout());
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new BorderLayout());
            JToolBar toolBar = new OverflowToolBar();
            topPanel.add(toolBar, BorderLayout.CENTER);
            toolBar.setRollover(true);
            // Kept in a variable so the same action can also be bound to the Delete key on the
            // table.
            AbstractAction  deleteAction = null;
            String title = Messages.getText("doc.Upload");
            Icon icon = Resource.getIcon("upload");
            toolBar.add(new AbstractAction(title, icon) {
                public void actionPerformed(ActionEvent e) {
                    uploadFiles();
                }
            });
            title = Messages.getText("doc.Download");
            icon = Resource.getIcon("download");
            toolBar.add(new AbstractAction(title, icon) {
                public void actionPerformed(ActionEvent e) {
                    downloadSelected();
                }
            });
            title = Messages.getText("swing.Delete");
            icon = Resource.getIcon("delete");
            deleteAction = new AbstractAction(title, icon) {
                public void actionPerformed(ActionEvent e) {
                    deleteSelected();
                }
            };
            toolBar.add(deleteAction);
            title = Messages.getText("swing.Edit");
            icon = Resource.getIcon("xdoc&edit");
            toolBar.add(new AbstractAction(title, icon) {
                public void actionPerformed(ActionEvent e) {
                    openSelected();
                }
            });
            toolBar.addSeparator();
            // The report and form menus differ only in the isFrom flag they pass to runReport;
            // each menu item picks the output format.
            PopupButton btnReports = new PopupButton(Messages.getText("doc.RunReport"), "report&run");
            JMenuItem  item = new JMenuItem("Flash");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runReport(false, "flash");
                }
            });
            btnReports.getPopupMenu().add(item);
            item = new JMenuItem("HTML");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runReport(false, "html");
                }
            });
            btnReports.getPopupMenu().add(item);
            toolBar.add(btnReports);
            PopupButton btnForms = new PopupButton(Messages.getText("doc.RunForm"), "report&edit");
            item = new JMenuItem("Flash");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runReport(true, "flash");
                }
            });
            btnForms.getPopupMenu().add(item);
            item = new JMenuItem("HTML");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runReport(true, "html");
                }
            });
            btnForms.getPopupMenu().add(item);
            toolBar.add(btnForms);
            JToolBar searchBar = new JToolBar();
            topPanel.add(searchBar, BorderLayout.EAST);
            searchBar.setRollover(true);
            // The old field's text is copied so a rebuilt panel keeps its search. Pressing Enter
            // in the field and clicking the search button both restart at page 0.
            String text = "";
            if (this.searchField != null) {
                text = this.searchField.getText();
            }
            this.searchField = new InputField();
            this.searchField.setText(text);
            SwingUtil.setFixedSize(this.searchField, 120, 24);
            ActionListener searchAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setPage(0);
                }
            };
            this.searchField.addActionListener(searchAction);
            JButton searchButton = new JButton(Resource.getIcon("query"));
            searchButton.setToolTipText(Messages.getText("swing.Search"));
            searchBar.add(this.searchField);
            searchBar.add(searchButton);
            searchButton.addActionListener(searchAction);
            mainPanel.add(topPanel, BorderLayout.NORTH);
            try {
                this.table = new JTable();
                if (deleteAction != null) {
                    // Pressing Delete in the table runs the same action as the toolbar delete
                    // button.
                    this.table.getActionMap().put("delete", deleteAction);
                    this.table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
                }
                this.table.setDragEnabled(true);               
                this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                this.table.setRowHeight(24);
                table.addMouseListener(new MouseListener() {

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // A double click opens the selection, just as the Edit button does.
                        if (e.getClickCount() == 2) {
                            openSelected();
                        }
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                    }
                });
                table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        if (table.getSelectedRow() >= 0) {
                            // Shows the selected entry relative to the home, e.g. "./docs/a.xdoc".
                            // pathField is assigned later in this method, before reloadPage puts
                            // any rows in the table.
                            pathField.setText("./" + path + ((HashMap) rows.get(table.getSelectedRow())).get("NAME"));
                        } else {
                            pathField.setText("");
                        }
                    }
                });
                mainPanel.add(new JScrollPane(this.table), BorderLayout.CENTER);
            } catch (Exception ex) {
                ErrorReporter.report(this.frame, ex);
            }
            JPanel bottomPanel = new JPanel(new BorderLayout());
            JToolBar pageBar = new JToolBar();
            pageBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            pageBar.setBorder(BorderFactory.createEmptyBorder());
            pageBar.setFloatable(false);
            pageBar.setRollover(true);
            pathField = new InputField();
            pathField.setBorder(BorderFactory.createEmptyBorder());
            pathField.setEditable(false);
            bottomPanel.add(pathField, BorderLayout.CENTER);
            bottomPanel.add(pageBar, BorderLayout.EAST);
            mainPanel.add(bottomPanel, BorderLayout.SOUTH);

            // The page number shown before a rebuild is kept; a new browser starts at "1".
            text = "1";
            if (this.pageButton != null) {
                text = this.pageButton.getText();
            }
            pageButton = new JButton(text, Resource.getIcon("refresh"));
            pageButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Clicking the page button reloads the current page.
                    setPage(getPageIndex());
                }
            });
            pageBar.add(this.pageButton);

            JButton pre = new JButton(Resource.getIcon("pre"));
            pre.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // setPage clamps negative values, so going back from the first page just
                    // reloads it.
                    setPage(getPageIndex() - 1);
                }
            });
            pageBar.add(pre);

            JButton next = new JButton(Resource.getIcon("next"));
            next.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A page shorter than PAGE_SIZE is the last one, so next reloads it instead of
                    // moving on. If rows is still null, next advances.
                    if (rows != null && rows.size() < PAGE_SIZE) {
                        setPage(getPageIndex());
                    } else {
                        setPage(getPageIndex() + 1);
                    }
                }
            });
            pageBar.add(next);

            // Called last because ListLoader reads pageButton, searchField and table, all of which
            // are set up above.
            reloadPage();
            return mainPanel;
        }
        return new JPanel();
    }

    /**
     * Only ".xdoc" entries can run; any other entry gets a message instead. The URL is built from
     * the server base without "xdoc", then the folder, the encoded name, the format and, if there
     * is one, the key.
     */
    protected void runReport(boolean isFrom, String type) {

        if (this.table.getSelectedRow() >= 0) {
            String name = (String) ((HashMap) rows.get(table.getSelectedRow())).get("NAME");
            if (name.endsWith(".xdoc")) {
                String url = frame.server.getBaseUrl();
                if (url.endsWith("xdoc")) {
                    url = url.substring(0, url.length() - 4);
                } else if (!url.endsWith("/")) {
                    url += "/";
                }

                StringBuffer sb = new StringBuffer(url);
                sb.append(this.path);
                // Removing the last four characters keeps the dot, so "sales.xdoc" becomes
                // "sales.form" or "sales.pdoc".
                if (isFrom) {
                    //设置form打开
                    name = name.substring(0, name.length() - 4) + "form";
                } else {
                    //设置report打开
                    name = name.substring(0, name.length() - 4) + "pdoc";
                }
                sb.append(StringUtil.encode(name));
                sb.append("?_format=").append(type);
                String key = frame.server.getKey();
                // An empty key adds no _key parameter.
                if (key.length() > 0) {
                    sb.append("&_key=").append(key);
                }
                SwingUtil.openUrl(sb.toString());
            } else {
                JOptionPane.showMessageDialog(this.frame, Messages.getText("doc.CanNotRun", name));
            }
        }
    }

    /**
     * Negative pages become 0. The button shows the 1-based number, so page 0 displays "1", and
     * reloadPage reads that text back through getPageIndex.
     */
    protected void setPage(int page) {
        if (page < 0) {
            page = 0;
        }
        pageButton.setText(String.valueOf(page + 1));
        reloadPage();
    }

    /**
     * An entry opens in the session only when a session exists, its name has a dot after the first
     * character, and the text after the last dot is an allowed extension. If any selected entry
     * fails this test, downloadSelected runs for the selection.
     */
    protected void openSelected() {
        try {
            int[] selection = this.table.getSelectedRows();
            if (selection.length > 0) {
                boolean download = false;
                for (int i = 0; i < selection.length; i++) {
                    String filePath = this.path + (String) ((HashMap) this.rows.get(selection[i])).get("NAME");
                    if (frame.session != null && filePath.indexOf(".") > 0 && BuildInfo.isAllowedExtension(filePath.substring(filePath.lastIndexOf(".") + 1))) {
                        frame.session.openPath("./" + filePath, "");
                    } else {
                        download = true;
                    }
                }
                if (download) {
                    downloadSelected();
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(this.frame, ex);
        }
    }

    protected void downloadSelected() {
        try {
            int[] selection = this.table.getSelectedRows();
            if (selection.length > 0) {
                for (int i = 0; i < selection.length; i++) {
                    String filePath = this.path + (String) ((HashMap) this.rows.get(selection[i])).get("NAME");
                    // Opens one save dialog per selected entry, proposing the entry name;
                    // cancelling a dialog skips that entry.
                    FileChooser dialog = new FileChooser(lastDir);
                    dialog.setSelectedFile(new File((String) ((HashMap) this.rows.get(selection[i])).get("NAME")));
                    SwingUtil.setFileChooserView(dialog);
                    dialog.setDialogTitle(Messages.getText("doc.Download"));
                    if (dialog.showSaveDialog(SwingUtil.getOwnerFrame()) == FileChooser.APPROVE_OPTION) {
                        // The chosen file path is stored so the next chooser opens there.
                        lastDir = dialog.getSelectedFile().getPath();
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(dialog.getSelectedFile().getPath());
                            // The stream is closed in finally whether or not the download throws.
                            // A failed file is reported, and the loop continues with the next one.
                            this.frame.server.download(out, filePath);
                        } catch (Exception ex) {
                            ErrorReporter.report(this.frame, ex);
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(this.frame, ex);
        }
    }

    /**
     * Refreshes the current folder.
     */
    final void reloadPage() {
        // Starts a ListLoader that fetches the current page with the current search text and
        // replaces the table model.
        new ListLoader(this, this.frame).start();
    }

    /**
     * Gets the index of the current page.
     * 
     * @return the 0-based index
     */
    final int getPageIndex() {
        // Button text "3" gives index 2.
        int page = NumberUtil.toInt(this.pageButton.getText(), 1) - 1;
        return page;
    }

    /**
     * Widths are matched to columns by position, so the array may not have more entries than the
     * table has columns.
     */
    void setColumnWidths(int[] widths) {
        TableColumnModel cm = this.table.getColumnModel();
        for (int i = 0; i < widths.length; i++) {
            cm.getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    protected void deleteSelected() {
        int[] selection = this.table.getSelectedRows();
        if (selection.length > 0) {
            if (ErrorReporter.confirmDelete()) {
                // Passes the model's own row list, so DeleteTask reads names from the rows being
                // shown. Nothing happens unless rows are selected and the deletion is confirmed.
                List rs = ((MapTableModel) this.table.getModel()).rows;
                (new DeleteTask(this, this.frame, selection, rs)).start();
            }
        }
    }

    protected void uploadFiles() {
        FileChooser dialog = new FileChooser(lastDir);
        // The chooser offers only files with allowedExtensions, and several can be picked at once.
        dialog.setFileFilter(new ExtensionFileFilter(allowedExtensions));
        dialog.setMultiSelectionEnabled(true);
        SwingUtil.setFileChooserView(dialog);
        dialog.setDialogTitle(Messages.getText("swing.Open"));
        if (dialog.showOpenDialog(SwingUtil.getOwnerFrame()) == FileChooser.APPROVE_OPTION) {
            File[] files = dialog.getSelectedFiles();
            (new UploadTask(this, this.frame, files)).start();
        }
        dialog.setMultiSelectionEnabled(false);
    }

    public void createFolder() {
        try {
            // A null result means the prompt was cancelled and nothing happens. An empty name
            // raises an HgException, which is reported below.
            String name = ErrorReporter.promptText(this.frame, Messages.getText("swing.Name"), "");
            if (name != null) {
                if (name.length() > 0) {
                    // The name goes through sanitizeName and is created under this folder.
                    this.frame.server.makeDirectory(this.path + BuildInfo.sanitizeName(name));
                } else {
                    throw new HgException(Messages.getText("swing.CanNotNull", Messages.getText("swing.Name")));
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(this.frame, ex);
        }
    }

    public void deleteFolder() {
        try {
            // The trailing slash is removed so the folder itself is deleted, e.g. "docs/img/"
            // becomes "docs/img". The parent is selected afterwards.
            this.frame.server.removeFile(this.path.endsWith("/") ? this.path.substring(0, this.path.length() - 1) : this.path);
            this.frame.selectParent();
        } catch (Exception ex) {
            ErrorReporter.report(this.frame, ex);
        }
    }
}
