/*
 * Swing panel for logging in to a remote document server, browsing its folders in a tree and
 * showing the selected node's detail component on the right of a split pane. Toolbar actions work
 * on the node returned by getCurrentNode, which falls back to the root's first child when nothing
 * is selected. Connection state lives in the shared RemoteClient, whose listener callbacks move to
 * the event thread to refresh the buttons, status label and tree. showFrame wraps the panel in a
 * maximized frame, and the standalone flag decides whether closing it ends the JVM.
 * resolveResource reuses one file dialog per joined mask string, and that cache is emptied after a
 * login that leaves the client connected.
 */
package com.hg.doc;

import com.hg.doc.dialog.FileOpenDialog;
import com.hg.doc.dialog.LoginDialog;
import com.hg.doc.dialog.files.DirNode;
import com.hg.doc.dialog.files.DocTree;
import com.hg.doc.dialog.files.FileBrowser;
import com.hg.swing.ActionBase;
import com.hg.swing.ErrorReporter;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DocClient extends JComponent {

    /**
     * Replaced through setSideToolBar and docked on the WEST side of the panel.
     */
    public JToolBar sideToolBar;
    public JPanel detailPanel;

    JSplitPane splitPane;
    public DocTree tree;
    /**
     * Set by showFrame only after the frame is visible; when true, exit logs out and ends the JVM
     * instead of just hiding the panel.
     */
    public boolean standalone = false;

    /**
     * May be null; when it is non-null and read-only, showLoginState skips the tree refresh and
     * login passes the key check differently.
     */
    public DocBuilder session;
    public RemoteClient server;

    private LoginDialog loginDialog;
    private AbstractButton loginButton;
    private AbstractButton queryButton;
    private JToolBar toolBar;
    private JLabel statusLabel;
    /**
     * Passed to the login dialog on the first login only, then cleared; reload and the missing-key
     * case in login clear it earlier.
     */
    private boolean firstLoad = true;
    /**
     * Maps a comma-joined mask list to the FileOpenDialog built for it, so a repeated request
     * reuses the same dialog.
     */
    private Map docCache = new HashMap();

    /**
     * Clearing and then restoring the same path fires selection events, so the listener rebuilds
     * the detail panel even though the selection ends up unchanged.
     */
    public void reloadSelection() {
        TreePath path = tree.getSelectionPath();
        tree.clearSelection();
        tree.setSelectionPath(path);
    }

    /**
     * With no selection, the root's first child is used, so the root must have at least one child
     * or getChildAt throws.
     */
    public DirNode getCurrentNode() {
        DirNode node;
        if (tree.getSelectionPath() != null) {
            node = (DirNode) tree.getSelectionPath().getLastPathComponent();
        } else {
            node = (DirNode) ((DefaultMutableTreeNode) (tree.getModel().getRoot())).getChildAt(0);
        }
        return node;
    }

    /**
     * The key is the path of the FileBrowser held as the current node's user object.
     */
    public String getCurrentKey() {
        return ((FileBrowser) getCurrentNode().getUserObject()).path;
    }

    /**
     * Reloads the current node's children, repaints the tree and rebuilds the detail panel; an
     * HgException is reported and skips the remaining steps.
     */
    public void refresh() {
        try {
            getCurrentNode().loadChildren();
            tree.updateUI();
            updateDetail();
        } catch (HgException ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * The parent's children are reloaded before it is selected; at the top, getParent returns null
     * and nothing happens.
     */
    public void selectParent() {
        try {
            DirNode node = (DirNode) getCurrentNode().getParent();
            if (node != null) {
                node.loadChildren();
                tree.setSelectionPath(new TreePath(node.getPath()));
                tree.updateUI();
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * Settings are saved in both modes; logout errors are swallowed so a failed logout never
     * blocks the exit.
     */
    public void exit() {
        AppSettings.save();
        if (standalone) {
            try {
                if (server.isConnected()) {
                    server.logout();
                }
            } catch (Exception e) {}
            System.exit(0);
        } else {
            setVisible(false);
        }
    }

    public DocClient() {
        setLayout(new BorderLayout());
        // The same client instance is stored in the static BuildInfo.client, so other code sees
        // this connection.
        server = BuildInfo.client = new RemoteClient();

        loginDialog = new LoginDialog(this);
        loginButton = new JButton();
        loginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                login(false);
            }
        });

        splitPane = new JSplitPane();
        splitPane.setDividerSize(6);
        splitPane.setDividerLocation(240);

        tree = new DocTree(this);

        // Every selection change swaps the right-hand detail component.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent ev) {
                updateDetail();
            }
        });

        JPanel panel = new JPanel();
        toolBar = new OverflowToolBar();

        toolBar.add(loginButton);
        toolBar.setRollover(true);

        // After creating the folder, refresh reloads the current node's children and load then
        // reloads the node itself.
        toolBar.add(new ActionBase(Messages.getText("swing.Add"), Resource.getIcon("add")) {
            public void actionPerformed(ActionEvent ev) {
                ((FileBrowser) getCurrentNode().getUserObject()).createFolder();
                refresh();
                try {
                    getCurrentNode().load();
                } catch (HgException ex) {
                    ErrorReporter.report(ex);
                }
            }
        });

        ActionBase act = new ActionBase(Messages.getText("swing.Delete"), Resource.getIcon("delete")) {
            public void actionPerformed(ActionEvent ev) {
                // An empty path is never deleted, so an entry whose path is "" is protected; any
                // other path needs the user's confirmation first.
                if (((FileBrowser) getCurrentNode().getUserObject()).path.length() > 0) {
                    boolean ok = ErrorReporter.confirmDelete();
                    if (ok) {
                        ((FileBrowser) getCurrentNode().getUserObject()).deleteFolder();
                    }
                }
            }
        };
        toolBar.add(act);
        toolBar.add(
            new ActionBase(Messages.getText("swing.Refresh"), Resource.getIcon("refresh")) {
                public void actionPerformed(ActionEvent ev) {
                    refresh();
                }
            });

        toolBar.add(new ActionBase(Messages.getText("doc.ServerInfo"), Resource.getIcon("server&about"), this) {
            public void actionPerformed(ActionEvent ev) {
                showServerInfo();
            }
        });

        // Kept in a field so updateLoginState can hide it from non-administrators after the loop
        // shows all items.
        queryButton = toolBar.add(new ActionBase(Messages.getText("doc.QueryFormData"), Resource.getIcon("query"), this) {
            public void actionPerformed(ActionEvent ev) {
                new QueryFormDialog(DocClient.this, server).setVisible(true);
            }
        });

        // The Delete key in the tree runs the same action as the toolbar button.
        tree.getActionMap().put("delete", act);
        tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");

        panel.setLayout(new BorderLayout());
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(new JScrollPane(tree), BorderLayout.CENTER);

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        statusLabel = new JLabel();

        bar.setBorder(SwingUtil.getTextFieldBorder());

        // A zero preferred width keeps the label from widening the left panel, and its height
        // matches a toolbar button.
        statusLabel.setPreferredSize(new Dimension(0, SwingUtil.getButtonHeight()));
        bar.add(statusLabel);

        panel.add(bar, BorderLayout.SOUTH);

        // A zero minimum size lets the divider be dragged all the way across.
        panel.setMinimumSize(new Dimension(0, 0));
        splitPane.add(panel, "left");

        splitPane.setBorder(BorderFactory.createEmptyBorder());

        detailPanel = new JPanel();
        detailPanel.setBorder(BorderFactory.createEmptyBorder());
        splitPane.add(detailPanel, "right");
        detailPanel.setMinimumSize(new Dimension(0, 0));

        add(splitPane, BorderLayout.CENTER);
        // Sets the initial button state before the listener exists; when disconnected, only the
        // login button is visible.
        updateLoginState();
        // every login and logout of the client, from this panel or the designer's (connectServer),
        // shows here; a designer's login also loads the server's connections
        server.listener = new Listener2() {
            // The callback may arrive off the event thread, so UI work is posted with invokeLater;
            // with a session open, BuildInfo.client is pointed at the calling client and
            // DocBuilder$54 is started on the session.
            public void beforeRender(final RemoteClient client) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showLoginState();
                        if (session != null) {
                            BuildInfo.client = client;
                            new DocBuilder$54(session).start();
                        }
                    }
                });
            }

            // Only the login display is refreshed here.
            public void afterRender(RemoteClient client) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showLoginState();
                    }
                });
            }
        };
    }

    /**
     * Toggles the login icon and tooltip, the status text and which toolbar items are visible.
     */
    private void updateLoginState() {
        boolean on = server.isConnected();

        if (on) {
            loginButton.setIcon(Resource.getIcon("privilege&delete"));
            loginButton.setToolTipText(Messages.getText("doc.CancelLogin"));

            Map map = server.getSessionMap();
            // Shows the session map's mail entry, or an empty string when it is absent.
            statusLabel.setText(" " + MapUtil.getString(map, "mail", ""));
        } else {
            loginButton.setIcon(Resource.getIcon("privilege"));
            loginButton.setToolTipText(Messages.getText("doc.Login"));
            statusLabel.setText(" ");
        }
        // With six items (login, Add, Delete, Refresh, server info, query), the loop below runs
        // for indexes 1 to 5 and leaves index 0, the login button, always visible.
        int count = toolBar.getComponentCount();

        // every toolbar item except the login button is only shown while connected
        for (int i = 1; i < count; i++) {
            toolBar.getComponent(i).setVisible(on);
        }
        // the query window is an administrator's
        queryButton.setVisible(on && server.isAdmin());
    }

    /**
     * Clears the key field before showing the dialog so an earlier key is not reused.
     */
    public void showKeyDialog() {
        loginDialog.setItemValue("key", "");
        loginDialog.setVisible(true);
    }

    /**
     * Acts as a toggle: a connected client is logged out with errors ignored, otherwise the login
     * dialog is run.
     */
    private void login(boolean warn) {
        if (server.isConnected()) {
            try {
                server.logout();
            } catch (Exception e) {}
        } else {
            // When not warning, a key is required, no serverKey property is set, the key field is
            // empty and any session is writable, firstLoad is cleared so the dialog gets false.
            if (!warn
                && ConvertOptions.needsKey()
                && SysMgr.getProperty("serverKey", null) == null
                && loginDialog.getItemValue("key").length() == 0
                && (session == null || !session.isReadOnly())) {
                firstLoad = false;
            }
            // Clearing firstLoad right after this call means only the first login can pass true.
            loginDialog.onLoginDone(firstLoad);
            firstLoad = false;

            // The cache is emptied only when the dialog left the client connected.
            if (server.isConnected()) {
                try {
                    docCache.clear();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        }
    }

    /**
     * Shows the login state and the server's folders (RemoteClient.listener).
     */
    private void showLoginState() {
        // Read-only sessions skip the refresh; otherwise the first row is selected, reloaded and
        // expanded.
        if (session == null || !session.isReadOnly()) {
            updateLoginState();
            tree.setSelectionRow(0);
            refresh();
            tree.expandRow(0);
        }
    }

    /**
     * getSession may open the login dialog; if the user does not connect, nothing is shown.
     */
    public void showServerInfo() {
        if (getSession() != null) {
            try {
                JTextArea ta = new JTextArea(server.getAbout());

                ta.setEditable(false);
                JOptionPane.showMessageDialog(
                    this,
                    new JScrollPane(ta),
                    Messages.getText("doc.ServerInfo"),
                    JOptionPane.INFORMATION_MESSAGE,
                    Resource.getIcon("logo"));
            } catch (Exception ex) {
                ErrorReporter.report(this, ex);
            }
        }
    }

    /**
     * Opens the panel without the app icon and with standalone false, so closing only hides it.
     */
    public static void launch() {
        showFrame(false);
    }

    public static void showFrame(boolean exit) {
        JFrame frame = new JFrame();

        if (exit) {
            SwingUtil.setAppIcon(frame, Resource.getIcon("xdoc").getImage());
        }
        frame.setTitle("XDOC Client11.3.5");
        // Closing does nothing by itself; windowClosing routes to exit, which chooses between
        // hiding and ending the JVM.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        final DocClient docClient = new DocClient();

        frame.addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent ev) {}

            public void windowClosing(WindowEvent ev) {
                docClient.exit();
            }

            public void windowClosed(WindowEvent ev) {}

            public void windowIconified(WindowEvent ev) {}

            public void windowDeiconified(WindowEvent ev) {}

            public void windowActivated(WindowEvent ev) {}

            public void windowDeactivated(WindowEvent ev) {}
        });
        frame.getContentPane().add(docClient);

        // These bounds are the frame's size when it is later restored from the maximized state
        // below.
        frame.setBounds(0, 0, 800, 600);
        frame.setVisible(true);
        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        docClient.standalone = exit;
    }

    public static void main(String[] args) throws Exception {
        // The look-and-feel property is taken from the settings, defaulting to "cross", before
        // SysMgr.init runs; the frame is then built on the event thread.
        SysMgr.setProperty("userLookAndFeel", AppSettings.getProperty("lookAndFeel", "cross"));
        SysMgr.init();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showFrame(true);
            }
        });
    }

    /**
     * Adding a new right component resets the divider, so its location is saved first and restored
     * afterwards; an HgException leaves an empty panel on the right.
     */
    private void updateDetail() {
        int div = splitPane.getDividerLocation();
        Component com;
        try {
            com = getCurrentNode().getDetailComponent();
        } catch (HgException ex) {
            com = new JPanel();
        }
        splitPane.add(com, "right");
        splitPane.setDividerLocation(div);
    }

    /**
     * Any previous side toolbar is removed first, so at most one is docked; hiding and showing it
     * forces a relayout.
     */
    public void setSideToolBar(JToolBar side) {
        side.setOrientation(JToolBar.VERTICAL);

        if (sideToolBar != null) {
            remove(sideToolBar);
        }
        sideToolBar = side;
        add(sideToolBar, BorderLayout.WEST);
        // toggle visibility to force a relayout
        sideToolBar.setVisible(false);
        sideToolBar.setVisible(true);
    }

    /**
     * Uploads the stream to the given server path; any failure propagates to the caller.
     */
    public void loadConfig(InputStream is, String path) throws Exception {
        server.upload(is, path);
    }

    /**
     * When disconnected, clicking the login button runs login synchronously, so the second check
     * sees the result; null means the user did not connect.
     */
    public RemoteClient getSession() {
        if (!server.isConnected()) {
            loginButton.doClick();
        }
        if (server.isConnected()) {
            return server;
        }
        return null;
    }

    /**
     * Returns null when not connected or the dialog is cancelled; the title is only used when a
     * dialog is first created for a mask list.
     */
    public String resolveResource(String[] mask, String title) {
        String result = null;

        if (getSession() != null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < mask.length; i++) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(mask[i]);
            }
            FileOpenDialog dlg;

            // For masks {"*.xml", "*.doc"} the cache key is "*.xml,*.doc".
            if (docCache.containsKey(buf.toString())) {
                dlg = (FileOpenDialog) docCache.get(buf.toString());
            } else {
                dlg = new FileOpenDialog(this, session, title);
                docCache.put(buf.toString(), dlg);
            }
            dlg.showDialog();

            if (dlg.confirmed) {
                // A selected path ":a/b" comes back as "a/b", while "docs/x" comes back as
                // "./docs/x".
                if (dlg.selectedPath.startsWith(":")) {
                    return dlg.selectedPath.substring(1);
                }
                return "./" + dlg.selectedPath;
            }
        }
        return result;
    }

    /**
     * Only logs in when disconnected, so it never triggers the logout branch of login.
     */
    public void ensureLoggedIn(boolean warn) {
        if (!server.isConnected()) {
            login(warn);
        }
    }

    public void checkLogin() {
        ensureLoggedIn(false);
    }

    /**
     * When connected, the first login call logs out and the second logs in again; when
     * disconnected, only one login runs, and firstLoad is already false in both cases.
     */
    public void reload() {
        firstLoad = false;

        // log out first when connected, then log in again
        if (server.isConnected()) {
            login(false);
        }
        login(false);
    }
}
