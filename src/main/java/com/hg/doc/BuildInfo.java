package com.hg.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import com.hg.util.FileHandle;
import com.hg.util.MapUtil;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;

/**
 * Settings of this build and the document helpers the designer shares: the formats it reads and
 * the document extensions it stores, reading xdoc text, parsing elements from XML or JSON,
 * error documents and the text styling of embedded documents.
 */
public class BuildInfo {
	/** the server connection of the designer, set by DocClient */
	public static RemoteClient client;
	/** the document server used when the setting doc.server is empty */
	public static String defaultServer = SysMgr.getProperty("doc.defaultServer", "http://localhost:8080/");
	/** the keywords written into exported Word documents */
	public static String keywords = "XDOC";
	/** whether JSON is written indented */
	public static boolean prettyPrint = false;
	/** appended to the creator name of exported files */
	public static final String CREATOR_SUFFIX = "";

	private static final String[] FORMATS = {"xdoc", "jdoc", "jpd", "zip", "epub", "doc", "docx", "rtf", "xls",
			"csv", "txt", "ppt", "pdf", "svg", "html", "htm", "md"};
	private static final String[] EXTENSIONS = {"xdoc", "jdoc", "jpd"};
	private static final int[] HEADING_SIZES = {XFont.defaultFontSize, 26, 22, 18, 16, 15, 14};

	private static boolean saas;

	public static void setSaas(boolean b) {
		saas = b;
	}

	/**
	 * Keys are requested by mail only from the hosted service.
	 */
	public static boolean canRegister() {
		return saas;
	}

	/**
	 * The formats documents can be read from.
	 */
	public static String[] getFormats() {
		return FORMATS;
	}

	/**
	 * The extensions of the files that hold documents of this program.
	 */
	public static String[] getFileExtensions() {
		return EXTENSIONS;
	}

	public static boolean isAllowedExtension(String ext) {
		return indexOf(EXTENSIONS, ext) >= 0;
	}

	public static boolean isDocumentType(String ext) {
		return indexOf(FORMATS, ext) >= 0;
	}

	private static int indexOf(String[] list, String s) {
		for (int i = 0; i < list.length; i++)
			if (list[i].equalsIgnoreCase(s))
				return i;
		return -1;
	}

	/**
	 * Whether path is a readable file holding xdoc text (XML or JSON).
	 */
	public static boolean isReadable(String path) {
		String f = ZipPageWriter.detectFormat(path);
		return new File(path).canRead() && (f.equals("xdoc") || f.equals("xml") || f.equals("jdoc") || f.equals("json"));
	}

	public static String readPath(String path) throws Exception {
		return new String(new FileHandle(path).getContent(), "UTF-8");
	}

	/**
	 * A document from xdoc text: XML when it starts with "<", else JSON.
	 */
	public static Document2 parseXdoc(String text) throws Exception {
		String s = text.trim();
		if (s.startsWith("<"))
			return AttributeUtil.parseDocument(s);
		return XdocCodec.parseXdoc(s);
	}

	/**
	 * An element of doc from XML or JSON text; a text holding several items or flowing content
	 * gives a cell around them. Null when the text cannot be read.
	 */
	public static Cell2 parseElement(Document2 doc, String text) {
		try {
			String s = text.trim();
			if (s.startsWith("<") && !s.startsWith("<xdoc") && !s.startsWith("<?")) {
				Element3 e = AttributeUtil.fromXml(doc, XmlUtil.parseText(s).getRootElement());
				if (e == null || e instanceof Cell2)
					return (Cell2) e;
				Cell2 cell = new Cell2(doc);
				cell.children.add(e);
				Cell2.finish(cell);
				return cell;
			}
			Document2 d = parseXdoc(s);
			if (d.paragraphs.size() == 0 && d.elements.size() == 1 && d.elements.get(0) instanceof Cell2)
				return (Cell2) ConvertOptions.convert(doc, (Element3) d.elements.get(0));
			Cell2 cell = new Cell2(d);
			cell.children.addAll(d.paragraphs);
			cell.children.addAll(d.elements);
			return (Cell2) ConvertOptions.convert(doc, cell);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * A document that shows the message of ex in red.
	 */
	public static Document2 errorDocument(Throwable ex) {
		Document2 doc = new Document2();
		Paragraph2 p = new Paragraph2(doc);
		TextRun2 run = new TextRun2(doc);
		run.text = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		run.color = Color.red;
		p.children.add(run);
		doc.paragraphs.add(p);
		return doc;
	}

	/**
	 * Sets the font of every run in the cell (when fontName is not empty), changes the sizes by
	 * sizeDiff, and sets the line spacing (when not 0) and adds the indents of its paragraphs.
	 */
	public static void applyTextStyle(Element3 e, String fontName, int sizeDiff, int lineSpacing, int indentLeft,
			int indentRight) {
		if (e instanceof TextRun2) {
			TextRun2 run = (TextRun2) e;
			if (fontName != null && fontName.length() > 0)
				run.fontName = fontName;
			run.fontSize = Math.max(1, run.fontSize + sizeDiff);
		} else if (e instanceof Paragraph2) {
			Paragraph2 p = (Paragraph2) e;
			if (lineSpacing != 0)
				p.lineSpacing = lineSpacing;
			p.indent += indentLeft;
			p.rightIndent += indentRight;
		}
		for (int i = 0; i < e.children.size(); i++)
			applyTextStyle((Element3) e.children.get(i), fontName, sizeDiff, lineSpacing, indentLeft, indentRight);
	}

	/**
	 * Whether the item stands for an empty place ("__blank" or "__blank:label").
	 */
	public static boolean isBlank(Cell2 cell) {
		return cell != null && cell.name != null && cell.name.startsWith("__blank");
	}

	/**
	 * Whether the item is shown by its name rather than by its text.
	 */
	public static boolean isNamedCell(Cell2 cell) {
		return cell.name != null && cell.name.length() > 0;
	}

	/**
	 * Whether a library path is the "..." place of a library not yet chosen.
	 */
	public static boolean isPlaceholder(String path) {
		return path == null || path.length() == 0 || path.equals("...");
	}

	/**
	 * Whether the cell is a plain box around its content.
	 */
	public static boolean isWrapper(Cell2 cell) {
		return cell.getClass() == Cell2.class && !Cell2.isBoxed(cell);
	}

	/**
	 * Whether the cell groups other cells.
	 */
	public static boolean isGroup(Cell2 cell) {
		return cell.getClass() == Cell2.class && cell.getChildCells().size() > 0;
	}

	public static int headingFontSize(int level) {
		return HEADING_SIZES[Math.max(0, Math.min(level, HEADING_SIZES.length - 1))];
	}

	public static int headingLineSpacing(int level) {
		return level == 0 ? 0 : headingFontSize(level) / 2;
	}

	/**
	 * The image shown for an embedded document that is not loaded: a gray page.
	 */
	public static BufferedImage placeholderImage() {
		BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 60, 80);
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, 59, 79);
		for (int y = 12; y < 70; y += 8)
			g.drawLine(8, y, 52, y);
		g.dispose();
		return img;
	}

	/**
	 * A folder or file name with the characters file systems refuse replaced by "_".
	 */
	public static String sanitizeName(String name) {
		return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/**
	 * Whether an export embeds the document's own xdoc source (option "_source").
	 */
	public static boolean includeSource(Map options, boolean defaultValue) {
		return options == null ? defaultValue : MapUtil.getBoolean(options, "_source", defaultValue);
	}
}
