/*
 * A modal dialog for opening a document, either from the server or from a local file. The folder
 * tree on the left drives the listing. Selecting a folder, searching or paging calls
 * loadSelectedFolder, which starts a FileListLoader that fills files and the table. The current
 * page is kept only as the 1-based text of pageButton, and currentPage parses it back. The chosen
 * path ends up in selectedPath: confirm builds it from the folder path plus the row's NAME, and
 * chooseFile builds it from a local file with a leading colon.
 */
package com.hg.doc.dialog;

import com.hg.doc.DocClient;
import com.hg.doc.OverflowToolBar;
import com.hg.doc.TextFieldPanel;
import com.hg.doc.dialog.files.DirNode;
import com.hg.doc.dialog.files.DocTree;
import com.hg.doc.dialog.files.FileBrowser;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FormDialog;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class FileOpenDialog extends FormDialog {
    /**
     * The current page as a list of row maps, keyed at least by NAME. The loader replaces it, and
     * it stays null until the first load succeeds.
     */
    List files;
    JTable fileTable;
    private DocTree tree;
    private String startDir;
    private JComponent parent;
    private JButton pageButton;
    DocClient context;

    public FileOpenDialog(DocClient context, JComponent parent, String startDir) {
        this.context = context;
        this.startDir = startDir;
        this.parent = parent;

        tree = new DocTree(context);
        // The selection listener is added below, so this first selection starts no load.
        // showDialog does the first load.
        tree.setSelectionRow(0);
        tree.expandRow(0);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            // Children are loaded lazily, just before a node opens. A failure is reported but not
            // vetoed, so the node still expands.
            public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
                DirNode node = (DirNode)evt.getPath().getLastPathComponent();
                try {
                    node.loadChildren();
                }
                catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
            }
        });
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                loadSelectedFolder();
            }
        });

        JSplitPane split = new JSplitPane();
        JScrollPane treeSP = new JScrollPane(tree);
        SwingUtil.setEmptySize(treeSP);
        split.setLeftComponent(treeSP);

        JPanel rightPanel = new JPanel();
        SwingUtil.setEmptySize(rightPanel);
        rightPanel.setLayout(new BorderLayout());

        JToolBar tool = new JToolBar();
        tool.setBorder(BorderFactory.createEmptyBorder());
        tool.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        tool.setFloatable(false);
        tool.setRollover(true);
        searchField = new InputField();
        SwingUtil.setFixedSize(searchField, 120, 24);
        ActionListener search = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // A new search always restarts at the first page.
                loadPage(0);
            }
        };
        searchField.addActionListener(search);
        tool.add(searchField);
        JButton btn = new JButton(Resource.getIcon("query"));
        btn.setToolTipText(Messages.getText("swing.Search"));
        tool.add(btn);
        btn.addActionListener(search);
        rightPanel.add(tool, BorderLayout.NORTH);

        OverflowToolBar viewToolBar = new OverflowToolBar();
        viewToolBar.setRollover(true);
        try {
            fileTable = new JTable();
            fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            fileTable.setRowHeight(24);
            fileTable.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent evt) {
                    // A double click acts like the confirm button on the selected row.
                    if (evt.getClickCount() == 2) {
                        confirm();
                    }
                }
                public void mousePressed(MouseEvent evt) {}
                public void mouseReleased(MouseEvent evt) {}
                public void mouseEntered(MouseEvent evt) {}
                public void mouseExited(MouseEvent evt) {}
            });
            JScrollPane tableSP = new JScrollPane(fileTable);
            rightPanel.add(tableSP, BorderLayout.CENTER);
        }
        catch (Exception ex) {
            ErrorReporter.report(null, ex);
        }

        tool = new JToolBar();
        tool.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
        tool.setBorder(BorderFactory.createEmptyBorder());
        tool.setFloatable(false);
        tool.setRollover(true);
        rightPanel.add(tool, BorderLayout.SOUTH);

        pageButton = new JButton("1", Resource.getIcon("refresh"));
        pageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadPage(currentPage());
            }
        });
        tool.add(pageButton);
        btn = new JButton(Resource.getIcon("pre"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Going back from page 0 asks for -1, which loadPage clamps to 0, so the first
                // page simply reloads.
                loadPage(currentPage() - 1);
            }
        });
        tool.add(btn);
        btn = new JButton(Resource.getIcon("next"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // a short page means there is no further page
                if (files != null && files.size() < PAGE_SIZE) {
                    loadPage(currentPage());
                }
                else {
                    loadPage(currentPage() + 1);
                }
            }
        });
        tool.add(btn);

        split.setRightComponent(rightPanel);
        split.setDividerSize(6);
        split.setDividerLocation(180);
        getContentPane().add(split, BorderLayout.CENTER);

        JPanel btnPanel = createButtonPanel();
        // The spacer goes in at index 0, and the file button below is then put in front of it.
        btnPanel.add(new JLabel("        "), 0);
        btn = new JButton(Messages.getText("swing.File"), Resource.getIcon("open"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseFile();
            }
        });
        btnPanel.add(btn, 0);
        getContentPane().add(btnPanel, BorderLayout.SOUTH);

        setSize(780, 480);
        centerOnScreen();
        setTitle(Messages.getText("swing.Open"));
        setModal(true);
    }

    /**
     * Does nothing when no folder is selected. The folder path comes from the FileBrowser stored
     * on the node, and the root pane is given to the loader as its component.
     */
    private void loadSelectedFolder() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            DirNode node = (DirNode)path.getLastPathComponent();
            String selectedDir = ((FileBrowser)node.getUserObject()).path;
            FileListLoader loader = new FileListLoader(this, getRootPane(), selectedDir);
            loader.start();
        }
    }

    void setColumnWidths(int[] widths) {
        // Sets widths by index for as many entries as the array has, so it must not be longer than
        // the column count.
        TableColumnModel cm = fileTable.getColumnModel();
        for (int i = 0; i < widths.length; i++) {
            cm.getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    /**
     * Negative pages are clamped to 0 and there is no upper bound. Writing p+1 into the button is
     * what stores the page, because currentPage and the loader read it back from there.
     */
    protected void loadPage(int p) {
        if (p < 0) {
            p = 0;
        }
        pageButton.setText(String.valueOf(p+1));
        loadSelectedFolder();
    }

    final int currentPage() {
        // Passes 1 as the default for the button text and subtracts one, so the text "3" means
        // page 2.
        return NumberUtil.toInt(pageButton.getText(), 1) - 1;
    }

    /**
     * The local chooser opens at startDir and allows files only. On approval it sets confirmed and
     * hides the dialog itself, without going through FormDialog.confirm.
     */
    protected void chooseFile() {
        TextFieldPanel chooser = new TextFieldPanel();
        chooser.setPath(startDir);
        chooser.setFileSelectionMode(TextFieldPanel.FILES_ONLY);
        if (chooser.showOpenDialog(parent) == TextFieldPanel.APPROVE_OPTION) {
            // a leading colon marks a locally chosen file
            selectedPath = new StringBuffer().append(":").append(chooser.getSelectedPath()).toString();
            confirmed = true;
            setVisible(false);
        }
    }

    protected void confirm() {
        String result = null;
        // The path is a plain concatenation of the folder path and the selected row's NAME, so
        // "/docs/" and "a.txt" give "/docs/a.txt".
        if (files != null && fileTable.getSelectedRow() >= 0) {
            DirNode dir = (DirNode)tree.getSelectionPath().getLastPathComponent();
            FileBrowser fb = (FileBrowser)dir.getUserObject();
            result = new StringBuffer().append(fb.path).append(((HashMap)files.get(fileTable.getSelectedRow())).get("NAME")).toString();
        }
        if (result != null) {
            selectedPath = result;
            super.confirm();
        }
        else {
            // With no row selected, the dialog stays open and shows a prompt to select a file.
            ErrorReporter.showMessage(this, Messages.getText("swing.PleaseSelect", Messages.getText("swing.File")));
        }
    }

    private static final int PAGE_SIZE = 15;
    public String selectedPath;
    private boolean initialized = false;
    InputField searchField;
    /**
     * The first page is loaded only on the first call, so reopening the dialog keeps the last
     * folder, page and search.
     */
    public void showDialog() {
        if (!initialized) {
            initialized = true;
            loadPage(0);
        }
        setVisible(true);
    }
}
