package com.hg.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.hg.swing.BoundedItem;
import com.hg.util.FileHandle;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;

/**
 * Reads and writes documents by format: the format is a file extension ("xdoc", "jdoc", "jpd",
 * "pdf", ...) or a name or URL ending in one. The XML (.xdoc) and its JSON twin (.jdoc) are the
 * native formats; .jpd and .zip archives keep the XML at the entry com/hg/jpd/0/src; the other
 * formats go to the importers and exporters. Page bundles (swf, emf) are zips of 1.swf,
 * 2.swf, ... plus back.swf and the link list written by writePages.
 */
public class ZipPageWriter {

	/**
	 * The format of a file name or URL: its extension in lower case, "" when it has none.
	 */
	public static String detectFormat(String url) {
		String name = url;
		int q = name.indexOf('?');
		if (q >= 0)
			name = name.substring(0, q);
		String lower = name.toLowerCase();
		if (lower.endsWith(".png.zip"))
			return "png.zip";
		return FileUtil.getFileExtension(lower).toLowerCase();
	}

	/**
	 * The file name a document at url is stored under; write takes its format from it.
	 */
	public static String entryName(String url) {
		return new FileHandle(url).getFileName();
	}

	/**
	 * Loads the document at a path or URL; an empty format is taken from the name.
	 */
	public static Document2 loadDocument(String name, String format) throws Exception {
		if (format == null || format.length() == 0)
			format = detectFormat(name);
		if (format.equalsIgnoreCase("html") || format.equalsIgnoreCase("htm"))
			return DocLoader.loadPage(name);
		InputStream in = new FileHandle(name).openStream();
		try {
			Document2 doc = loadDocument(in, format);
			if (doc.path == null || doc.path.length() == 0)
				doc.path = name;
			return doc;
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a document of the given format; with no known format the content decides between
	 * XML, JSON and a zip archive.
	 */
	public static Document2 loadDocument(InputStream in, String format) throws Exception {
		String f = format == null ? "" : detectFormat("." + format);
		if (f.equals("xdoc") || f.equals("xml"))
			return AttributeUtil.readDocument(in);
		if (f.equals("jdoc") || f.equals("json"))
			return XdocCodec.readXdoc(in);
		if (f.equals("jpd") || f.equals("zip"))
			return ZipDocumentReader.readDocument(in);
		if (f.equals("epub"))
			return new EpubReader().readEpub(in);
		if (f.equals("doc"))
			return new WordImporter().parse(in, new HashMap());
		if (f.equals("docx"))
			return new DocxConverter().readDocument(in);
		if (f.equals("rtf"))
			return RtfReader.fromStream(in);
		if (f.equals("xls"))
			return new ExcelImporter().readWorkbook(in);
		if (f.equals("csv") || f.equals("txt"))
			return new CsvReader().parse(new InputStreamReader(in, "UTF-8"));
		if (f.equals("ppt"))
			return new SlideShowImporter().importSlides(in, new HashMap());
		if (f.equals("pdf"))
			return new PdfToSvgConverter().convert(in, new HashMap());
		if (f.equals("svg"))
			return new SvgDocumentImporter().importSvg(in);
		if (f.equals("html") || f.equals("htm"))
			return DocLoader.readHtml(new InputStreamReader(in, "UTF-8"));
		if (f.equals("md"))
			return DocLoader.readHtml(new StringReader(Markdown.toHtml(StreamUtils.readAll(new InputStreamReader(in, "UTF-8")))));
		// unknown: look at the first bytes
		BufferedInputStream bin = new BufferedInputStream(in);
		bin.mark(2);
		int c = bin.read();
		int c2 = bin.read();
		bin.reset();
		if (c == 'P' && c2 == 'K')
			return ZipDocumentReader.readDocument(bin);
		return BuildInfo.parseXdoc(StreamUtils.readAll(new InputStreamReader(bin, "UTF-8")));
	}

	/**
	 * Saves the document to a file in the format its name gives.
	 */
	public static void saveDocument(Document2 doc, String path) throws HgException {
		try {
			OutputStream out = new FileHandle(path).openOutputStream();
			try {
				write(doc, out, detectFormat(path));
			} finally {
				out.close();
			}
		} catch (HgException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * Writes the document in a format, or in the format of a file name; the stream is left open
	 * except where the writer closes it (ps, svg, txt, page bundles).
	 */
	public static void write(Document2 doc, OutputStream out, String format) throws Exception {
		String f = detectFormat("." + format);
		if (f.equals("xdoc") || f.equals("xml") || f.length() == 0) {
			AttributeUtil.saveDocument(doc, out);
		} else if (f.equals("jdoc") || f.equals("json")) {
			XdocCodec.writeXdoc(doc, out);
		} else if (f.equals("jpd")) {
			DocumentWriter.writeDocument(doc, out, new HashMap());
		} else if (f.equals("zip")) {
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("com/hg/jpd/0/src"));
			AttributeUtil.saveDocument(doc, zip);
			zip.closeEntry();
			zip.finish();
		} else if (f.equals("pdf")) {
			DocWriter.exportDocument(doc, out, new HashMap());
		} else if (f.equals("docx")) {
			new DocxConverter().writeDocument(doc, out, new HashMap());
		} else if (f.equals("html") || f.equals("htm")) {
			DocumentExporter.writeHtmlDocument(doc, out, "");
		} else if (f.equals("png") || f.equals("jpg") || f.equals("gif")) {
			ImageIO.write(renderPage(doc, 0, !f.equals("png")), f, out);
		} else if (f.equals("png.zip")) {
			ZipOutputStream zip = new ZipOutputStream(out);
			PageRenderer renderer = new PageRenderer(doc);
			for (int i = 0; i < renderer.getPageCount(); i++) {
				zip.putNextEntry(new ZipEntry((i + 1) + ".png"));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ImageIO.write(renderPage(renderer, i, false), "png", bytes);
				zip.write(bytes.toByteArray());
				zip.closeEntry();
			}
			zip.finish();
		} else if (f.equals("csv")) {
			CsvTableWriter csv = new CsvTableWriter(doc, new PrintWriter(new OutputStreamWriter(out, "UTF-8")));
			csv.layout();
			csv.runLayout();
		} else if (f.equals("xls")) {
			SheetWriter.writeWorkbook(doc, out);
		} else if (f.equals("ppt")) {
			new SlideExporter(doc).exportTo(out);
		} else if (f.equals("epub")) {
			// as EpubReader reads it: the stored mimetype first, the package, the document whole as
			// OPS/xdoc.xml, and its pages as one XHTML page from the HTML export for a reader to show
			ZipOutputStream zip = new ZipOutputStream(out);
			String title = StringUtil.escapeHtml(doc.getAttribute("title", "XDOC"));
			byte[] mime = "application/epub+zip".getBytes("US-ASCII");
			CRC32 crc = new CRC32();
			crc.update(mime);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mime.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mime);
			zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("OPS/content.opf"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">urn:uuid:" + UUID.randomUUID() + "</dc:identifier>"
					+ "<dc:title>" + title + "</dc:title><dc:language>" + Locale.getDefault().getLanguage() + "</dc:language>"
					+ "<meta property=\"dcterms:modified\">" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</meta></metadata>"
					+ "<manifest><item id=\"pages\" href=\"pages.xhtml\" media-type=\"application/xhtml+xml\" properties=\"svg\"/>"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ "<item id=\"xdoc\" href=\"xdoc.xml\" media-type=\"application/xml\"/></manifest><spine><itemref idref=\"pages\"/></spine></package>").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("OPS/nav.xhtml"));
			zip.write(("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>" + title + "</title></head>"
					+ "<body><nav epub:type=\"toc\"><ol><li><a href=\"pages.xhtml\">" + title + "</a></li></ol></nav></body></html>").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("OPS/xdoc.xml"));
			AttributeUtil.saveDocument(doc, zip);
			// the HTML export closes its stream
			ByteArrayOutputStream html = new ByteArrayOutputStream();
			DocumentExporter.writeHtmlDocument(doc, html, null);
			zip.putNextEntry(new ZipEntry("OPS/pages.xhtml"));
			zip.write(html.toByteArray());
			zip.finish();
		} else if (f.equals("ps") || f.equals("svg")) {
			// out is no zip: the exporter writes the first page (ps: all pages) and closes out
			DocumentExporter.exportDocument(doc, f, out);
		} else if (f.equals("rtf")) {
			RtfExporter.exportRtf(doc, out);
		} else if (f.equals("txt")) {
			new DocTextWriter().writeDocument(doc, new PrintWriter(new OutputStreamWriter(out, "UTF-8")));
		} else {
			// page bundle: the exporter writes page 1 into the entry opened here and adds the rest
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("1." + f));
			DocumentExporter.exportDocument(doc, f, zip);
		}
		out.flush();
	}

