/*
 * Reads preset JDBC connection settings from a jdbc.xml resource located by Resource's class name.
 * Each row element becomes one DbConfig, and toString returns the name so that lists can show the
 * entries.
 */
package com.hg.swing;

import com.hg.util.FileHandle;
import com.hg.util.XmlUtil;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Preset JDBC connection settings.
 */
public class DbConfig {
  public String name;
  public String driver;
  public String url;
  public String user;
  public String password;
  public String schema;
  public String loadType;

  public String toString() {
    return name;
  }

  /**
   * Load all configurations that come along with this package.
   * @return an array of connection configurations.
   */
  public static DbConfig[] loadAll()
  {
    DbConfig[] configs = new DbConfig[0];
    try {
      SAXReader r = XmlUtil.createSAXReader();

      // The stream is closed in the finally block even when parsing fails.
      InputStream in = new FileHandle("class://" + Resource.class.getName() + "/jdbc.xml").openStream();
      Document doc;
      try {
        doc = r.read(in);
      } finally {
        in.close();
      }

      // Each /data/table/row element gives one config; its child elements NAME, DRIVER and so on
      // become the fields, and dom4j returns null for a missing child.
      List elmTables = doc.selectNodes("/data/table/row");

      configs = new DbConfig[elmTables.size()];

      for (int i = 0; i < elmTables.size(); i++) {
        Element rowElm = (Element) elmTables.get(i);

        DbConfig config = new DbConfig();
        config.name = rowElm.elementText("NAME");
        config.driver = rowElm.elementText("DRIVER");
        config.url = rowElm.elementText("URL");
        config.user = rowElm.elementText("USER");
        config.password = rowElm.elementText("PASSWORD");
        config.schema = rowElm.elementText("DBSCHEMA");
        config.loadType = rowElm.elementText("LOADTYPE");

        configs[i] = config;
      }
    } catch (Exception ex) {
    }

    // If reading or parsing fails, the empty array from the start is returned.
    return configs;
  }

}
