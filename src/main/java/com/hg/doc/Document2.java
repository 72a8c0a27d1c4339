package com.hg.doc;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Node;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.ConnectionFactory;
import com.hg.util.ConnectionInfo;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetUtil;
import com.hg.util.XmlUtil;

/**
 * A document: its properties, page setup and content. The content is the flowing paragraphs, the
 * cells placed freely on the page, and the body, back and front cells drawn on every page.
 */
public class Document2 {
	// the root attributes: view (text, page, table, slide), title, author, org, desc, id, thumb,
	// printBack, ...
	public HashMap properties = new HashMap();
	// the box of the text area (size mode, fill, margins); its children appear on every page
	public Cell2 body;
	// the flowing content, Paragraph2 items
	public ArrayList paragraphs = new ArrayList();
	// the cells placed freely on the page
	public ArrayList elements = new ArrayList();
	// cells as large as the page, drawn behind and in front of each page
	public Cell2 backElement;
	public Cell2 frontElement;
	// OutlineNode2 tree of the headings, filled by layout
	public ArrayList headings = new ArrayList();

	// parameters (ExtAttribute) and their current values
	public ArrayList params = new ArrayList();
	public HashMap paramMap = new HashMap();
	// row-set definitions and database connections, by name
	public HashMap rowSets = new HashMap();
	public HashMap connections = new HashMap();
	// named items (NamedItem) dragged from the field tree, by name
	public HashMap namedItems = new HashMap();
	// the free XML data island and the file or URL it is read from
	public Document xdata;
	public String xdataFile = "";
	// the document holding the data the designer shows for this one
	public Document2 dataSource;
	// state while rendering with data: the current row, the loops being expanded
	public Row currentRow;
	public ArrayList loopStack = new ArrayList();
	// the nodes the enclosing data loops stand on
	public ArrayList pathNodes = new ArrayList();
	// set by a table of contents, which then renders after the rest of the report
	public boolean tocRequested;
	// when set, rendering replaces input fields by the elements they show
	public boolean expandInputs;
	// set while the designer lays out and draws its text: $[...] templates show as typed, as the caret counts them
	public boolean asTyped;

	// units to pixels
	public double scale = 1;
	public int pageCount;
	// the page being laid out or painted, from 1
	public int currentPage;
	// set only while the document is exported
	public PageRenderer renderer;
	// where the document was read from or is saved to
	public String path = "";
	public String name = "";
	// the title of the window editing the document
	public String title = "";
	// the render state a group template shares with the document it is drawn in
	public Object state;
	// the editor watching the document, let go when its window closes
	public Object listener;
	// the last paragraph with gaps that was drawn: its font, page, place and text
	public Font font;
	public int fontPage, fontX, fontY;
	// the fonts embedded in the document (FontResource)
	public ArrayList fontResources = new ArrayList();
	public String text;
	// the text columns of the pages
	public Layout layout = new Layout();

	public static class Layout {
		public int columnCount = 1;
		// the space between two columns, in pixels
		public int columnSpacing;
	}

	// the rows of the named row sets already read
	private HashMap rowSetCache = new HashMap();
	// the designer's open connections by name (getRunner), closed by reset
	private HashMap runners = new HashMap();

	private final PageSetup pageSetup = new PageSetup(this);

	public Document2() {
		body = new Cell2(this);
		body.name = "body";
		backElement = new Cell2(this);
		backElement.name = "back";
		frontElement = new Cell2(this);
		frontElement.name = "front";
	}

	public void setFont(Font font, int page, int x, int y) {
		this.font = font;
		fontPage = page;
		fontX = x;
		fontY = y;
	}

	public PageSetup getPageSetup() {
		return pageSetup;
	}

	/**
	 * Copies the values of setup; the document keeps its own PageSetup.
	 */
	public void setPageSetup(PageSetup setup) {
		if (setup != pageSetup)
			pageSetup.setTo(setup);
	}

	/**
	 * The property value, or "" when it is not set.
	 */
	public String getAttribute(String name) {
		return getAttribute(name, "");
	}

	public String getAttribute(String name, String defaultValue) {
		return MapUtil.getString(properties, name, defaultValue);
	}

	public String getTitle() {
		return getAttribute("title");
	}

	public DocumentInfo getInfo() {
		return new DocumentInfo(this);
	}

	/**
	 * The encoded thumbnail image, "" when there is none.
	 */
	public String getThumb() {
		return getAttribute("thumb");
	}

	/**
	 * Whether the back cell is printed; on unless the property says otherwise.
	 */
	public boolean isPrintBack() {
		return NumberUtil.toBoolean(properties.get("printBack"), true);
	}

	public String getViewType() {
		return getAttribute("view", "text");
	}

	public void setType(String view) {
		properties.put("view", view);
	}

	public boolean hasBackground() {
		return backElement.children.size() > 0 || backElement.fillColor != null;
	}

	public int toPixels(int units) {
		return (int) Math.round(units * scale);
	}

	public int toUnits(int pixels) {
		return (int) Math.round(pixels / scale);
	}

