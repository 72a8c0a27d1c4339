/*
 * Holds a chart element's settings and draws it in one of three modes: a texture-filled shape
 * ("map"), a word cloud ("word"), or a jfreechart chart for any other type. Its rows come either
 * from the data text or from a SQL query or named rowset. They are loaded lazily by paintContent,
 * or loaded and baked into a copy's data by render. setAttributes and setData keep the cached
 * rows, the chart's cache and the word cloud in step by clearing whichever ones the changed keys
 * affect. Painting also registers link and tooltip shapes with the document renderer when one is
 * present.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.ClsUtil;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.jfree.chart.ChartRenderingInfo;

/**
 * A chart element
 */
public class ChartItem extends Cell2 {
      /**
       * Stays null when the jfreechart library is absent; paintContent then draws a message for
       * chart types other than map and word.
       */
      private com.hg.swing.PaintDefaults chart;

      /**
       * Named rowset; when non-empty, render fetches it and copies it into the rendered element's
       * data.
       */
      public String rowsetName;
      public String connName;
      /**
       * Query text; render tests it with length(), so it is kept non-null ("" by default).
       */
      public String sql;
      public String subTitle;
      public String title;
      public String labelX;
      public String labelY;
      /**
       * "map" and "word" select the special painters; every other value is passed to the chart
       * renderer as its type.
       */
      public String chartType;
      /**
       * Text source of the rows; paintContent loads rows only when this is non-empty and no rows
       * are cached.
       */
      public String data;
      /**
       * When non-empty, paintContent filters the loaded rows with it before drawing.
       */
      public String dataItem;
      public String legend;
      public String fontName;
      public String fontSize;
      public String fontColor;
      public String palette;
      /**
       * Row limit; 0 or less means no limit.
       */
      public int maxRows;

      // attributes that invalidate the rendered chart
      private static String[] chartAttributes = { "data", "dataItem", "title", "subTitle", "labelX", "labelY",
            "legend", "type", "range", "fontName", "fontSize", "fontColor", "palette" };

      // attributes that invalidate the word cloud
      private static String[] mapAttributes = { "data", "dataItem", "type", "fontName", "fontSize", "palette", "href", "tooltip" };

      // attributes that invalidate the loaded rows
      private static String[] dataAttributes = { "data", "conn", "sql", "rowset", "maxRows" };

      // result of SQL select
      public RowSet rows;
      /**
       * Built lazily by paintContent and reused across paints; setAttributes sets it back to null
       * to force a rebuild.
       */
      private com.hg.swing.WordCloud wordCloud = null;

      /**
       * The copy is built from this element's full attribute map, so only state stored in
       * attributes carries over.
       */
      protected Element3 createCopy(Document2 d) {
            return new ChartItem(d, getAttributes());
      }

      public ChartItem(Document2 doc, HashMap m) {
            super(doc, m);
      }

      public ChartItem(Document2 doc) {
            super(doc);
      }

      /**
       * Chart defaults are set here; width and height override whatever the superclass set, to
       * give a 300 by 200 chart.
       */
      protected void initDefaults() {
            super.initDefaults();

            kind = "chart";

            data = "";
            dataItem = "";
            labelX = "";
            labelY = "";
            legend = "auto";
            chartType = "bar";
            fillColor = null;
            title = "";
            subTitle = "";
            fontName = XFont.defaultFontName;
            fontSize = "";
            fontColor = "";
            palette = "";
            sql = "";
            maxRows = 0;

            // Without the library, chart stays null and paintContent falls through to the
            // missing-library message.
            if(ClsUtil.hasLib("jfreechart")) {
                  chart = new com.hg.swing.PaintDefaults();
            }

            width = 300;
            height = 200;
      }

