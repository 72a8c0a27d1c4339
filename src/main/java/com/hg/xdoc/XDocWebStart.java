/*
 * Starts the desktop application from a query string parsed once in the constructor. start()
 * copies query values into SysMgr properties, merges a config file with query overrides, sets up
 * formats and SysMgr, then picks one mode: view a page document, print one and exit, show a .xdat
 * data file in a page viewer, or open the DocBuilder editor, optionally with a license upload and
 * a document to load. main runs start() on the Swing event thread with the first argument as the
 * query.
 */
package com.hg.xdoc;

import com.hg.doc.AppSettings;
import com.hg.doc.BuildInfo;
import com.hg.doc.DocBuilder;
import com.hg.doc.Features;
import com.hg.doc.FormatRegistry;
import com.hg.doc.ImageUtil;
import com.hg.doc.ImageFilters;
import com.hg.doc.RemoteClient;
import com.hg.doc.TextFieldPanel;
import com.hg.doc.XDocRenderer;
import com.hg.doc.XFont;
import com.hg.jpd.Item;
import com.hg.jpd.JpdFrame;
import com.hg.jpd.JpdViewer;
import com.hg.swing.ErrorReporter;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.FileHandle;
import com.hg.util.HgConfig;
import com.hg.util.MapUtil;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XDocWebStart {

  /**
   * Parsed query parameters, set once in the constructor and only read afterwards.
   */
  private Map params;

  public XDocWebStart(String query) {
    params = MapUtil.parseQuery(query);
  }

  /**
   * Falls back to the default both when the key is absent and when its stored value is null.
   */
  private String getParamOrDefault(String name, String defaultValue) {
    String value = (String) MapUtil.getObject(params, name, defaultValue);
    return (value != null) ? value : defaultValue;
  }

  /**
   * A missing parameter reads as "", so callers test length() rather than null.
   */
  private String getParam(String name) {
    return getParamOrDefault(name, "");
  }

  public void start() {
    String serverUrl = getParam("serverUrl");
    SysMgr.setProperty("serverUrl", serverUrl);
    // A saved lookAndFeel setting wins; the query value, or "cross", is used only when that
    // setting is empty.
    String lookAndFeel = AppSettings.getProperty("lookAndFeel");
    if (lookAndFeel.length() == 0) {
      lookAndFeel = getParamOrDefault("lookAndFeel", "cross");
    }
    SysMgr.setProperty("userLookAndFeel", lookAndFeel);
    SysMgr.setProperty("fonts", getParam("fonts"));
    SysMgr.setProperty("grant", getParam("grant"));
    SysMgr.setProperty("version", getParam("version"));
    // The locale is set only when given, so an empty parameter does not overwrite an existing one.
    if (getParam("locale").length() > 0) {
      SysMgr.setProperty("locale", getParam("locale"));
    }
    Properties properties = new Properties();
    // Any failure opening or reading the config file is ignored, leaving properties empty so the
    // keys below come from the query alone.
    try {
      FileHandle hgConf = new FileHandle(HgConfig.getHgConf());
      InputStream confIn = hgConf.openStream();
      try {
        properties.load(confIn);
      } finally {
        confIn.close();
      }
    } catch (Exception e) {
    }
    // For each key the query value overrides the file value: file doc.tileUrl=a with query
    // doc.tileUrl=b gives b, and neither gives "".
    String keys[] = {"doc.xImgFilter", "doc.xImgLib", "doc.xShapeLib", "doc.xFormat", "doc.xDataSelector", "doc.dbEnable", "doc.tileUrl"};
    for (int i = 0; i < keys.length; ++i) {
      String key =  keys[i];
      properties.put(key, getParamOrDefault(key, properties.getProperty(key, "")));
    }
    // Image filter and image state are reset, then formats are set up, before SysMgr.init receives
    // the merged properties.
    ImageFilters.filters = null;
    ImageUtil.reset();
    FormatRegistry.initFormats(properties.getProperty("doc.xFormat"));
    SysMgr.init(properties, true);
    String xfunc = getParam("xfunc");
    String xdoc = getParam("xdoc");
    String jpd = getParam("jpd");
    // the page documents shown or printed below draw their xlabel items through it
    Item.xdocRender = new XDocRenderer();
    // xfunc is checked before xdoc, so xfunc=view or print wins even when xdoc names a .xdat file.
    if (xfunc.equals("view")) {
      JpdFrame jpdViewer = new JpdFrame();
      jpdViewer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      jpdViewer.setVisible(true);
      jpdViewer.setBounds(0, 0, 800, 600);
      jpdViewer.setExtendedState(JFrame.MAXIMIZED_BOTH);
      if (jpd.length() > 0) {
        jpdViewer.viewer.open(jpd);
      }
    } else if (xfunc.equals("print")) {
      if (jpd.length() > 0) {
        JpdViewer jpdViewer = new JpdViewer();
        jpdViewer.open(jpd);
        jpdViewer.print("");
      }
      // Exits after printing, and also when no jpd was given.
      System.exit(0);
    } else if (xdoc.endsWith(".xdat")) {
      JpdFrame jpdViewer = new JpdFrame();
      jpdViewer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      jpdViewer.setVisible(true);
      jpdViewer.setBounds(0, 0, 800, 600);
      jpdViewer.setExtendedState(JFrame.MAXIMIZED_BOTH);
      try {
        // The fonts property is split on commas; empty means no font names are passed to
        // XFont.init.
        String[] aFonts = {};
        String fonts = SysMgr.getProperty("fonts");
        if (fonts.length() > 0) {
          aFonts = fonts.split(",");
        }
        XFont.init(Features.getDataDir() + "/font", serverUrl, aFonts);
        SAXReader reader = new SAXReader();
        // External entities and external DTD loading are turned off before parsing the data file.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document xmlDoc = reader.read(new File(xdoc));
        Element xdiNode = xmlDoc.getRootElement();
        String id = xdiNode.attributeValue("id", "");
        // The page document URL comes from the root id: id "r1" gives serverUrl + "/_r1.jpd", and
        // no id gives "/_.jpd"; the data is then read from the same file.
        jpdViewer.viewer.open(serverUrl + "/_" + id + ".jpd");
        jpdViewer.viewer.readXmlData(xdoc);
      } catch (Exception e) {
        ErrorReporter.report(jpdViewer, e);
      }
    } else {
      JFrame f = new JFrame();
      SwingUtil.setAppIcon(f, Resource.getIcon("xdoc").getImage());
      DocBuilder builder = new DocBuilder();
      f.setTitle(DocBuilder.getAppTitle());
      // The frame does nothing on close itself; the builder is its window listener and is set to
      // exit on close.
      f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      builder.hostFrame = f;
      builder.setLookFeelVisible(true);
      f.addWindowListener(builder);
      f.getContentPane().add(builder);
      f.setBounds(0, 0, 800, 600);
      builder.setExitOnClose(true);
      f.setVisible(true);
      if (builder != null) {
        builder.getCurrentPage().requestFocus();
      }
      f.setExtendedState(JFrame.MAXIMIZED_BOTH);
      BuildInfo.setSaas(getParam("saas").equals("true"));
      // Trial mode: let the user pick a license jar and send it to the server
      if (serverUrl.length() > 0 && getParamOrDefault("trail", "").equals("true")) {
        TextFieldPanel fileChooser = new TextFieldPanel();
        fileChooser.setDialogTitle("请上传XDOC授权");
        fileChooser.setFileFilter(new ExtensionFileFilter(new String[] {"jar"}));
        if (fileChooser.showOpenDialog(f) == JFileChooser.APPROVE_OPTION) {
          try {
            FileInputStream in = new FileInputStream(fileChooser.getSelectedPath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            in.close();
            String dataURL = "data:application/zip;base64," + StringUtil.encodeBase64(out.toByteArray());
            String message = new RemoteClient().verifyLicense(serverUrl, dataURL);
            ErrorReporter.showMessage(f, message);
          } catch (Exception e) {
            ErrorReporter.report(f, e);
          }
        }
      }
      String tdoc = getParam("tdoc");
      String xformat = getParam("xformat");
      // A serverKey parameter wins; otherwise it is "" when xdoc or tdoc is given and null when
      // neither is, e.g. xdoc "a.xdoc" alone gives "".
      SysMgr.setProperty("serverKey", getParamOrDefault("serverKey", xdoc.length() > 0 || tdoc.length() > 0 ? "" : null));
      if (xdoc.length() > 0) {
        // Paths starting with "./" open the editor read-only.
        if (xdoc.startsWith("./")) {
          builder.setReadOnly(true);
        }
        // tdoc is passed alongside xdoc, or "{}" when tdoc is empty.
        builder.openAsync(xdoc, xformat, tdoc.length() > 0 ? tdoc : "{}", false);
      } else if (tdoc.length() > 0) {
        // With only tdoc given, it is opened as a path with no format.
        builder.openPath(tdoc, "");
      }
    }
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // A missing argument gives an empty query, which leads to the editor mode with no
        // document.
        new XDocWebStart(args.length > 0 ? args[0] : "").start();
      }
    });
  }
}
