/*
 * Writes a Document2 to a stream as one UTF-8 HTML page, in one of three ways. When "_print" is
 * set, the work goes to DocumentExporter. When the view type is "page", each page is rendered to
 * an image with an image map for its links and tips. In any other case the paragraphs and elements
 * become a Bootstrap-styled form, with tables, input fields, text runs and image-like cells each
 * turned into HTML. export must run first in each call, because it sets params and dataValues,
 * which fieldValue reads. writeField raises the hasInputFields, hasXdocField and hasFormatField
 * flags, and export reads them only after the body is written, to choose the hidden inputs and the
 * submit button.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.hg.swing.BoundedItem;
import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.FileHandle;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.QuoteUtil;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;

public class HtmlExporter {
	/**
	 * The presence of this key in params means submit mode: the form opens in a new window, hidden
	 * inputs and a submit button are added, and the footer link is left out.
	 */
	public static final String WAP_HTML_SUBMIT_KEY = "$WAP_HTML_SUBMIT$";
	/**
	 * Only writeField sets these three flags, and only ever to true, so a reused instance keeps
	 * them from an earlier export.
	 */
	private boolean hasInputFields = false;
	private boolean hasXdocField = false;
	private boolean hasFormatField = false;
	/**
	 * Request parameters; in fieldValue they win over dataValues and over the field's own default.
	 */
	private Map params;
	/**
	 * Stored field values loaded from an .xdat or _data file; export replaces the map with an
	 * empty one on each call.
	 */
	private Map dataValues;
	/**
	 * Printed in list order after the form's container div closes.
	 */
	private List trailingHtml = new ArrayList();
	/**
	 * Each written field keyed by its name; a later field with the same name replaces the earlier
	 * one.
	 */
	private Map fieldsByName = new HashMap();

	/**
	 * key goes into the hidden _key inputs, url is used only by the print export, and a non-empty
	 * xdocFileName sets the _xdoc value and adds _key in the default-action case.
	 */
	public void export(Document2 document, OutputStream stream, String contextDir, String key, String url, Map params, String xdocFileName) throws Exception {
		// The print export returns at once, so this instance's fields stay as they were.
		if (MapUtil.getBoolean(params, "_print", false)) {
			DocumentExporter.writeHtmlDocument(document, stream, url);
			return;
		}

		this.params = params;

		// Reset so values from an earlier call cannot fill this document's fields; it stays empty
		// unless a data file is loaded below.
		dataValues = new HashMap();
		String styles;
		styles = "";
		// Only the exact view type "page" selects image rendering; any other value gives the form.
		boolean isPage = document.getViewType().equals("page");

		// The writer's UTF-8 encoding matches the charset declared in the head.
		PrintWriter p = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));

		p.println("<!DOCTYPE html>");
		p.println("<html>");

		p.println("<head>");

		// The title is HTML-escaped, with "XDOC" given as the fallback argument.
		p.println("<title>" + StringUtil.escapeHtml(document.getAttribute("title", "XDOC")) + "</title>");

		p.println("<link rel=\"shortcut icon\" href=\"" + styles + "favicon.ico\" />");

		p.println("<meta charset=\"utf-8\">");
		p.println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
		p.println("<meta name=\"Generator\" content=\"XDOC 11.3.5\">");
		p.println("<meta name=\"DateTime\" content=\"" + DateUtil.now() + "\">");

		p.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"/>");

		// Form mode loads jQuery, Bootstrap, the Simditor editor and the form script; page mode
		// loads only jQuery and the image-map resizer used at the end of the page.
		if (!isPage) {
			p.println("<link href=\"" + styles + "form/css/bootstrap.min.css\" rel=\"stylesheet\"/>");

			p.println("<link href=\"" + styles + "form/css/simditor.css\" rel=\"stylesheet\"/>");
			p.println("<link href=\"" + styles + "form/css/simditor-markdown.css\" rel=\"stylesheet\"/>");
			p.println("<link href=\"" + styles + "form/css/xform.css\" rel=\"stylesheet\"/>");

			p.println("<script src=\"" + styles + "form/js/jquery.min.js\"></script>");
			p.println("<script src=\"" + styles + "form/js/bootstrap.min.js\"></script>");

			p.println("<script src=\"" + styles + "form/js/module.min.js\"></script>");

			p.println("<script src=\"" + styles + "form/js/hotkeys.min.js\"></script>");
			p.println("<script src=\"" + styles + "form/js/uploader.min.js\"></script>");

			p.println("<script src=\"" + styles + "form/js/simditor.min.js\"></script>");
			p.println("<script src=\"" + styles + "form/js/simditor-markdown.min.js\"></script>");

			p.println("<script src=\"" + styles + "form/js/xform.min.js\"></script>");

			String script = MapUtil.getStringOrEmpty(params, "_script");

			// a script of the form's own script folder, named without a path
			if (script.length() > 0 && isPlainFileName(script)) {
				// Escaping keeps a quote in the name from closing the src attribute.
				p.println("<script src=\"" + styles + "form/js/" + escapeAttribute(script) + "\"></script>");
			}
		} else {
			p.println("<script src=\"" + styles + "viewer/js/jquery.min.js\"></script>");
			p.println("<script src=\"" + styles + "viewer/js/jquery.rwdImageMaps.min.js\"></script>");
		}

		p.println("</head>");
		// Sends the head to the stream before the body is built.
		p.flush();

		p.println("<body style=\"margin:0px;padding:0px;\">");

		// the watermark is looked up behind the content first, then in front of it
		Element3 item = null;
		// A back watermark is drawn at z-index -100, under the content; a front one at 100, over
		// it. Only a Cell2 named "watermark" is drawn.
		int z = 0;

		z = -100;
		item = document.backElement.findByName("watermark");
		if (item == null) {
			z = 100;
			item = document.frontElement.findByName("watermark");
		}
		if (item != null && item instanceof Cell2) {
			BufferedImage bi = Cell2.toImage((Cell2) item);
			// Fixed position with negative margins of half the size centres the image in the
			// window; a 300x200 image gets margin-left:-150px and margin-top:-100px.
			p.println("<img style=\"left:50%;top:50%;width:" + bi.getWidth() + "px;height:" + bi.getHeight() + "px;margin-left:-" + bi.getWidth() / 2 + "px;margin-top:-" + bi.getHeight() / 2 + "px;z-index:" + z + ";position:fixed;\" src=\"" + ImageUtil.encode((Image) bi) + "\"/>");
		}

		if (!isPage) {
			p.println("<div class=\"container\">");

			// Default form action; it is replaced only by "_action" below, and the submit branch
			// compares against it.
			String action = styles + "xdoc";
			String id = null;

			// "_id" names a stored record: "*" makes a fresh id, and any other id is read from
			// "./_<id>.xdat" in the working folder.
			if (params.containsKey("_id")) {
				id = MapUtil.getString(params, "_id", "");

				if ("*".equals(id)) {
					id = StringUtil.uniqueId();
				}
			}

			if (id != null) {
				// A missing or unreadable file is ignored and leaves dataValues empty, so fields
				// show their defaults.
				try {
					if (isPlainFileName(id)) {
						dataValues = MapXml.fromXml(StreamUtils.readAll(new InputStreamReader(new FileHandle("./_" + id + ".xdat").openStream(), "UTF-8")));
					}
				} catch (Exception e) {
				}
			} else if (params.containsKey("_data")) {
				// "_data" is used only when "_id" is absent.
				String dataFile = MapUtil.getStringOrEmpty(params, "_data");

				try {
					// only a file of the working folder, named without a path, as for _id
					if (isPlainFileName(dataFile))
						dataValues = MapXml.fromXml(StreamUtils.readString(new FileHandle(dataFile).openStream()));
				} catch (Exception e) {
				}
			} else {
				// "_action" is used only when neither "_id" nor "_data" is given, and only its
				// first line is kept: "save.jsp\n_self" becomes "save.jsp".
				action = MapUtil.getString(params, "_action", action);

				if (action.indexOf("\n") >= 0) {
					action = action.substring(0, action.indexOf("\n"));
				}
			}

			p.println("<form id=\"xform\" name=\"xform\" action=\"" + escapeAttribute(action) + "\" method=\"post\"" + (params.containsKey(WAP_HTML_SUBMIT_KEY) ? " target=\"_blank\"" : "") + ">");

			// Each top-level paragraph gets the body fill colour as its fallback background, and
			// the document's elements follow the paragraphs.
			for (int i = 0; i < document.paragraphs.size(); i++) {
				writeSection(p, (Paragraph2) document.paragraphs.get(i), document.body.fillColor);
			}

			for (int i = 0; i < document.elements.size(); i++) {
				writeBlock(p, (Cell2) document.elements.get(i));
			}

			// The extra inputs and the button appear only when some field was written and the
			// request is in submit mode.
			if (hasInputFields && params.containsKey(WAP_HTML_SUBMIT_KEY)) {
				// With a record id, hidden inputs send the key, the "sup" function, the record id
				// and the document id back with the form.
				if (id != null) {
					p.println("<input id=\"_key\" name=\"_key\" type=\"hidden\" value=\"" + escapeAttribute(key) + "\">");
					p.println("<input id=\"_func\" name=\"_func\" type=\"hidden\" value=\"sup\">");
					p.println("<input id=\"_id\" name=\"_id\" type=\"hidden\" value=\"" + escapeAttribute(id) + "\">");
					p.println("<input id=\"_xid\" name=\"_xid\" type=\"hidden\" value=\"" + document.getAttribute("id") + "\">");
					p.println("<input id=\"_xform\" name=\"_xform\" type=\"hidden\" value=\"true\">");
					p.println("<input id=\"_rformat\" name=\"_rformat\" type=\"hidden\" value=\"html\">");
				} else if (action.equals(styles + "xdoc")) {
					p.println("<input id=\"_runinput\" name=\"_runinput\" type=\"hidden\" value=\"true\">");

					// A _format select and an _xdoc input are added only when the template has no
					// field of that name already.
					if (!hasXdocField) {
						if (!hasFormatField) {
							Element e = DocumentHelper.createElement("select");

							e.addAttribute("class", "form-control");
							e.addAttribute("id", "_format");
							e.addAttribute("name", "_format");
							// The select's width attribute comes from the printable page width.
							e.addAttribute("width", String.valueOf(document.getPageSetup().getPrintableWidth()));

							// "_saveformats" is a comma list of option values; "html" is
							// preselected when present.
							String[] formats = MapUtil.getString(this.params, "_saveformats", "pdf,docx,xls,html,viewer,txt,png,svg").split(",");

							for (int i = 0; i < formats.length; i++) {
								Element op = e.addElement("option");

								op.addAttribute("value", formats[i]);
								op.setText(formats[i]);

								if (formats[i].equals("html")) {
									op.addAttribute("selected", "selected");
								}
							}

							e.addAttribute("style", "margin-top:10px;");

							p.println(e.asXML());
						}

						// _xdoc points to "./" plus the given file name, or else to the document's
						// own path.
						p.println("<input id=\"_xdoc\" name=\"_xdoc\" type=\"hidden\" value=\"" + (xdocFileName.length() > 0 ? "./" + xdocFileName : document.path) + "\">");
					}

					if (xdocFileName.length() > 0) {
						p.println("<input id=\"_key\" name=\"_key\" type=\"hidden\" value=\"" + escapeAttribute(key) + "\">");
					}
				}

				// The button's label comes from the message bundle.
				p.println("<input id=\"_submit\" name=\"_submit\" class=\"btn btn-primary btn-block\" type=\"submit\" style=\"margin-top:10px;\" value=\"" + Messages.getText("swing.OK") + "\">");
			}

			p.println("</form>");

			p.println("</div>");

			for (int i = 0; i < trailingHtml.size(); i++) {
				p.println(trailingHtml.get(i));
			}
		} else {
			p.println("<div>");

			PageRenderer pr = new PageRenderer(document);
			PageSetup ps = document.getPageSetup();
			int pw = ps.getPixelWidth();
			int ph = ps.getPixelHeight();

			// BufferedImage rejects a zero width or height, so each is raised to at least 1 pixel.
			if (pw == 0) {
				pw = 1;
			}

			if (ph == 0) {
				ph = 1;
			}

			// The document is given this renderer before any page is drawn.
			document.renderer = pr;

			for (int i = 0; i < document.pageCount; i++) {
				// Each page gets its own 16-bit image without alpha, filled white first so
				// unpainted areas are not black.
				BufferedImage bi = new BufferedImage(pw, ph, BufferedImage.TYPE_USHORT_565_RGB);
				Graphics2D g = bi.createGraphics();
				ImageUtil.applyRenderingHints(g);

				g.setColor(Color.white);
				g.fillRect(0, 0, pw, ph);
				pr.renderPage(g, i);

				g.dispose();

				p.print("<img id=\"img" + i + "\" style=\"display:block;width:100%;height:auto;\" src=\"");

				p.print(ImageUtil.encode((Image) bi));

				// An image map is written only when the renderer holds links or tips after this
				// page is drawn.
				if (pr.links.size() > 0 || pr.tips.size() > 0) {
					p.println("\" usemap=\"#map" + i + "\" />");

					p.println("<map id=\"map" + i + "\" name=\"map" + i + "\">");

					String title = null;

					for (int j = 0; j < pr.links.size(); j++) {
						title = null;
						BoundedItem ab = (BoundedItem) pr.links.get(j);
						Rectangle r = ab.shape.getBounds();

						// A tip whose shape is the same object as the link's shape becomes the
						// link's title and is removed from pr.tips, so the next loop does not
						// write it a second time.
						for (int k = 0; k < pr.tips.size(); k++) {
							if (ab.shape == ((BoundedItem) pr.tips.get(k)).shape) {
								title = ((BoundedItem) pr.tips.get(k)).value;
								pr.tips.remove(k);

								break;
							}
						}

						// Coordinates are left, top, right, bottom: bounds at x 10, y 20, width
						// 100, height 30 give "10,20,110,50".
						p.println("<area shape=\"rect\" coords=\"" + r.x + "," + r.y + "," + (r.x + r.width) + "," + (r.y + r.height) + "\" href=\"" + ab.value + "\"" + (title != null ? (" title=" + QuoteUtil.quote(title)) : "") + " target=\"_blank\" />");
					}

					for (int j = 0; j < pr.tips.size(); j++) {
						BoundedItem ab = (BoundedItem) pr.tips.get(j);
						Rectangle r = ab.shape.getBounds();

						// Tips left over without a link become title-only areas.
						p.println("<area shape=\"rect\" coords=\"" + r.x + "," + r.y + "," + (r.x + r.width) + "," + (r.y + r.height) + "\" title=" + QuoteUtil.quote(ab.value) + " />");
					}

					p.println("</map>");
				} else {
					p.println("\"/>");
				}

				p.flush();
			}

			p.println("</div>");

			p.println("<script type=\"text/javascript\">");
			// The images are scaled to 100% width, so rwdImageMaps rescales the area coordinates
			// to match.
			p.println("$(document).ready(function(e) {");
			p.println("	$('img[usemap]').rwdImageMaps();");
			p.println("});");
			p.println("</script>");
		}

		// The footer link is left out in submit mode.
		if (!params.containsKey(WAP_HTML_SUBMIT_KEY)) {
			p.println("<hr>");
			p.println("<div style=\"text-align:center;\"><a href=\"http://www.xdocin.com\" target=\"_blank\">Powered By XDOC</a></div>");
		}

		p.println("</body>");

		p.println("</html>");

		p.flush();
		// Closing the writer also closes the caller's stream.
		p.close();
	}

	/**
	 * Opens a div for the paragraph, wraps its content in a heading tag when it is one, and writes
	 * the prefix items and then the children. background is the parent's fill colour, used only
	 * when the paragraph has none.
	 */
	private void writeSection(PrintWriter p, Paragraph2 section, Color background) {
		StringBuffer style = new StringBuffer();
		int i;

		p.print("<div");

		// "justify" is the one alignment left out of the style.
		if (!section.align.equals("justify")) {
			style.append("text-align:" + section.align + ";");
		}

		// A paragraph holding only one Cell2 aligned "around" floats; an empty align is first
		// changed to "justify" on the paragraph itself.
		if (section.children.size() == 1 && section.children.get(0) instanceof Cell2 && ((Cell2) section.children.get(0)).align.equals("around")) {
			if (section.align.length() == 0) {
				section.align = "justify";
			}

			style.append("float:" + section.align + ";");
		}

		if (section.background != null || background != null) {
			style.append("background-color:" + ColorUtil.toHexString(section.background != null ? section.background : background, false));
		}

		if (style.length() > 0) {
			p.print(" style=\"");
			p.print(style.toString());
			p.println("\">");
			style.setLength(0);
		} else {
			p.println(">");
		}

		// Levels 1 to 6 use the matching h tag, and other paragraphs may be promoted to h1. The
		// same test runs again at the end, so the closing tag matches.
		if (section.headingLevel > 0 && section.headingLevel < 7) {
			p.println("<h" + section.headingLevel + ">");
		} else if (isHeadingBlock(section)) {
			p.println("<h1>");
		}

		// Prefix items go out before the children, through the same text-run or block dispatch.
		if (section.prefix.length() > 0) {
			ArrayList elements = section.getPrefixItems();

			for (i = 0; i < elements.size(); i++) {
				if (elements.get(i) instanceof TextRun2) {
					writeTextRun(p, (TextRun2) elements.get(i));
				} else {
					writeBlock(p, (Cell2) elements.get(i));
				}
			}
		}

		for (i = 0; i < section.children.size(); i++) {
			if (section.children.get(i) instanceof TextRun2) {
				writeTextRun(p, (TextRun2) section.children.get(i));
			} else {
				writeBlock(p, (Cell2) section.children.get(i));
			}
		}

		if (section.headingLevel > 0 && section.headingLevel < 7) {
			p.println("</h" + section.headingLevel + ">");
		} else if (isHeadingBlock(section)) {
			p.println("</h1>");
		}

		p.println("</div>");
	}

	private boolean isHeadingBlock(Paragraph2 section) {
		// Only a paragraph with no heading level and a single text run of size 29 or more counts;
		// at size 28 it stays a plain div.
		if (section.headingLevel == 0 && section.children.size() == 1 && section.children.get(0) instanceof TextRun2) {
			if (((TextRun2) section.children.get(0)).fontSize >= 29) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the whole style="..." attribute, name included, so callers print it right after the
	 * tag name.
	 */
	private String buildStyle(Cell2 item) {
		StringBuffer style = new StringBuffer();

		style.append("style=\"");

		if (item instanceof TableElement) {
			style.append("border-collapse:collapse;");
		}

		if (item.verticalAlign != null) {
			if (item.verticalAlign.equals("top")) {
				style.append("vertical-align:top;");
			} else if (item.verticalAlign.equals("center")) {
				style.append("vertical-align:middle;");
			}
		}

		if (item.lineColor != null) {
			// The line width is rounded to whole pixels: 1.4 gives 1px and 1.5 gives 2px.
			int width = (int) Math.round(item.lineWidth);

			// Mask characters 0 to 3 mean left, top, right and bottom; "11110000" means all four
			// sides and takes one border-width. A mask of "1010" gives border-width:0 with left
			// and right widths.
			if (!item.borderMask.equals("11110000")) {
				style.append("border-width:0;");

				if (item.borderMask.length() > 0 && item.borderMask.charAt(0) == '1') {
					style.append("border-left-width:" + width + "px;");
				}

				if (item.borderMask.length() > 1 && item.borderMask.charAt(1) == '1') {
					style.append("border-top-width:" + width + "px;");
				}

				if (item.borderMask.length() > 2 && item.borderMask.charAt(2) == '1') {
					style.append("border-right-width:" + width + "px;");
				}

				if (item.borderMask.length() > 3 && item.borderMask.charAt(3) == '1') {
					style.append("border-bottom-width:" + width + "px;");
				}
			} else {
				style.append("border-width:" + width + "px;");
			}

			// A mask of exactly "0" gives a dotted style, and its first character also leaves
			// every side at width 0.
			if (!item.borderMask.equals("0")) {
				style.append("border-style:solid;");
			} else {
				style.append("border-style:dotted;");
			}

			style.append("border-color:" + ColorUtil.toHexString(item.lineColor, false) + ";");
		}

		if (item.fillColor != null) {
			style.append("background-color:" + ColorUtil.toHexString(item.fillColor, false) + ";");
		}

		style.append("\"");

		return style.toString();
	}

	/**
	 * Outside table cells, a field narrower than the printable width less 40 gets a max-width:
	 * 160px for dates, otherwise at least 48px, so width 30 gives 48px. Heights over 40 grow by
	 * 1.2 and are capped at 400, so 100 gives "120.0px". Inside a cell only the height is set, and
	 * it has no cap.
	 */
	private void applySizeStyle(InputElement field, Element e, boolean inCell) {
		if (!inCell) {
			StringBuffer style = new StringBuffer();

			if (field.width < field.context.getPageSetup().getPrintableWidth() - 40) {
				if (field.type.equals("date")) {
					style.append("max-width:" + "160px;");
				} else {
					style.append("max-width:" + Math.max(field.width, 48) + "px;");
				}
			}

			if (field.height > 40) {
				style.append("height:" + Math.min(field.height * 1.2, 400) + "px;");
			}

			// The style attribute is added even when empty.
			e.addAttribute("style", style.toString());
		} else {
			if (field.height > 40) {
				e.addAttribute("style", "height:" + field.height * 1.2 + "px;");
			}
		}
	}

	private void writeTable(PrintWriter p, TableElement table) {
		// Row heights and column widths are comma lists; entries NumberUtil cannot parse fall back
		// to 20 and 60.
		String[] theCells = table.rowHeights.split(",");
		String[] theColumns = table.colWidths.split(",");
		int[] cellHeights = new int[theCells.length];
		int[] columnWidths = new int[theColumns.length];
		int rows = cellHeights.length;
		int columns = columnWidths.length;
		int i, j, k;

		for (i = 0; i < cellHeights.length; i++) {
			cellHeights[i] = NumberUtil.toInt(theCells[i], 20);
		}

		int totalWidth = 0;

		for (i = 0; i < columnWidths.length; i++) {
			columnWidths[i] = NumberUtil.toInt(theColumns[i], 60);
			totalWidth += columnWidths[i];
		}

		// The total is at least 96, and each column's percentage is taken from it: widths
		// "100,300" give 25% and 75%.
		totalWidth = Math.max(totalWidth, 96);

		DataCell[][] grid = new DataCell[rows][columns];

		for (i = 0; i < table.children.size(); i++) {
			DataCell cell = (DataCell) table.children.get(i);

			// Cells outside the grid are dropped, and a later cell at the same position replaces
			// the earlier one.
			if (cell.row < rows && cell.col < columns) {
				grid[cell.row][cell.col] = cell;
			}
		}

		// Cells covered by a span get the spanning cell as parent and spans of 1, so the writing
		// loop skips them. k+l>0 spares the anchor cell, and the bounds checks stop a span that
		// runs past the grid edge.
		for (i = 0; i < rows; i++) {
			for (j = 0; j < columns; j++) {
				if (grid[i][j] != null) {
					if (grid[i][j].colSpan > 1 || grid[i][j].rowSpan > 1) {
						for (k = 0; k < grid[i][j].rowSpan; k++) {
							for (int l = 0; l < grid[i][j].colSpan; l++) {
								if (k + l > 0 && i + k < grid.length && j + l < grid[i + k].length && grid[i + k][j + l] != null) {
									grid[i + k][j + l].parent = grid[i][j];
									grid[i + k][j + l].colSpan = 1;
									grid[i + k][j + l].rowSpan = 1;
								}
							}
						}
					}
				}
			}
		}

		// A dynamic table is written not as a table but as a hidden "xtable" field that carries
		// the submitted value under the table's name.
		if (!table.dynamic) {
			p.print("<table class=\"table\" ");
			p.print(buildStyle(table));
			p.println(">");

			Rectangle r;

			for (i = 0; i < rows; i++) {
				p.println("<tr>");

				for (j = 0; j < columns; j++) {
					if (grid[i][j] != null && grid[i][j].parent == null) {
						DataCell cell = grid[i][j];

						// cellBounds gives the area of the merged cell, and it is stored on the
						// inner item before writing so the item's content is sized to the cell.
						r = table.cellBounds(cellHeights, columnWidths, grid, i, j);
						cell.resolveInner().width = r.width;
						cell.resolveInner().height = r.height;

						p.print("<td ");

						// Spanning cells get a colspan in place of a width percentage.
						if (cell.colSpan > 1) {
							p.print(" colspan=" + cell.colSpan + " ");
						} else {
							p.print(" width=\"" + Math.round((double) (columnWidths[j]) / totalWidth * 100) + "%\" ");
						}

						if (cell.rowSpan > 1) {
							p.print(" rowspan=" + cell.rowSpan + " ");
						}

						Cell2 item = cell.resolveInner();

						p.print(buildStyle(item));
						p.println(">");
						writeItem(p, item, true);
						p.println("</td>");
					}
				}

				p.println("</tr>");
			}

			p.println("</table>");
		} else {
			InputElement field = new InputElement(table.context);

			field.type = "table";
			field.name = table.name;

			writeField(p, field, false);
		}
	}

	/**
	 * Records the field and raises the flags, then builds one dom4j element for the field's type
	 * and prints it with asXML. The "button" type builds nothing, so nothing is printed.
	 */
	private void writeField(PrintWriter p, InputElement field, boolean inCell) {
		fieldsByName.put(field.name, field);
		hasInputFields = true;

		if (field.name.equals("_xdoc")) {
			hasXdocField = true;
		} else if (field.name.equals("_format")) {
			hasFormatField = true;
		}

		String type = field.type;
		Element input = null;

		if (type.equals("button")) {
		} else if (type.equals("image") || type.equals("file")) {
			if (type.equals("sign")) {
				type = "image";
			}

			input = DocumentHelper.createElement("span");
			input.addAttribute("id", field.name + "__container");

			if (type.equals("image")) {
				Element img = input.addElement("img");

				img.addAttribute("class", "img-responsive");
				img.addAttribute("id", field.name + "__img");

				String url = fieldValue(field);

				if (url.length() > 0) {
					img.addAttribute("src", url);
				}
			}

			Element ele = input.addElement("input");

			ele.addAttribute("id", field.name + "__file");
			ele.addAttribute("class", "form-control");

			if (type.equals("image")) {
				ele.addAttribute("accept", "image/*");
			}

			ele.addAttribute("type", "file");

			ele = input.addElement("input");

			ele.addAttribute("id", field.name);
			ele.addAttribute("name", field.name);

			if (type.equals("image")) {
				ele.addAttribute("class", "ximage");
			} else {
				ele.addAttribute("class", "xfile");
			}

			ele.addAttribute("type", "hidden");
			ele.addAttribute("value", fieldValue(field));
		} else if (type.equals("sign")) {
			// A signature field is a 280x120 canvas, a hidden "xsign" input holding the value, and
			// a clear button.
			input = DocumentHelper.createElement("span");
			input.addAttribute("id", field.name + "__container");

			Element canvas = input.addElement("canvas");

			canvas.addAttribute("id", field.name + "__canvas");
			canvas.addAttribute("style", "border:1px solid #ccc;border-radius:4px;");
			canvas.addAttribute("width", "280");
			canvas.addAttribute("height", "120");
			canvas.setText("");

			Element ele = input.addElement("input");

			ele.addAttribute("id", field.name);
			ele.addAttribute("name", field.name);
			ele.addAttribute("class", "xsign");
			ele.addAttribute("type", "hidden");
			ele.addAttribute("value", fieldValue(field));

			ele = input.addElement("span");
			ele.setText(Messages.getText("swing.Clear"));
			ele.addAttribute("id", field.name + "__clear");
			ele.addAttribute("class", "btn btn-default btn-block");
		} else if (type.equals("textarea") || type.equals("html")) {
			// Both types are a textarea holding the current value; "html" adds the xhtml class.
			input = DocumentHelper.createElement("textarea");

			if (type.equals("html")) {
				input.addAttribute("class", "form-control xhtml");
			} else {
				input.addAttribute("class", "form-control");
			}

			input.addAttribute("id", field.name);
			input.addAttribute("name", field.name);
			input.setText(fieldValue(field));

			applySizeStyle(field, input, inCell);
		} else if (type.equals("combo") || type.equals("select") || type.equals("list")) {
			input = DocumentHelper.createElement("select");

			input.addAttribute("class", "form-control");
			input.addAttribute("id", field.name);
			input.addAttribute("name", field.name);

			if (type.equals("list")) {
				input.addAttribute("multiple", "multiple");
			}

			applySizeStyle(field, input, inCell);

			// Each option line is "value,label" split at its first comma, so "a,b,c" gives value
			// "a" and label "b,c"; a line with no comma is used for both.
			String[] items = field.option.split("\n");
			String[][] values = new String[items.length][2];

			for (int i = 0; i < items.length; i++) {
				if (items[i].indexOf(",") >= 0) {
					values[i][0] = items[i].substring(0, items[i].indexOf(","));
					values[i][1] = items[i].substring(items[i].indexOf(",") + 1);
				} else {
					values[i][0] = items[i];
					values[i][1] = items[i];
				}
			}

			// The current value is a comma list and every matching option is selected, so "x,y"
			// selects both x and y in a multiple list.
			String[] checkedValues = fieldValue(field).split(",");

			for (int i = 0; i < values.length; i++) {
				Element op = input.addElement("option");

				op.addAttribute("value", values[i][0]);
				op.setText(values[i][1]);

				for (int j = 0; j < checkedValues.length; j++) {
					if (checkedValues[j].equals(values[i][0])) {
						op.addAttribute("selected", "selected");

						break;
					}
				}
			}
		} else if (type.equals("radio") || type.equals("check")) {
			// Options are parsed as for select; "check" becomes the HTML type "checkbox", and the
			// inputs are numbered name_0, name_1 and so on.
			String[] items = field.option.split("\n");
			String[][] values = new String[items.length][2];

			for (int i = 0; i < items.length; i++) {
				if (items[i].indexOf(",") >= 0) {
					values[i][0] = items[i].substring(0, items[i].indexOf(","));
					values[i][1] = items[i].substring(items[i].indexOf(",") + 1);
				} else {
					values[i][0] = items[i];
					values[i][1] = items[i];
				}
			}

			if (type.equals("check")) {
				type = "checkbox";
			}

			String[] checkedValues = fieldValue(field).split(",");

			input = DocumentHelper.createElement("div");

			for (int i = 0; i < values.length; i++) {
				Element d = input.addElement("div");
				Element label = d.addElement("label");
				Element ele = label.addElement("input");

				ele.addAttribute("id", field.name + "_" + i);
				ele.addAttribute("name", field.name);
				ele.addAttribute("type", type);

				for (int j = 0; j < checkedValues.length; j++) {
					if (checkedValues[j].equals(values[i][0])) {
						ele.addAttribute("checked", "checked");

						break;
					}
				}

				label.setText(values[i][1]);
				ele.addAttribute("value", values[i][0]);
			}
		} else if (type.equals("hidden") || type.equals("password") || type.equals("date") || type.equals("time") || type.equals("datetime") || type.equals("color")) {
			input = DocumentHelper.createElement("input");

			input.addAttribute("class", "form-control");
			input.addAttribute("id", field.name);
			input.addAttribute("name", field.name);
			input.addAttribute("type", type);
			input.addAttribute("value", fieldValue(field));

			if (field.notNull.equals("true")) {
				input.addAttribute("required", "required");
			}

			if (!type.equals("hidden")) {
				applySizeStyle(field, input, inCell);
			}

			if (field.caption.length() > 0) {
				input.addAttribute("placeholder", field.caption);
			}
		} else if (type.equals("table")) {
			input = DocumentHelper.createElement("input");

			input.addAttribute("class", "xtable");
			input.addAttribute("id", field.name);
			input.addAttribute("name", field.name);
			input.addAttribute("type", "hidden");
			input.addAttribute("value", fieldValue(field));
		} else {
			// Any other type is a text input, made read-only for "label".
			input = DocumentHelper.createElement("input");

			input.addAttribute("class", "form-control");
			input.addAttribute("id", field.name);
			input.addAttribute("name", field.name);

			if (type.equals("label")) {
				input.addAttribute("readonly", "readonly");
			}

			if (field.notNull.equals("true")) {
				input.addAttribute("required", "required");
			}

			if (field.caption.length() > 0) {
				input.addAttribute("placeholder", field.caption);
			}

			input.addAttribute("type", "text");
			input.addAttribute("value", fieldValue(field));

			applySizeStyle(field, input, inCell);
		}

		if (input != null) {
			p.println(input.asXML());
		}
	}

	/**
	 * The placeholders "%date%", "%time%" and "%datetime%" become the current date or time. A
	 * request parameter then wins over a stored data value, which wins over the default: with
	 * neither present, "%date%" gives today's date.
	 */
	private String fieldValue(InputElement field) {
		String defaultValue = field.value;

		if (defaultValue.equals("%date%")) {
			defaultValue = DateUtil.nowDate();
		} else if (defaultValue.equals("%time%")) {
			defaultValue = DateUtil.nowTime();
		} else if (defaultValue.equals("%datetime%")) {
			defaultValue = DateUtil.now();
		}

		String value = MapUtil.getString(params, field.name, MapUtil.getString(dataValues, field.name, defaultValue));

		return value;
	}

	private void writeBlock(PrintWriter p, Cell2 item) {
		writeItem(p, item, false);
	}

	/**
	 * Tables, input fields and arrow lines have their own output. In a table cell, items of kind
	 * "cell" or "rect" are written as their children, and so is any item that does not render as
	 * an image. Everything else becomes an img, linked unless its href is empty or "$SIGN$".
	 */
	private void writeItem(PrintWriter p, Cell2 item, boolean inCell) {
		if (item instanceof TableElement) {
			writeTable(p, (TableElement) item);
		} else if (item instanceof InputElement) {
			writeField(p, (InputElement) item, inCell);
		} else if (item instanceof ArrowLine) {
			p.println("<hr/>");
		} else if (inCell && (item.kind.equals("cell") || item.kind.equals("rect")) || !Cell2.rendersAsImage(item)) {
			writeChildren(p, item);
		} else {
			if (item.href.length() > 0 && !item.href.equals("$SIGN$")) {
				p.print("<a href=" + quoteHref(item.href) + ">");
			}

			p.print("<img class=\"img-responsive\" src=\"" + imageSource(item) + "\" />");

			if (item.href.length() > 0 && !item.href.equals("$SIGN$")) {
				p.println("</a>");
			}
		}
	}

	private String imageSource(Cell2 item) {
		if (item instanceof ImageElement && Cell2.rendersAsImage(item)) {
			ImageElement image = (ImageElement) item;

			// Data, http and https sources are used as they are, but only with the default size
			// mode and no effects; otherwise the item is drawn through Cell2.toImage and encoded.
			if ((image.imageData.startsWith("data:") || image.imageData.startsWith("http:") || image.imageData.startsWith("https:")) && image.sizeMode.equals(ImageElement.DEFAULT_SIZE_MODE) && image.effects.length() == 0) {
				return image.imageData;
			}
		}

		return ImageUtil.encode((Image) Cell2.toImage(item));
	}

	private void writeTextRun(PrintWriter p, TextRun2 run) {
		// Runs with empty text are skipped. Formatting tags open in the order b, i, u, del, a and
		// close in reverse, so they nest, and any underline above 0 gives one u tag.
		if (run.text.length() > 0) {
			StringBuffer style = new StringBuffer("<span style=\"");

			if (run.verticalAlign != null) {
				if (run.verticalAlign.equals("top")) {
					style.append("vertical-align:top;");
				} else if (run.verticalAlign.equals("center")) {
					style.append("vertical-align:middle;");
				}
			}

			if (run.color != null) {
				style.append("color:" + ColorUtil.toHexString(run.color, false) + ";");
			}

			if (run.background != null) {
				style.append("background-color:" + ColorUtil.toHexString(run.background, false) + ";");
			}

			style.append("\">");

			if (run.bold) {
				style.append("<b>");
			}
			if (run.italic) {
				style.append("<i>");
			}
			if (run.underline > 0) {
				style.append("<u>");
			}
			if (run.strike) {
				style.append("<del>");
			}
			if (run.link.length() > 0) {
				style.append("<a href=" + quoteHref(run.link) + ">");
			}

			style.append(StringUtil.escapeHtml(run.getDisplayText()));

			if (run.link.length() > 0) {
				style.append("</a>");
			}
			if (run.strike) {
				style.append("</del>");
			}
			if (run.underline > 0) {
				style.append("</u>");
			}
			if (run.italic) {
				style.append("</i>");
			}
			if (run.bold) {
				style.append("</b>");
			}

			style.append("</span>");

			p.println(style.toString());
		}
	}

	/**
	 * Nested paragraphs take this cell's fill colour as their fallback background; children that
	 * are neither paragraphs nor cells are skipped.
	 */
	private void writeChildren(PrintWriter p, Cell2 cell) {
		for (int i = 0; i < cell.children.size(); i++) {
			Element3 item = (Element3) cell.children.get(i);

			if (item instanceof Paragraph2) {
				writeSection(p, (Paragraph2) item, cell.fillColor);
			} else if (item instanceof Cell2) {
				writeBlock(p, (Cell2) item);
			}
		}
	}

	/** A file name without a path, so it stays in its folder. */
	private static boolean isPlainFileName(String name) {
		// "a.xml" passes, while "dir/a", "dir\a" and "../a" fail.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf("..") < 0;
	}

	/**
	 * Replaces the five characters that could end or break a quoted attribute; null gives an empty
	 * string, and a"b gives a&quot;b.
	 */
	private static String escapeAttribute(String s) {
		if (s == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer(s.length());

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}

		return sb.toString();
	}

	private String quoteHref(String fileName) {
		// A link with a newline is a submit spec and becomes a javascript: call; any other link is
		// quoted unchanged.
		if (fileName.indexOf('\n') >= 0) {
			return "\"javascript:" + buildSubmitScript(fileName) + "\"";
		}

		return "\"" + fileName + "\"";
	}

	/**
	 * The lines are action, target and method; an empty target keeps "_blank", and only the exact
	 * method "get" survives. "save\n_self\nGET" gives submitXDocForm('save','post','_self').
	 */
	private String buildSubmitScript(String href) {
		StringBuffer script = new StringBuffer();
		String[] args = href.split("\n");

		script.append("submitXDocForm('");

		String action = "";
		String target = "_blank";
		String method = "post";

		if (args.length > 0) {
			action = args[0];
		}

		if (args.length > 1 && args[1].length() > 0) {
			target = args[1];
		}

		if (args.length > 2) {
			method = args[2];

			if (!method.equals("get")) {
				method = "post";
			}
		}

		script.append(action);
		script.append("','" + method);
		script.append("','" + target);
		script.append("')");

		return script.toString();
	}
}