      /**
       * Each field read passes its current value as the fallback. The loops below then clear
       * cached results only for the keys actually present in m.
       */
      public void setAttributes(HashMap m) {
            super.setAttributes(m);

            rowsetName = MapUtil.getString(m, "rowset", rowsetName);
            connName = MapUtil.getString(m, "conn", connName);
            sql = MapUtil.getString(m, "sql", sql);
            data = MapUtil.getString(m, "data", data);
            dataItem = MapUtil.getString(m, "dataItem", dataItem);
            title = MapUtil.getString(m, "title", title);
            subTitle = MapUtil.getString(m, "subTitle", subTitle);
            labelX = MapUtil.getString(m, "labelX", labelX);
            labelY = MapUtil.getString(m, "labelY", labelY);
            legend = MapUtil.getString(m, "legend", legend);
            fontName = MapUtil.getString(m, "fontName", fontName);
            fontSize = MapUtil.getString(m, "fontSize", fontSize);
            fontColor = MapUtil.getString(m, "fontColor", fontColor);
            chartType = MapUtil.getString(m, "type", chartType);
            palette = MapUtil.getString(m, "palette", palette);
            maxRows = MapUtil.getInt(m, "maxRows", maxRows);

            // mark chart dirty if any chart attribute in attributes
            if(chart != null) {
                  // One matching key is enough, so the loop breaks after the first hit; for
                  // example {"title": "Sales"} clears the chart cache but keeps the word cloud,
                  // because "title" is not in mapAttributes.
                  for(int i = 0; i < chartAttributes.length; i++) {
                        if(m.containsKey(chartAttributes[i])) {
                               chart.cache = null;
                               break;
                        }
                  }
            }

            // mark word cloud dirty if any word cloud attribute in attributes
            if(wordCloud != null) {
                  for(int i = 0; i < mapAttributes.length; i++) {
                        if(m.containsKey(mapAttributes[i])) {
                               wordCloud = null;
                               break;
                        }
                  }
            }

            // mark rowset dirty if any row attribute in attributes
            if(rows != null) {
                  // Checked only while rows are loaded; a data-source key such as "conn" drops the
                  // rows and both rendered forms, since they were drawn from those rows.
                  for(int i = 0; i < dataAttributes.length; i++) {
                        if(m.containsKey(dataAttributes[i])) {
                               rows = null;
                               if(chart != null) chart.cache = null;
                               wordCloud = null;
                               break;
                        }
                  }
            }
      }

      /**
       * Keys here must match those read in setAttributes ("type", "conn", "rowset") for clone and
       * createCopy to round-trip.
       */
      public HashMap getAttributes() {
            // The typed fields are written under their attribute keys, for example chartType under
            // "type".
            HashMap map = super.getAttributes();
            map.put("conn", connName);
            map.put("sql", sql);
            map.put("rowset", rowsetName);
            map.put("data", data);
            map.put("dataItem", dataItem);
            map.put("title", title);
            map.put("subTitle", subTitle);
            map.put("type", chartType);
            map.put("labelX", labelX);
            map.put("labelY", labelY);
            map.put("legend", legend);
            map.put("fontName", fontName);
            map.put("fontSize", fontSize);
            map.put("fontColor", fontColor);
            map.put("palette", palette);
            // Stored as text; setAttributes parses it back with getInt.
            map.put("maxRows", String.valueOf(maxRows));
            // putAll runs last, so any key already held in attributes replaces the value written
            // above.
            map.putAll(attributes);
            return map;
      }


      /**
       * Load rows based on {@link #rowsetName}, {@link #connName}, {@link #sql} and {@link #data}
       *
       * @param con an open connection
       * @param reload true to reload RowSet, if already loaded
       * @return the loaded RowSet
       */
      public RowSet loadRowSet(DbConnection con, boolean reload) throws HgException {
            // Rows are cached; without reload a second call returns the same RowSet with no new
            // query.
            if(reload || rows == null) {
                  rows = context.queryRowSet(con, rowsetName, connName, sql, data, reload);
            }
            return rows;
      }

      /**
       * @see #loadRowSet(DbConnection, boolean)
       */
      public RowSet fetchRowSet(DbConnection con) throws HgException {
            // Always reloads, bypassing the cache.
            return loadRowSet(con, true);
      }

      /**
       * The superclass returns the rendered copy; this element's query settings are then resolved
       * into that copy.
       */
      public Element3 render(DbConnection con) throws HgException {
            ChartItem chartItem = (ChartItem) super.render(con);

            // fetch rowset (content of sql attribute) and overwrite data attribute
            if(sql.length() > 0 || (rowsetName != null && rowsetName.length() > 0)) {
                  // Rows are formatted into the copy's data, and the copy's query sources are
                  // emptied, so the rendered copy draws from static data alone.
                  RowSet tmpRowSet = fetchRowSet(con);
                  chartItem.data = com.hg.util.RowSetUtil.format(tmpRowSet);
                  chartItem.rows = null;
                  chartItem.sql = "";
                  chartItem.connName = "";
                  chartItem.rowsetName = "";
            }
            // This element's own rows are dropped so the next paint loads fresh ones.
            rows = null;
            return chartItem;
      }

