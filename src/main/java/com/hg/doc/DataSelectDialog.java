/*
 * Builds a tabbed dialog for choosing a data source and returns the choice as a single string. The
 * tabs are a file chooser, an embedded table editor, XML and JSON text panels, an XDOC panel (a
 * path plus a format), and then one tab per plugin class named in the doc.xDataSelector property.
 * openContent inspects the given content, prefills the matching tab, selects it and shows the
 * dialog, then returns whatever confirm stored in selectedData. Both methods depend on a fixed tab
 * order: 0 file, 1 table, 2 XML, 3 JSON, 4 XDOC, and 5 onward for plugins in the order they
 * loaded.
 */
package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ErrorReporter;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FileChooser;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This dialog allows the user to select data from a file, table data, XML, JSON,
 * an XDOC document or plugins. Plugin classes are listed, comma separated, in the
 * system property {@code doc.xDataSelector}.
 */
public class DataSelectDialog extends DialogBase {

    private ShortcutPanel xmlPanel;
    private ShortcutPanel xdocPanel;
    /**
     * Created only when the property is non-empty. A plugin that fails to load gets neither a tab
     * nor an entry here, so entry i matches tab index i + 5.
     */
    private ArrayList plugins;
    private JFileChooser fileChooser;
    private JTabbedPane tabs;
    private ChartTypeComboBox formatBox;
    private ShortcutPanel jsonPanel;
    private DocBuilder app;
    private JList listView = new JList();
    private DataEditDialog tablePanel;
    /**
     * Null means nothing has been chosen yet, and confirm keeps the dialog open while it stays
     * null.
     */
    private String selectedData = null;

