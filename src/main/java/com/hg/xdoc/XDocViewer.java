/*
 * Shows documents in a page viewer by turning a Document2 into a Jpd page document on a background
 * task. Opening from a URL or stream runs one BackgroundTask that reads the document and then
 * hands the resulting XDoc to open(XDoc), which starts a second task to lay out pages with
 * PageRenderer and write each page's graphics, links, anchors, tips and widgets into the Jpd. The
 * document field is shared: open(XDoc) replaces it, its onSuccess reads it to enable the print and
 * save buttons, and save() reads it to limit formats and write it out. main runs the viewer as a
 * standalone window.
 */
package com.hg.xdoc;

import com.hg.doc.AppSettings;
import com.hg.doc.BuildInfo;
import com.hg.doc.Document2;
import com.hg.doc.Features;
import com.hg.doc.DocumentIO;
import com.hg.doc.DocumentWriter;
import com.hg.doc.ColumnTable;
import com.hg.doc.PageRenderer;
import com.hg.doc.PageSetup;
import com.hg.doc.TextFieldPanel;
import com.hg.doc.XDocRenderer;
import com.hg.jpd.Item;
import com.hg.jpd.Jpd;
import com.hg.jpd.JpdPageGraphics;
import com.hg.jpd.JpdViewer;
import com.hg.swing.BackgroundTask;
import com.hg.swing.TypeFileFilter;
import com.hg.swing.BoundedItem;
import com.hg.swing.ErrorReporter;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.SysMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class XDocViewer extends JpdViewer {

  /**
   * Holds the last opened document; until the first open finishes it is an empty Document2, so
   * save() before then writes an empty one.
   */
  Document2 document = new Document2();

  public XDocViewer(JApplet parent) {
    super(parent);
    // Item.xdocRender is static, so each viewer constructed replaces the renderer that every Item
    // shares.
    Item.xdocRender = new XDocRenderer();
  }

  public XDocViewer() {
    this(null);
  }

  /**
   * Starts the chooser at currentPath and, on approval, stores the chosen path and reads it
   * through open(String) with an empty format; a cancel leaves currentPath unchanged.
   */
  public void open() {
    TextFieldPanel fileChooser = new TextFieldPanel();
    fileChooser.setPath(currentPath);
    fileChooser.setDialogTitle(Messages.getText("swing.Open"));
    fileChooser.setFileFilter(new ExtensionFileFilter(BuildInfo.getFileExtensions()));
    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      this.currentPath = fileChooser.getSelectedPath();
      open(this.currentPath);
    }
  }

  public void open(final XDoc doc) {
    new BackgroundTask(this) {
      private Jpd jpd;

      public void doInBackground() throws Exception {
        document = doc.getDocument();
        PageRenderer pageLayout = new PageRenderer(document);
        PageSetup pageSetup = document.getPageSetup();
        // The page document is sized from the document's page setup width and height.
        jpd = new Jpd(pageSetup.width, pageSetup.height);
        jpd.setTitle(document.getAttribute("title", "XDOC"));
        jpd.setAuthor(document.getInfo().getAuthor());
        jpd.setOrganization(document.getInfo().getOrganization());
        jpd.setDescription(document.getInfo().getDescription());
        jpd.setAction(document.getInfo().getAction());
        jpd.setThumb(document.getThumb());
        jpd.setPrintBack(document.isPrintBack());
        document.renderer = pageLayout;
        Exception failure = null;
        try {
          // The document's XML is written as the Jpd's source in UTF-8 before any page is added.
          OutputStream out = jpd.addSource();
          out.write(doc.toXml().getBytes("UTF-8"));
          out.flush();
          out.close();
          for (int i = 0; i < pageLayout.getPageCount(); ++i) {
            // The message shows a 1-based page number, so index 0 is reported as page "1".
            updateMessage(Messages.getText("doc.LayoutPage", String.valueOf(i + 1)));
            JpdPageGraphics page = (JpdPageGraphics) jpd.addPage();
            pageLayout.renderPage(page, i);
            // Links, anchors, tips and widgets are read from the layout right after renderPage for
            // page i and attached to that same page.
            for (int j = 0; j < pageLayout.links.size(); ++j) {
              BoundedItem b = (BoundedItem) pageLayout.links.get(j);
              page.addLink(b.value, b.shape);
            }
            for (int j = 0; j < pageLayout.anchors.size(); ++j) {
              BoundedItem b = (BoundedItem) pageLayout.anchors.get(j);
              page.addAnchor(b.value, b.shape);
            }
            for (int j = 0; j < pageLayout.tips.size(); ++j) {
              BoundedItem b = (BoundedItem) pageLayout.tips.get(j);
              page.addTip(b.value, b.shape);
            }
            for (int j = 0; j < pageLayout.widgets.size(); ++j) {
              ColumnTable t = (ColumnTable) pageLayout.widgets.get(j);
              DocumentWriter.writeItem(page, t);
            }
            page.dispose();
          }
          // Headings are written once, after every page has been added.
          DocumentWriter.writeHeadings(jpd, document.headings);
        } catch (Exception e) {
          // The failure is held rather than thrown so that jpd.close still runs; a close error is
          // dropped, and the held failure is rethrown afterwards so the task reports it.
          failure = e;
        }
        try {
          jpd.close();
        } catch (IOException e) {
        }
        if (failure != null) {
          throw failure;
        }
      }

      public void onSuccess() {
        // Runs after the background work succeeded and hands the finished page document to this
        // viewer.
        jpd.setViewer(XDocViewer.this);
        // the report's output parameters, as PdfViewerWriter takes them
        boolean view = MapUtil.getBoolean(document.paramMap, "_view", false);
        // With _view true both buttons are disabled whatever _printable or _saveable say; with no
        // parameters both are enabled.
        printButton.setEnabled(MapUtil.getBoolean(document.paramMap, "_printable", true) && !view);
        saveButton.setEnabled(MapUtil.getBoolean(document.paramMap, "_saveable", true) && !view);
      }
    }.start();
  }

  public void open(String url) {
    // Same as open(url, format) with an empty format.
    open(url, "");
  }

  /**
   * Reading happens in the background; onSuccess then calls open(XDoc), which starts a second task
   * for layout, so the two run one after the other.
   */
  public void open(String url, String format) {
    new BackgroundTask(this) {
      private XDoc urlDoc;

      public void doInBackground() throws Exception {
        updateMessage(Messages.getText("doc.Reading"));
        urlDoc = new XDoc(DocumentIO.loadDocument(url, format));
      }

      public void onSuccess() {
        XDocViewer.this.open(urlDoc);
      }
    }.start();
  }

  /**
   * Same flow as open(url, format), reading from the given stream instead.
   */
  public void open(final InputStream in, final String format) {
    new BackgroundTask(this) {
      private XDoc urlDoc;

      public void doInBackground() throws Exception {
        updateMessage(Messages.getText("doc.Reading"));
        urlDoc = new XDoc(DocumentIO.loadDocument(in, format));
      }

      public void onSuccess() {
        XDocViewer.this.open(urlDoc);
      }
    }.start();
  }

  public void save() {
    JFileChooser fileChooser = Features.createFileChooser();
    // only the formats a report's _saveformats names, as HtmlExporter offers them
    String formats = "," + MapUtil.getString(document.paramMap, "_saveformats", "") + ",";
    if (formats.length() > 2) {
      fileChooser.setAcceptAllFileFilterUsed(false);
      FileFilter[] filters = fileChooser.getChoosableFileFilters();
      for (int i = 0; i < filters.length; i++) {
        // A filter's text minus its first character is looked up; a filter reading ".pdf" yields
        // "pdf", found in ",pdf,docx,", so it stays, and any filter not named is removed.
        if (formats.indexOf("," + filters[i].toString().substring(1) + ",") < 0)
          fileChooser.removeChoosableFileFilter(filters[i]);
      }
    }
    fileChooser.setSelectedFile(new File(this.currentPath));
    fileChooser.setDialogTitle(Messages.getText("swing.Save"));
    if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      this.currentPath = fileChooser.getSelectedFile().getPath();
      // The filter's text becomes the suffix only when the path has no dot and the filter is a
      // TypeFileFilter. A dot anywhere counts, including one in a directory name, so "/a.b/doc" gets no
      // suffix.
      if (this.currentPath.indexOf(".") < 0 && fileChooser.getFileFilter() instanceof TypeFileFilter) {
        this.currentPath = this.currentPath + fileChooser.getFileFilter().toString();
      }
      // Saves the current document to the chosen path, with the suffix added above when it
      // applied.
      Features.saveDoc(this, document, this.currentPath);
    }
  }

  public void about() {
    // Builds HTML for the about box: product name, localized viewer label and version in bold,
    // then a web link and a mail link.
    StringBuffer buf = new StringBuffer();
    buf.append("<html><b>").append("XDOC").append(" ");
    buf.append(Messages.getText("doc.Viewer")).append(" ").append("11.3.5").append("</b><br>");
    buf.append("<a href=\"").append("http://www.viewer-home.example").append("\">").append("http://www.viewer-home.example").append("</a><br>");
    buf.append("<a href=\"mailto:").append("support@viewer-home.example").append("\">").append("support@viewer-home.example").append("</a><br>");
    ErrorReporter.showAbout(this, buf.toString(), Resource.getIcon("logo"));
  }

  public static void main(String[] s) {
    Runnable doCreateAndShowGUI = new Runnable() {
      public void run() {
        // The look-and-feel property must be set before SysMgr.init reads it; the default is
        // "cross".
        SysMgr.setProperty("userLookAndFeel", AppSettings.getProperty("lookAndFeel", "cross"));
        SysMgr.init();
        JFrame f = new JFrame("XDOC" + Messages.getText("doc.Viewer"));
        XDocViewer frame = new XDocViewer();
        f.getContentPane().add(frame);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        SwingUtil.applyAppIcon(f);
        f.setVisible(true);
        // Bounds are set before maximizing, so 800x600 is the restored size.
        f.setBounds(0, 0, 800, 600);
        f.setIconImage(Resource.getIcon("xdoc").getImage());
        f.setExtendedState(JFrame.MAXIMIZED_BOTH);
        // The first argument, when present, is opened as a URL with no format.
        if (s.length > 0) {
          frame.open(s[0]);
        }
      }
    };
    SwingUtilities.invokeLater(doCreateAndShowGUI);
  }
}