      /**
       * Looks up a label in the loaded rows, which need at least two columns. "key" returns column
       * 1 of the first row whose column 0 equals key, ignoring case. "key@field" returns that
       * row's named field instead, so "north@total" returns the total field of the row whose first
       * cell is "North". Rows that throw are skipped, and "" is returned when nothing matches.
       */
      public Object lookupValue(DbConnection con, String l) {
            if(rows == null || rows.fieldSize() <= 1) return "";
            String key = l;
            String f = null;
            int i = l.indexOf("@");
            if(i >= 0) {
                  key = l.substring(0, i);
                  f = l.substring(i + 1);
            }
            for(i = 0; i < rows.size(); i++) {
                  try {
                        if(!key.equalsIgnoreCase(NumberUtil.asString(rows.getCellValue(i, 0)))) continue;
                        if(f == null) return rows.getCellValue(i, 1);
                        return rows.get(i).getString(f, "");
                  }
                  catch(Exception e) {}
            }
            return "";
      }

      protected void paintContent(Graphics2D g, Shape shape) {
            // fetch data if required
            if(data.length() > 0 && rows == null) {
                  // The connection is opened only for this load, and the finally block closes it.
                  DbConnection con = Iterators.openConnection(context);
                  try {
                        rows = fetchRowSet(con);
                  }
                  catch(Exception e) {
                        // On failure an empty RowSet is cached, so the load is not retried on
                        // every repaint until the rows are cleared.
                        rows = new RowSet();
                  }
                  finally {
                        try { con.close(); } catch (Exception e1) {}
                  }
            }
            // This local RowSet hides the data string field for the rest of the method.
            RowSet data = rows;

            // check maxRows
            if(maxRows > 0 && data != null) {
                  // Trims the cached rows themselves; with maxRows 5 and 8 rows, index 5 is
                  // removed three times, leaving 5.
                  while(maxRows < data.size()) {
                        data.remove(maxRows);
                  }
            }

            if(dataItem.length() > 0) {
                  // Only the local variable takes the filtered result; the cached rows stay
                  // unfiltered.
                  data = Iterators.filterRows(context, data, dataItem);
            }

            // Drawing area inside the margins; width 300 with margin 10 gives 280.
            int innerWidth = width - margin * 2;
            int innerHeight = height - margin * 2;

            if(chartType.equals("map")) {
                  // The fill image is stretched to the inner size and used as a texture for the
                  // element's shape; when it cannot be loaded, nothing is drawn.
                  BufferedImage image = ImageUtil.loadImage(context, fillImage, lineColor, fillColor, false);
                  if(image != null) {
                        // paint image scaled to the inner size
                        TexturePaint tp = DocGraphics.scaleTexturePaint(g,
                                new TexturePaint(image, new Rectangle(0, 0, innerWidth, innerHeight)));

                        // translate shape by margin
                        if(margin != 0) {
                              // Shifts the shape by -margin on both axes before it is filled.
                              AffineTransform tx = new AffineTransform();
                              tx.translate(-margin, -margin);
                              shape = tx.createTransformedShape(shape);
                        }
                        g.setPaint(tp);
                        g.fill(shape);
                  }
            }

            else if(chartType.equals("word")) {
                  // The built cloud is reused across paints until setAttributes or a data change
                  // clears it.
                  if(wordCloud == null) {
                        // The value "hidden" becomes factor 0; any other text is parsed as a font
                        // size.
                        int fontSizeFactor;
                        // a hidden font size is passed as 0
                        if(fontSize.equals("hidden")) {
                              fontSizeFactor = 0;
                        }
                        else {
                              fontSizeFactor = XFont.parseFontSize(fontSize);
                        }
                        Color fontColorText = ColorUtil.parseColor(fontColor, Color.BLACK);
                        wordCloud = com.hg.swing.WordCloud.create(data,
                              fontName,
                              fontSizeFactor,
                              createPaints(palette, context, fontColorText, g),
                              href,
                              tooltip);
                  }

                  // Checked again because create may yield null; in that case nothing is drawn,
                  // and creation is retried on the next paint.
                  if(wordCloud != null) {
                        // Child graphics clipped to the inner area; it is disposed after the word
                        // cloud and its shapes are done.
                        Graphics2D gg = (Graphics2D) g.create(0, 0, innerWidth, innerHeight);
                        wordCloud.paint(gg, innerWidth, innerHeight);

                        if(context.renderer != null) {
                              // Link shapes are registered only for a real href; the value
                              // "$SIGN$" is excluded.
                              if(href.length() > 0 && !href.equals("$SIGN$")) {
                                    context.renderer.links.addAll(wordCloud.getShapes(gg, name));
                              }

                              if(tooltip.length() > 0) {
                                    context.renderer.tips.addAll(wordCloud.getShapes(gg));
                              }
                        }

                        gg.dispose();
                  }
            }

            else if(chart != null) {
                  // Same clipped-child pattern as the word cloud; the chart's rendering info is
                  // then used to collect link and tooltip shapes.
                  Graphics2D gg = (Graphics2D) g.create(0, 0, innerWidth, innerHeight);

                  int fontSizeFactor;
                  // a hidden font size is passed as 0
                  if(fontSize.equals("hidden")) {
                        fontSizeFactor = 0;
                  }
                  else {
                        fontSizeFactor = XFont.parseFontSize(fontSize);
                  }

                  Color fontColorText = ColorUtil.parseColor(fontColor, Color.BLACK);
                  ChartRenderingInfo info = chart.render(gg, data, href, tooltip, title, subTitle, chartType, labelX, labelY,
                          legend, fontName, fontSizeFactor, fontColorText, createPaints(palette, context, fontColorText, gg),
                          innerWidth, innerHeight);

                  if(context.renderer != null) {
                        context.renderer.links.addAll(chart.getShapes(gg, info, name));
                        context.renderer.tips.addAll(chart.getShapes(gg, info));
                  }

                  gg.dispose();
            }
            else {
                  // Reached only when the jfreechart library was missing at initDefaults and the
                  // type is neither map nor word.
                  DocGraphics.drawMessage(g, Messages.getText("doc.LibraryNotFound", "jfreechart.jar"));
            }
      }