    public DataSelectDialog(DocBuilder proj) {
        super(proj);
        setTitle(Messages.getText("doc.Select", Messages.getText("doc.a.Data")));
        this.app = proj;
        
        tabs = new JTabbedPane();
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        fileChooser = new FileChooser();
        SwingUtil.setFileChooserView(fileChooser);
        fileChooser.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        // Starts the chooser at the application's current directory.
        fileChooser.setSelectedFile(new File(proj.getCurrentDir()));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml", "xdat", "html", "htm", "txt", "xls", "xlsx", "xdoc"}));
        // The chooser's own buttons are hidden, so it fires action events only from inside the
        // chooser, such as a file double-click, and each of those is routed to confirm.
        fileChooser.setControlButtonsAreShown(false);
        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirm();
            }});
        // Tab index 0.
        tabs.addTab(Messages.getText("swing.File"), fileChooser);
        
        tablePanel = new DataEditDialog(proj);
        tablePanel.getToolBar().getPrimaryComponent().setVisible(false);
        // Tab index 1; XML and JSON follow as indexes 2 and 3.
        tabs.addTab(Messages.getText("doc.TableData"), tablePanel.getPanel());
        
        xmlPanel = new ShortcutPanel(proj);
        jsonPanel = new ShortcutPanel(proj);
        tabs.addTab("XML", SwingUtil.wrapWithPadding(xmlPanel, 4));
        tabs.addTab("JSON", SwingUtil.wrapWithPadding(jsonPanel, 4));
        
        xdocPanel = new ShortcutPanel(proj);
        
        formatBox = new ChartTypeComboBox();
        formatBox.setToolTipText(Messages.getText("doc.Format"));
        // The blank first entry lets the format be left unset; confirm then writes it as an empty
        // string, for example "xdoc:,/a.xdoc".
        formatBox.addItem("");
        
        String[] formats = BuildInfo.getFormats();
        for (int i=0; i< formats.length; i++) formatBox.addItem(formats[i]);
        
        JPanel xpanel = new JPanel(new BorderLayout());
        xpanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        
        JButton openBtn = new JButton( Messages.getText("swing.Open"), Resource.getIcon("open"));
        // Tab index 4, which openContent and confirm both hard-code for XDOC.
        tabs.addTab("XDOC", xpanel);
        openBtn.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new FileChooser();
                chooser.setSelectedFile(new File(app.getCurrentDir()));
                chooser.setDialogTitle(Messages.getText("swing.Open"));

                SwingUtil.setFileChooserView(chooser);
                
                chooser.setFileFilter(new ExtensionFileFilter(BuildInfo.getFormats()));
                
                // Only an approved choice writes the path; cancelling leaves the panel text
                // unchanged.
                if (chooser.showOpenDialog(DataSelectDialog.this) == JFileChooser.APPROVE_OPTION) {
                    xdocPanel.setText(chooser.getSelectedFile().getPath());
                }
                
            }});
        xpanel.add(openBtn, BorderLayout.NORTH);
        xpanel.add(xdocPanel, BorderLayout.CENTER);
        xpanel.add(formatBox, BorderLayout.SOUTH);
        
        // The value is split on commas without trimming, so "a.B, c.D" yields " c.D" with a
        // leading space as a class name.
        String pluginClasses = SysMgr.getProperty("doc.xDataSelector", "");
        if (pluginClasses.length() > 0) {
            
            plugins = new ArrayList<DataSourcePlugin>();
            String[] s = pluginClasses.split(",");
            for (int i=0; i< s.length; i++) {
                try {
                    // Each class needs an accessible no-argument constructor. Any Throwable,
                    // including a failed cast, is reported and that class is skipped, so later
                    // plugins still load.
                    DataSourcePlugin plugin = (DataSourcePlugin) Class.forName(s[i]).newInstance();
                    tabs.addTab(plugin.getTitle(), plugin.getComponent());
                    plugins.add(plugin);
                }
                catch (Throwable e) {
                    ErrorReporter.report(e);
                }
            }
        }
        
        this.getContentPane().add(tabs, BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(600,460);
    }
    
    /**
     * Open data dialog for the given content and return the selected data, or null
     */
    public String openContent(String content) {
        
        // Defaults to the file tab, for example when content is a plain path.
        int index = 0;
        // Detection runs in this order: a leading "<" means XML, a leading "{" or "[" means JSON,
        // an "xdoc:" prefix means XDOC, and otherwise a newline or comma after the first character
        // means table text. Content must not be null.
        if (content.startsWith("<")) {
            xmlPanel.setText(content);
            index = 2;
        }
        else if (content.startsWith("{") || content.startsWith("[")) {
            jsonPanel.setText(content);
            index = 3;
        }
        else {
            
            if (content.startsWith("xdoc:")) {
                // For example, "xdoc:pdf,/d/a.xdoc" gives ["pdf", "/d/a.xdoc"], so the format is
                // pdf and the path is set. Any further comma-separated parts are ignored.
                String[] ss=content.substring(5).split(",");
                if (ss.length>0) formatBox.setSelectedItem(ss[0]);
                if (ss.length>1) xdocPanel.setText(ss[1]);
                index = 4;
            }
            else if(content.indexOf('\n') > 0 || content.indexOf(',') > 0) {
                tablePanel.setDataFromText(content);
                index = 1;
            }
        }
        
        tabs.setSelectedIndex(index);
        // Cleared before showing so that a result left from an earlier use of the dialog is not
        // returned.
        selectedData = null;
        setVisible(true);
        return selectedData;
    }
    
    public void confirm() {
        
        int index = tabs.getSelectedIndex();
        
        if (index == 0) {
            // Only an existing regular file is accepted; otherwise a message is shown and
            // selectedData is left as it was.
            if (fileChooser.getSelectedFile()!= null && fileChooser.getSelectedFile().isFile()) {
                selectedData = fileChooser.getSelectedFile().getPath();
                
            }
            else {
                ErrorReporter.showMessage( Messages.getText("swing.PleaseSelect", Messages.getText("swing.File")));
            }
        }
        else if (index == 1) {
            selectedData = tablePanel.getDataText();
        }
        else if (index == 2) {
            selectedData = xmlPanel.getText();
        }
        else if (index == 3) {
            selectedData = jsonPanel.getText();
        }
        else if (index == 4) {
            // Produces the same "xdoc:format,path" form that openContent parses.
            selectedData = "xdoc:"+ formatBox.getSelectedItem() + "," + xdocPanel.getText();
        }
        else {
            // Plugin tabs start at index 5, so tab 5 maps to plugins.get(0).
            DataSourcePlugin plugin = (DataSourcePlugin) plugins.get(index -5);
            selectedData = plugin.getData();
        }
        
        // A null result keeps the dialog open; only a non-null value reaches super.confirm.
        if(selectedData == null) {
            return;
        }
        super.confirm();
    }

    public void setItems(List list) {
      // Replaces the list view's contents with a snapshot array of the given list.
      listView.setListData(list.toArray());
    }
    
}
