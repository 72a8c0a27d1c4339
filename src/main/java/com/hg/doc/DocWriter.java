/*
 * Renders a Document2 to PDF with iText and can then sign and encrypt the result. exportDocument
 * draws each page through a PageRenderer at scale 0.75. In print-back mode it also turns the
 * renderer's links, tips and signature boxes into link annotations, named destinations, tooltip
 * images and a "Sign" CSV in the PDF info, and it turns the document's headings into the outline
 * tree. exportSigned runs exportDocument into memory, reads the PDF back and uses the first "Sign"
 * row for a visible signature box. It certifies the PDF with a key cached in static fields and
 * writes it with AES-128 encryption that permits only printing.
 */
package com.hg.doc;

import com.hg.swing.BoundedItem;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.lowagie.text.Annotation;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 文档书写器
 */
public class DocWriter
{
  /**
   * Cached signing key. Any exportSigned call that finds it null loads it together with
   * certificateChain and reuses both afterwards.
   */
  private static volatile PrivateKey signingKey = null;
  private static Certificate[] certificateChain = null;

  /**
   * 写出签名并加密的文档
   * @param doc 文档
   * @param os 输出流
   * @param param 额外参数
   */
  public static void exportSigned(Document2 doc, OutputStream os, Map param)
    throws HgException
  {
    try
    {
      // The PDF is built completely in memory first, because PdfStamper works from a PdfReader
      // over a finished document, including the "Sign" info entry that exportDocument writes.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      exportDocument(doc, out, param);
      PdfReader reader = new PdfReader(new ByteArrayInputStream(out.toByteArray()));
      Map info = null;

      // The keystore path comes from the pdf.cert.keyStore property, resolved by
      // SysMgr.getRealPath. An empty path selects the bundled conf/cert resource instead.
      if (signingKey == null)
      {
        String path = SysMgr.getRealPath(
          SysMgr.getProperty("pdf.cert.keyStore"));
        if (path.length() > 0) // 用户证书
        {
          String pswd = SysMgr.getProperty("pdf.cert.storePass");
          String alias = SysMgr.getProperty("pdf.cert.alise");
          KeyStore ks = KeyStore.getInstance(
            SysMgr.getProperty("pdf.cert.storeType", "JKS"));
          FileInputStream fis = new FileInputStream(path);
          try
          {
            // The finally block closes the file stream even when load fails, for example on a
            // wrong store password.
            ks.load(fis, pswd.toCharArray());
          }
          finally
          {
            fis.close();
          }
          certificateChain = ks.getCertificateChain(alias);
          signingKey = (PrivateKey)ks.getKey(alias, pswd.toCharArray());
        }
        else // 开发者默认证书
        {
          String pswd = "KEYSTORE_PASSWORD";
          String alias = "xdoc";
          KeyStore ks = KeyStore.getInstance("JKS");
          ks.load(Res.getResStream("conf/cert"), pswd.toCharArray());
          certificateChain = ks.getCertificateChain(alias);
          signingKey = (PrivateKey)ks.getKey(alias, pswd.toCharArray());
        }
      }

      // Passing '\0' keeps the reader's PDF version. The signed PDF is written straight to os.
      PdfStamper stp = PdfStamper.createSignature(reader, os, '\0');
      PdfSignatureAppearance sap = stp.getSignatureAppearance();

      // Any failure while parsing or placing the box is swallowed, so the PDF is still signed,
      // only without a visible signature.
      try
      {
        // Sign holds CSV data with the header "name,page,llx,lly,urx,ury". For example, row 1
        // "s1,2,100,72,300,142" puts the visible signature on page 2, from (100,72) to (300,142).
        // The name column and any rows after row 1 are not used.
        String sign = (String)reader.getInfo().get("Sign");
        if (sign != null)
        {
          List rows = StringUtil.parseCsv(sign);
          if (rows.size() > 1)
          {
            List fields = (List)rows.get(1);
            sap.setVisibleSignature(
              new Rectangle(
                NumberUtil.toFloat(fields.get(2)), NumberUtil.toFloat(fields.get(3)),
                NumberUtil.toFloat(fields.get(4)), NumberUtil.toFloat(fields.get(5))),
                NumberUtil.toInt(fields.get(1)),
                null);
            // With Acrobat 6 layers and empty layer 2 and layer 4 texts, the box shows no
            // generated signer text.
            sap.setAcro6Layers(true);
            sap.setLayer2Text("");
            sap.setLayer4Text("");
          }
        }
      }
      catch (Exception e)
      {
      }

      // The PDF is certified with no changes allowed, so any later edit breaks the certification.
      sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
      sap.setCrypto(
        signingKey, certificateChain,
        null, PdfSignatureAppearance.WINCER_SIGNED);
      // The reason is the grant string when it is non-empty, otherwise "XDOC".
      sap.setReason(ConvertOptions.grant.length() > 0 ?
        ConvertOptions.grant : "XDOC");
      sap.setLocation("CN");
      stp.getWriter().setCompressionLevel(5);
      // The user password is null and the owner password is a fresh uniqueId that is not stored,
      // so the PDF opens without a password and allows only printing.
      stp.setEncryption(null, StringUtil.uniqueId().getBytes(),
        PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
      stp.close();
    }
    catch (Exception e)
    {
      throw new HgException(e);
    }
  }

  /**
   * 真正的写文档
   * @param doc 文档
   * @param os 输出流
   * @param param 额外参数
   */
  public static void exportDocument(Document2 doc, OutputStream os, Map param)
    throws HgException
  {
    // The finally block restores this value even on failure. The renderer draws with the 0.75
    // scale set below.
    double docScale = doc.scale;

    try
    {
      doc.scale = 0.75d; // 因为 IText 的单位是 75%
      PageRenderer printer = new PageRenderer(doc);
      doc.renderer = printer;

      PageSetup pageSetup = doc.getPageSetup();
      int pageWidth = pageSetup.getPixelWidth();
      // pageHeight from the page setup flips AWT y-down coordinates into iText's bottom-left
      // origin. On an 842-high page, a box at y=700 with height 70 gets a lower y of
      // 842-700-70=72.
      int pageHeight = pageSetup.getPixelHeight();
      Document pdf = new Document(
        new Rectangle(0, 0, pageWidth, pageHeight), 0, 0 , 0 ,0);

      PdfWriter writer = PdfWriter.getInstance(pdf, os);
      // pdf.close() then leaves os open for the caller.
      writer.setCloseStream(false);
      pdf.addAuthor(doc.getInfo().getAuthor());
      pdf.addSubject(doc.getInfo().getDescription());
      pdf.addTitle(doc.getInfo().getTitle());
      pdf.addCreator("XDOC 11.3.5");
      // These entries go into the info dictionary. exportSigned later reads the "Sign" entry added
      // the same way.
      pdf.addHeader("ID", StringUtil.uniqueId());
      pdf.addHeader("Server", MapUtil.getStringOrEmpty(param, "__server"));
      pdf.addHeader("Client", MapUtil.getStringOrEmpty(param, "__client"));
      pdf.addHeader("DateTime",
        DateUtil.format2(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
      pdf.addHeader("Grant", ConvertOptions.grant);

      if (BuildInfo.includeSource(param, true))
      {
        // When included, the document's source XML is stored in the keywords field.
        pdf.addKeywords(AttributeUtil.toXml(doc));
      }

      pdf.open();
      PdfContentByte cb = writer.getDirectContent();

      byte[] blankPng = null;
      List signs = new ArrayList();
      // With no pages, the else branch still emits one blank page of setup size.
      if (doc.pageCount > 0)
      {
        AwtFontMapper mapper = new AwtFontMapper(doc);
        boolean printMode = doc.isPrintBack();

        for (int i = 0; i < doc.pageCount; i++)
        {
          Dimension pageSize = printer.getPageDimension(i);
          // Each page takes its own size from the renderer before newPage, so the pages may differ
          // in size.
          pdf.setPageSize(new Rectangle(0, 0, pageSize.width, pageSize.height));
          pdf.newPage();
          Graphics2D g2 = cb.createGraphics(
            pageSize.width, pageSize.height, mapper);
          ImageUtil.applyRenderingHints(g2);

          // Only print-back mode draws the full content and adds interactive items. Otherwise only
          // embedded cells are painted.
          if (printMode)
          {
            printer.print(g2, null, i);
            // Tips whose bounds equal a link's bounds are dropped, so such an area carries only
            // the link.
            removeDuplicateBounds(printer);

            for (int j = 0; j < printer.links.size(); j++)
            {
              BoundedItem bi = (BoundedItem)printer.links.get(j);
              java.awt.Rectangle r = bi.shape.getBounds();

              // A named target is anchored by an invisible 1x1 image chunk at the box's lower-left
              // corner that carries the local destination.
              if (bi.value.startsWith("@:")) // 命名目标
              {
                // The PNG bytes are built lazily, once per export, and shared by the targets and
                // the tips.
                if (blankPng == null)
                {
                  blankPng = blankPngBytes();
                }
                Image img = Image.getInstance(blankPng);
                Chunk c = new Chunk(img, r.x, pageHeight - r.y - r.height);
                c.setLocalDestination(bi.value.substring("@:".length()));
                pdf.add(c);
              }
              else
              {
                PdfAction action;
                // "#sec1" jumps to the destination "sec1", which an "@:sec1" item creates.
                if (bi.value.startsWith("#")) // 文档内跳转
                {
                  action = PdfAction.gotoLocalPage(bi.value.substring(1), false);
                }
                else if (bi.value.indexOf('\n') > 0) // 只取首行
                {
                  bi.value = bi.value.split("\n")[0];
                  action = new PdfAction(bi.value, false); // 外部 URL 跳转
                }
                else
                {
                  action = new PdfAction(bi.value, false); // 外部 URL 跳转
                }
                // The annotation spans the box in PDF coordinates: the lower-left is (x, H-y-h)
                // and the upper-right is (x+w, H-y).
                PdfAnnotation link = new PdfAnnotation(writer, r.x,
                  pageHeight - r.y - r.height, r.x + r.width, pageHeight - r.y,
                  action);
                writer.addAnnotation(link);
              }
            }

            for (int j = 0; j < printer.tips.size(); j++)
            {
              BoundedItem bi = (BoundedItem)printer.tips.get(j);
              java.awt.Rectangle r = bi.shape.getBounds();
              if (blankPng == null)
              {
                blankPng = blankPngBytes();
              }

              // The matrix stretches the 1x1 image over the tip box. Its annotation carries the
              // encoded text with a "Tip:" prefix.
              Image img = Image.getInstance(blankPng);
              img.setAnnotation(new Annotation(0f, 0f, r.width, r.height,
                "Tip:" + StringUtil.encode(bi.value)));
              cb.addImage(img, r.width, 0f, 0f, r.height,
                r.x, pageHeight - r.y - r.height);
            }

            for (int j = 0; j < printer.signatures.size(); j++)
            {
              BoundedItem bi = (BoundedItem)printer.signatures.get(j);
              java.awt.Rectangle r = bi.shape.getBounds();
              // The width and height slots of this Rectangle hold urx and ury. For
              // r=(100,700,200,70) on an 842-high page, it stores (100,72,300,142). The page index
              // i is 0-based.
              signs.add(new BoundedItem(bi.value,
                new java.awt.Rectangle(
                  r.x, pageHeight - r.y - r.height, r.x + r.width,
                  pageHeight - r.y), i));
            }
          }
          else
          {
            paintEmbeddedObjects(printer, pageHeight, g2, i);
          }
          g2.dispose();
        }
      }
      else
      {
        pdf.newPage();
        cb.createGraphicsShapes(pageWidth, pageHeight).dispose();
      }

      if (signs.size() > 0)
      {
        StringBuffer sb = new StringBuffer(
          "name,page,llx,lly,urx,ury");
        for (int i = 0; i < signs.size(); i++)
        {
          BoundedItem bi = (BoundedItem)signs.get(i);
          sb.append("\n");
          sb.append(StringUtil.quoteCsv(bi.value));
          // Pages are written 1-based, matching the page argument that exportSigned passes on.
          sb.append(",").append(bi.page + 1);
          java.awt.Rectangle r = bi.shape.getBounds();
          sb.append(",").append(r.x);
          sb.append(",").append(r.y);
          sb.append(",").append(r.width);
          sb.append(",").append(r.height);
        }
        pdf.addHeader("Sign", sb.toString());
      }

      if (doc.headings.size() > 0)
      {
        // The heading tree is mirrored under the root outline.
        addOutlines(cb.getRootOutline(), doc.headings, writer, pageHeight);
      }

      pdf.close();
    }
    catch (Exception e)
    {
      throw new HgException(e);
    }
    finally
    {
      // The caller's scale is restored on both success and failure.
      doc.scale = docScale;
    }
  }

  /**
   * For each link, removes every tip whose bounds are exactly the link's bounds.
   */
  private static void removeDuplicateBounds(PageRenderer printer)
  {
    for (int j = 0; j < printer.links.size(); j++)
    {
      BoundedItem fromBi = (BoundedItem)printer.links.get(j);

      for (int i = 0; i < printer.tips.size(); i++)
      {
        BoundedItem toBi = (BoundedItem)printer.tips.get(i);
        java.awt.Rectangle r1 = fromBi.shape.getBounds();
        java.awt.Rectangle r2 = toBi.shape.getBounds();
        if (r1.equals(r2)) // 位置相同
        {
          printer.tips.remove(i);
          // The index steps back after a removal, because the following tip has shifted into slot
          // i.
          i--;
        }
      }
    }
  }

  private static byte[] blankPngBytes()
    throws IOException
  {
    // A new TYPE_INT_ARGB image starts fully transparent, so the PNG draws nothing visible.
    BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    ByteArrayOutputStream blankOS = new ByteArrayOutputStream();
    ImageIO.write(img, "png", blankOS);
    return blankOS.toByteArray();
  }

  /**
   * Builds outline entries depth-first, with children attached under their parent's entry.
   */
  private static void addOutlines(PdfOutline parent, ArrayList nodes,
    PdfWriter writer, int pageHeight)
  {
    for (int i = 0; i < nodes.size(); i++)
    {
      OutlineNode2 node = (OutlineNode2)nodes.get(i);
      // The page index is turned 1-based, and top is flipped with the page-setup height. An XYZ
      // zoom of 0 keeps the viewer's current zoom.
      PdfOutline outline = new PdfOutline(parent,
        PdfAction.gotoLocalPage(node.pageIndex + 1,
          new PdfDestination(PdfDestination.XYZ,
            node.left, pageHeight - node.top, 0), writer),
        node.getTitle());

      if (node.children != null)
      {
        addOutlines(outline, node.children, writer, pageHeight);
      }
    }
  }

  /**
   * The page is printed to a 1x1 scratch image only to fill printer.widgets. Each embed whose
   * parent resolves to a Cell2 is then laid out and painted at its bounds, scaled by 0.75; the
   * others are skipped.
   */
  private static void paintEmbeddedObjects(PageRenderer printer, int pageHeight,
    Graphics2D g2, int page)
    throws Exception
  {
    BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    // 先在临时画布上打印本页
    Graphics2D scratch = (Graphics2D)img.getGraphics();
    printer.print(scratch, null, page);
    scratch.dispose();
    for (int i = 0, n = printer.widgets.size(); i < n; i++)
    {
      ColumnTable ct = (ColumnTable)printer.widgets.get(i);
      java.awt.Rectangle r = ct.shape.getBounds();
      if (ct.parent != null)
      {
        // The widget's parent is resolved to a document element. A null result or a non-Cell2
        // element is skipped.
        Element3 elt = InputElement.toElement(printer.doc, ct.parent, true);
        if (elt != null && elt instanceof Cell2)
        {
          // create(x,y,w,h) moves the origin to the widget's corner and clips to its box, so the
          // cell paints in its own coordinates.
          Graphics2D g22 = (Graphics2D)g2.create(r.x, r.y, r.width, r.height);
          g22.scale(0.75d, 0.75d);
          ((Cell2)elt).layout();
          ((Cell2)elt).paint(g22);
          g22.dispose();
        }
      }
    }
  }
}
