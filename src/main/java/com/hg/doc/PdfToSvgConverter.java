/*
 * Converts a PDF into a page-view document with one paragraph per page, each holding an SVG
 * extension element drawn from that page. The input is read fully into memory for the PDF parser.
 * If the Keywords metadata parses as a document, that document is returned instead. A failure in
 * the outer steps yields a document holding the error's stack text instead of an exception.
 */
package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.StreamUtils;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Map;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.freehep.graphicsio.svg.SVGGraphics2D;

/**
 * <p>Description: 将Pdf文档转换为矢量图输出</p>
 */
public class PdfToSvgConverter
{
  /**
   * These defaults apply to every SVGGraphics2D created later: output is uncompressed and carries
   * a fixed title.
   */
  static
  {
    SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.COMPRESS, "false");
    SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE, "XDOC 11.3.5");
  }

  /**
   * Missing metadata becomes an empty string, so the properties below never receive null.
   */
  private String getMetadata(PDFFile pdf, String key) throws IOException
  {
    String result = pdf.getStringMetadata(key);
    return (result != null) ? result : "";
  }

  /**
   * 将Pdf转换为每页一个矢量图扩展元素的页面文档
   * @param in InputStream
   * @param params 转换参数
   * @return Document2
   */
  public Document2 convert(InputStream in, Map params)
  {
    Document2 doc = new Document2();
    try
    {
      boolean firstPageOnly = ConvertOptions.isLimited(params);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      StreamUtils.copy(in, bos);
      PDFFile pdf = new PDFFile(ByteBuffer.wrap(bos.toByteArray()));

      String keywords = getMetadata(pdf, "Keywords");
      if (keywords != null && keywords.length() > 0)
      {
        //尝试从关键字还原原始文档,失败时按页面转换
        try
        {
          return BuildInfo.parseXdoc(keywords);
        }
        catch (Exception e)
        {
        }
      }
      doc.properties.put("title", getMetadata(pdf, "Title"));
      doc.properties.put("author", getMetadata(pdf, "Author"));
      doc.properties.put("org", getMetadata(pdf, "Company"));
      doc.properties.put("desc", getMetadata(pdf, "Subject"));
      doc.properties.put("view", "page");
      int rc = pdf.getNumPages();
      PDFPage page = pdf.getPage(1);
      PageSetup ps = doc.getPageSetup();
      // The page size comes from page 1 only and is reused for every page; a page 612 by 792 gives
      // 813 by 1053.
      ps.width = (int) (1.33 * page.getWidth());
      ps.height = (int) (1.33 * page.getHeight());
      // Margins are zero so each page element can fill the page.
      ps.setAllMargins(0);
      for (int i = 1; i <= rc; i++)
      {
        page = pdf.getPage(i);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        SVGGraphics2D g2 = new SVGGraphics2D(stream, new Dimension(ps.width, ps.height));
        g2.setDeviceIndependent(true);
        g2.startExport();
        PDFRenderer renderer = null;
        try
        {
          renderer = new PDFRenderer(page, g2,
                                     new Rectangle(0, 0, ps.width, ps.height), null, Color.WHITE);
          // Render errors are swallowed, so a page that fails to draw still gets its element with
          // whatever was drawn.
          page.waitForFinish();
          renderer.run();
        }
        catch (Exception e)
        {
        }
        g2.dispose();
        g2.endExport();

        Paragraph2 para = new Paragraph2(doc);
        doc.paragraphs.add(para);
        ExtElement elem = new ExtElement(doc);
        elem.setAttribute("type","svg");
        // The SVG bytes are re-serialized as pretty-printed XML text, or an empty string if that
        // fails.
        elem.setAttribute("text", toSvgXml(stream.toByteArray()));
        elem.width = ps.width;
        elem.height = ps.height;
        elem.invalidate();
        para.children.add(elem);
        // A limited conversion stops after page 1.
        if (firstPageOnly)
        {
          return doc;
        }
      }
      return doc;
    }
    catch (Exception e)
    {
      Paragraph2 para = new Paragraph2(doc);
      doc.paragraphs.add(para);
      TextRun2 textInline = new TextRun2(doc);
      textInline.text = HgException.getStackMsg(e);
      para.children.add(textInline);
      return doc;
    }
  }

  /**
   * Parses the SVG bytes into a document and writes it with pretty-printing and trimmed text; any
   * error returns an empty string.
   */
  private String toSvgXml(byte[] buf)
  {
    try
    {
      StringWriter sw = new StringWriter();
      OutputFormat fmt = OutputFormat.createPrettyPrint();
      fmt.setTrimText(true);
      XMLWriter writer = new XMLWriter(sw, fmt);
      writer.write(DocumentExporter.buildDocument(new ByteArrayInputStream(buf), null,true));
      writer.close();
      return sw.toString();
    }
    catch (Exception e)
    {
      return "";
    }
  }
}