	private static BufferedImage renderPage(Document2 doc, int i, boolean opaque) {
		return renderPage(new PageRenderer(doc), i, opaque);
	}

	private static BufferedImage renderPage(PageRenderer renderer, int i, boolean opaque) {
		Dimension d = renderer.getPageDimension(i);
		BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height),
				opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		if (opaque) {
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
		}
		renderer.renderPage(g, i);
		g.dispose();
		return img;
	}

	/**
	 * Adds the entry "pages.xml" to a page bundle: the page count and size, and the page, image
	 * and shape links with the page each is on and its bounds.
	 */
	public static void writePages(ZipOutputStream zip, Document2 doc, int width, int height, List pageLinks,
			List imageLinks, List shapeLinks) throws Exception {
		Element root = DocumentHelper.createElement("pages");
		root.addAttribute("count", String.valueOf(doc.pageCount));
		root.addAttribute("width", String.valueOf(width));
		root.addAttribute("height", String.valueOf(height));
		addLinks(root, "link", pageLinks);
		addLinks(root, "image", imageLinks);
		addLinks(root, "shape", shapeLinks);
		zip.putNextEntry(new ZipEntry("pages.xml"));
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		XMLWriter w = new XMLWriter(zip, format);
		w.write(DocumentHelper.createDocument(root));
		w.flush();
		zip.closeEntry();
	}

	private static void addLinks(Element root, String tag, List links) {
		for (int i = 0; i < links.size(); i++) {
			BoundedItem item = (BoundedItem) links.get(i);
			Rectangle r = item.shape.getBounds();
			root.addElement(tag).addAttribute("page", String.valueOf(item.page + 1))
					.addAttribute("x", String.valueOf(r.x)).addAttribute("y", String.valueOf(r.y))
					.addAttribute("width", String.valueOf(r.width)).addAttribute("height", String.valueOf(r.height))
					.addAttribute("href", item.value);
		}
	}
}