      /**
       * Creates an array of paints listed in <code>palette</code>.
       * Supports
       * <ul>
       * <li>comma separated list of color strings</li>
       * <li>comma separated list of image paths</li>
       * </ul>
       *
       * @return array of Paints or null if palette contains no value
       */
      private static Paint[] createPaints(String palette, Document2 doc, Color defaultColor, Graphics2D g) {
            // Splits the palette on commas, without trimming, and builds one Paint per entry. A
            // color string is parsed; any other entry is loaded as an image texture at its own
            // size, and black is used if it fails to load. "#ff0000,img/a.png" gives two paints.
            // An empty palette returns null.
            Paint[] paints = null;
            if(palette.length() > 0) {
                  String[] parts = palette.split(",");
                  paints = new Paint[parts.length];
                  // fully transparent background
                  Color transparent = new Color(255, 255, 255, 0);
                  for(int i = 0; i < paints.length; i++) {
                        if(ColorUtil.isColorString(parts[i])) {
                              // parse color string
                              paints[i] = ColorUtil.parseColor(parts[i], Color.BLACK);
                        }
                        else {
                              // The image is loaded with defaultColor and the fully transparent
                              // color as its colors.
                              BufferedImage image = ImageUtil.loadImage(doc, parts[i], defaultColor, transparent, false);
                              if(image != null) {
                                    TexturePaint tp = DocGraphics.scaleTexturePaint(g,
                                          new TexturePaint(image, new Rectangle(0, 0, image.getWidth(), image.getHeight())), true);
                                    paints[i] = tp;
                              }
                              else {
                                    paints[i] = Color.black;
                              }
                        }
                  }
            }
            return paints;
      }

      public Object clone() {
            // Copies through getAttributes into this element's own document.
            return new ChartItem(context, getAttributes());
      }

      /**
       * Replaces the data text and drops both the cached rows and the chart cache, so the next
       * paint reloads and redraws.
       */
      protected void setData(String data) {
            this.data = data;
            rows = null;
            if(chart != null) chart.cache = null;
      }

}