	public void setParam(String name, String value) {
		paramMap.put(name, value);
	}

	/**
	 * Takes the values of the parameters into paramMap; called after params changed.
	 */
	public void updateParams() {
		for (int i = 0; i < params.size(); i++) {
			ExtAttribute a = (ExtAttribute) params.get(i);
			paramMap.put(a.name, a.value);
		}
	}

	/**
	 * The text of the first node at xpath in the XML data, or defaultValue when there is no data,
	 * no such node or the path is not valid.
	 */
	public String lookup(String xpath, String defaultValue) {
		if (xdata == null)
			return defaultValue;
		try {
			Node node = xdata.selectSingleNode(xpath);
			return node == null ? defaultValue : node.getText();
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	/**
	 * The text at the relative path name below the node at xpath, or null when either is missing.
	 */
	public String evaluateXPath(String xpath, String name) {
		String value = null;
		if (xdata != null) {
			try {
				Node node = xdata.selectSingleNode(xpath);
				Node item = node == null ? null : node.selectSingleNode(name);
				if (item != null)
					value = item.getText();
			} catch (RuntimeException ex) {
			}
		}
		return value;
	}

	/**
	 * Case-insensitive search of the content, the free cells and the body, back and front cells.
	 */
	public Element3 findByName(String name) {
		Element3 found = findIn(paragraphs, name);
		if (found == null)
			found = findIn(elements, name);
		if (found == null)
			found = body.findByName(name);
		if (found == null)
			found = backElement.findByName(name);
		if (found == null)
			found = frontElement.findByName(name);
		return found;
	}

	private static Element3 findIn(ArrayList list, String name) {
		for (int i = 0; i < list.size(); i++) {
			Element3 found = ((Element3) list.get(i)).findByName(name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The heading whose paragraph has the given name (ignoring case), or null.
	 */
	public OutlineNode2 findHeading(String name) {
		return findHeading(headings, name);
	}

	private static OutlineNode2 findHeading(ArrayList nodes, String name) {
		for (int i = 0; i < nodes.size(); i++) {
			OutlineNode2 node = (OutlineNode2) nodes.get(i);
			if (node.element.name.equalsIgnoreCase(name))
				return node;
			OutlineNode2 found = findHeading(node.children, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Whether the document is filled with data: it has parameters, row sets, connections or XML
	 * data.
	 */
	public boolean isTemplate() {
		return params.size() > 0 || rowSets.size() > 0 || connections.size() > 0 || xdata != null
				|| xdataFile.length() > 0;
	}

	/**
	 * The first page drawn into an image at the document's scale, the back cell only with
	 * drawBack; null when the document has no page.
	 */
	public BufferedImage toImage(boolean drawBack) {
		PageRenderer r = new PageRenderer(this, drawBack);
		if (r.getPageCount() == 0)
			return null;
		java.awt.Dimension d = r.getPageDimension(0);
		BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			ImageUtil.applyRenderingHints(g);
			r.renderPage(g, 0);
		} finally {
			g.dispose();
		}
		return img;
	}

	/**
	 * The rows of the row set rowsetName, read once unless reload; without a name the rows of sql
	 * on the connection connName, or on the XML data (sql is then an XPath) when connName is "",
	 * else the rows written in data (CSV, XML or JSON).
	 */
	public RowSet queryRowSet(DbConnection cn, String rowsetName, String connName, String sql, String data,
			boolean reload) throws HgException {
		if (rowsetName.length() > 0) {
			RowSet rs = (RowSet) rowSetCache.get(rowsetName);
			if (rs == null || reload) {
				RowSetDef def = (RowSetDef) rowSets.get(rowsetName);
				if (def == null)
					throw new HgException("No row set " + rowsetName);
				rs = queryRowSet(cn, "", def.conn, def.sql, "", true);
				rowSetCache.put(rowsetName, rs);
			}
			return rs;
		}
		if (sql.trim().length() == 0)
			return data.trim().length() == 0 ? new RowSet() : RowSetUtil.parse(data);
		String query = ListTextLookup.resolveQuery(cn, sql);
		if (connName.length() == 0) {
			// a query over rows the document gives, such as "from s('orders')"
			RowSet rows = com.hg.sql.SqlQuery.query(cn, new QueryContext(null, this), query);
			if (rows != null)
				return rows;
			if (xdata == null)
				return new RowSet();
			return RowSetUtil.toRowSet(xdata.selectNodes(query));
		}
		QueryRunner runner = openConnection(cn, connName);
		try {
			return runner.executeQuery(query);
		} finally {
			runner.close();
		}
	}

	/**
	 * A runner on a new JDBC connection to the document's connection connName; closing the runner
	 * closes the connection.
	 */
	public QueryRunner openConnection(DbConnection cn, String connName) throws HgException {
		ConnectionInfo info = (ConnectionInfo) connections.get(connName);
		if (info == null)
			throw new HgException("No connection " + connName);
		try {
			return new QueryRunner(ConnectionFactory.connect(info.driver, info.url, info.user, info.password));
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/** The open runner on the connection connName, kept for reuse until reset. */
	public QueryRunner getRunner(String connName) throws HgException {
		QueryRunner runner = (QueryRunner) runners.get(connName);
		if (runner == null || runner.isClosed())
			runners.put(connName, runner = openConnection(null, connName));
		return runner;
	}

	/**
	 * Reads the data of xdataFile, a file or URL whose ${...} parts are resolved on cn, into xdata;
	 * without a file there is no data. xdataFile, or the file, holds XML, a JSON object, or rows (a
	 * JSON array or CSV lines), as the data dialog gives it; its xdoc:<format>,<path> is that
	 * document as XML, and a .xls file its first sheet's rows.
	 */
	public void load(DbConnection cn) throws Exception {
		String src = xdataFile.length() == 0 ? "" : ListTextLookup.resolveQuery(cn, xdataFile).trim();
		String ext = FileUtil.getFileExtension(src).toLowerCase();
		if (src.startsWith("xdoc:")) {
			// the data dialog's XDOC tab: xdoc:<format>,<path>, the document read as its XML
			String[] part = src.substring(5).split(",", 2);
			src = AttributeUtil.toXml(ZipPageWriter.loadDocument(part.length > 1 ? part[1] : "", part[0]));
		} else if ((ext.equals("xls") || ext.equals("xlsx")) && src.indexOf('\n') < 0)
			src = sheetText(ExcelImporter.readSheetFromPath(this, src));
		else if (src.length() > 0 && "<{[".indexOf(src.charAt(0)) < 0 && src.indexOf('\n') < 0)
			src = BuildInfo.readPath(src).trim();
		xdata = src.length() == 0 ? null : src.startsWith("<") ? XmlUtil.parseText(src)
				: src.startsWith("{") ? XmlUtil.fromObj(com.hg.util.JsonUtil.parse(src))
				: XmlUtil.fromObj(RowSetUtil.parse(src));
		// rows go under <data>: an <xdata> whose first child is a <row> is read as that one row
		if (xdata != null && "<{".indexOf(src.charAt(0)) < 0)
			xdata.getRootElement().setName("data");
	}

	/**
	 * The texts of a sheet's cells as CSV lines, its first row the header.
	 */
	private static String sheetText(TableElement table) {
		String[][] text = new String[table.rowHeights.split(",").length][table.colWidths.split(",").length];
		for (int r = 0; r < text.length; r++)
			java.util.Arrays.fill(text[r], "");
		for (int i = 0; i < table.children.size(); i++) {
			DataCell cell = (DataCell) table.children.get(i);
			if (cell.row < text.length && cell.col < text[0].length)
				text[cell.row][cell.col] = DocTextWriter.toText(cell, false).trim();
		}
		return RowSetUtil.toText(text);
	}

	/**
	 * The embedded font called name in the style and size, else XFont's font for name that can
	 * show text.
	 */
	public Font createFont(String name, int style, int size, String text) {
		for (int i = 0; i < fontResources.size(); i++) {
			FontResource fr = (FontResource) fontResources.get(i);
			if (fr.getName().equals(name) && fr.getFont() != null)
				return fr.getFont().deriveFont(style, size);
		}
		return XFont.createFont(name, style, size, text);
	}

	/**
	 * Forgets the rows read for the named row sets, so they are read again, and closes the kept
	 * connections, so they are opened anew.
	 */
	public void reset() {
		rowSetCache.clear();
		for (java.util.Iterator i = runners.values().iterator(); i.hasNext();)
			((QueryRunner) i.next()).close();
		runners.clear();
	}

	/**
	 * The heading paragraphs of the flow as rows: index (from 1, as the anchors _H_index and
	 * $hp.index count them), heading (its text), level and the name of the paragraph.
	 */
	public RowSet createRowSet() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("index"));
		fields.add(new Field("heading"));
		fields.add(new Field("level"));
		fields.add(new Field("name"));
		RowSet rs = new RowSet(fields);
		ArrayList flow = paragraphs.size() > 0 ? paragraphs : body.getParagraphs();
		for (int i = 0; i < flow.size(); i++) {
			if (flow.get(i) instanceof Paragraph2 && ((Paragraph2) flow.get(i)).headingLevel > 0) {
				Paragraph2 p = (Paragraph2) flow.get(i);
				Row row = rs.add();
				row.set("index", new Integer(rs.size()));
				row.set("heading", p.toString());
				row.set("level", new Integer(p.headingLevel));
				row.set("name", p.name);
			}
		}
		return rs;
	}

	/**
	 * The laid-out headings depth first, which is their order in the flow.
	 */
	public ArrayList getHeadingList() {
		ArrayList list = new ArrayList();
		addHeadings(list, headings);
		return list;
	}

	private static void addHeadings(ArrayList list, ArrayList nodes) {
		for (int i = 0; i < nodes.size(); i++) {
			list.add(nodes.get(i));
			addHeadings(list, ((OutlineNode2) nodes.get(i)).children);
		}
	}
}
