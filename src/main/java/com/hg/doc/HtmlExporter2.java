/*
 * Renders an in-memory document model as HTML 4.01 text. export writes the head and base styles,
 * and in text view wraps the content in a page-sized box. It then walks the paragraphs through
 * writeSection and the absolute elements through writeElement, all inside one form, and ends with
 * a script function that submits that form. writeSection, writeElement, writeTable, writeFormField
 * and writeTextRun call one another recursively, so nested paragraphs, cells and tables are
 * written depth-first into one PrintWriter. The hasFileInput flag is shared: writeFormField sets
 * it while the body is written, and export reads it afterwards to pick the form encoding. toHtml
 * reuses the same writers to render one element's children into a string.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;

public class HtmlExporter2 {

	/**
	 * Set to true by writeFormField when it writes a file or image field, and read by export after
	 * the body is written to add multipart encoding to the submitted form.
	 */
	private boolean hasFileInput = false;

	/**
	 * Exports the given document to HTML.
	 */
    public void export(Document2 document, OutputStream outStream) throws Exception {
		// The writer encodes as UTF-8 to match the charset meta tag below; closing it at the end
		// of export also closes outStream.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
				
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
		out.println("<html>");
		out.println("<head>");
		// Uses the document's "title" attribute, or the fixed default when it is absent, escaped
		// so markup in it cannot break the head.
		out.println("<title>" + StringUtil.escapeHtml(document.getAttribute("title", "XDOC")) + "</title>");
		out.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">"); // UTF-8
		out.println("<meta name=\"Generator\" content=\"XDOC 11.3.5\">");
		out.println("<meta name=\"DateTime\" content=\"" + DateUtil.now() + "\">");
		out.println("<style>");
		// Inline-block spans with hidden overflow let element spans take the explicit width and
		// height written by buildStyle and clip anything larger.
		out.println("span {display:inline-block;overflow:hidden;}");
		out.println("div {overflow:hidden;line-height:1.28}");
		out.println("</style>");
		
		out.println("</head>");
		out.flush();
		
		// Only the "text" view type gets the page box; any other view writes a plain body.
		boolean readerMode = document.getViewType().equals("text");
		if (readerMode) {
			out.println("<body style=\"background-color:lightgray\">");
			out.println("<center>");
			out.print("<div style=\"text-align:left;box-shadow:0px 0px 4px 1px gray;border:solid 1px gray;"); 
			StringBuffer style = new StringBuffer();
			if (document.body.fillColor != null)
				style.append("background-color:" + ColorUtil.toHexString(document.body.fillColor, false) + ";");
			else style.append("background-color:white;");
			PageSetup pageSetup = document.getPageSetup();
			// The box width is the printable width, and the page margins become padding, so the
			// box's outer size is the whole page: printable width plus left and right margins, all
			// converted to pixels.
			style.append("width:" + document.toPixels(pageSetup.getPrintableWidth()) + "px;");
			style.append("padding-left:" + document.toPixels(pageSetup.getLeftMargin()) + "px;");
			style.append("padding-top:" + document.toPixels(pageSetup.getTopMargin()) + "px;");
			style.append("padding-right:" + document.toPixels(pageSetup.getRightMargin()) + "px;");
			style.append("padding-bottom:" + document.toPixels(pageSetup.getBottomMargin()) + "px;");
			out.print(style.toString());
			style = null;
			out.println("\">");
		} 
		else {
			out.println("<body>");
		}
		
		// write body form
		out.println("<form id=\"__XDocForm\">");
		// Flowing paragraphs are written in order first, and the absolute elements after them with
		// writeBounds true, so they get absolute position styles.
		for (int i = 0; i < document.paragraphs.size(); i++)  
		    writeSection(out, (Paragraph2) document.paragraphs.get(i));		

		// write absolute elements
		for (int i = 0; i < document.elements.size(); i++)
			writeElement(out, (Cell2) document.elements.get(i), true);
		out.println("</form>");
		
		if (readerMode) {
			out.println("</div>");
			out.println("</center>");			
		}

		// write submit function
			out.println("<script type=\"text/javascript\">");
			// Buttons and links built by buildSubmitCall call this function with action, method
			// and target; it fills those into the form and submits it.
			out.println("function submitXDocForm(action,method,target) {");
			out.println("  var form = document.getElementById(\"__XDocForm\");");
			out.println("  form.action = action;");
			out.println("  form.method = method;");
			// hasFileInput is final at this point because every field was written in the form
			// above.
			if (hasFileInput) out.println("  form.enctype=\"multipart/form-data\";");
			out.println("  form.target = target;");
			out.println("  form.submit();");
			out.println("}");
			out.println("</script>");
		
		out.println("</body>");
		out.println("</html>");
		out.flush();
		out.close();
	}
	
	/**
	 * Writes a document section element.
	 */
	private void writeSection(PrintWriter out, Paragraph2 paragraph) {

		StringBuffer style = new StringBuffer();					
		out.print("<div");
		// "justify" writes no text-align; any other align value is written as it stands.
		if (!paragraph.align.equals("justify"))
			style.append("text-align:" + paragraph.align + ";");
		// Indents are written as pixels without passing through toPixels, unlike the other lengths
		// in this class.
		if (paragraph.indent != 0)
			style.append("margin-left:" + paragraph.indent + "px;");
		if (paragraph.rightIndent != 0)
			style.append("margin-right:" + paragraph.rightIndent + "px;");
		if (paragraph.lineSpacing != 0) {
			int fontSize = XFont.defaultFontSize;
			if (paragraph.children.size() > 0 && paragraph.children.get(0) instanceof TextRun2)
				fontSize = ((TextRun2) paragraph.children.get(0)).fontSize;
			// Spacing is relative to the first run's font size, or to the default size when the
			// first child is not a text run, and is rounded to two decimals. Example: lineSpacing
			// 6 with fontSize 12 gives round(600/12)/100 = 0.5, so line-height is 1.5.
			double scalingFactor = Math.round(paragraph.lineSpacing * 100 / fontSize) / 100.0;
			style.append("line-height:" + (1.0 + scalingFactor) + ";");
		}
		// A paragraph whose only child is a cell with verticalAlign "around" floats; an empty
		// align is overwritten on the model itself as "justify" before it is used as the float
		// value.
		if (paragraph.children.size() == 1 && paragraph.children.get(0) instanceof Cell2
				&& ((Cell2) paragraph.children.get(0)).verticalAlign.equals("around")) {				
			if (paragraph.align.length() == 0) paragraph.align = "justify";
			style.append("float:" + paragraph.align + ";");
		}
		if (paragraph.background != null)
			style.append("background-color:" + ColorUtil.toHexString(paragraph.background, false));
		if (style.length() > 0) {
			out.print(" style=\"");
			out.print(style.toString());
			out.print("\">");
			style.setLength(0);
		}
		else out.print(">");
		// Heading tags are written only for levels 1 to 6; the same test at the close keeps the
		// tags paired.
		if (paragraph.headingLevel > 0 && paragraph.headingLevel < 7)
			out.print("<h" + paragraph.headingLevel + ">");
		// write prefix
		if (paragraph.prefix.length() > 0) {
			// Prefix items are written before the children; any item that is not a text run is
			// cast to Cell2.
			ArrayList contentItems = paragraph.getPrefixItems();
			for (int c = 0; c < contentItems.size(); c++) {
				if (contentItems.get(c) instanceof TextRun2)
					writeTextRun(out, (TextRun2) contentItems.get(c));
				else writeElement(out, (Cell2) contentItems.get(c), false);
			}
		}
		// write children
		for (int c = 0; c < paragraph.children.size(); c++) {					
			// Any child that is not a TextRun2 is cast to Cell2, so another child type would throw
			// ClassCastException.
			if (paragraph.children.get(c) instanceof TextRun2)
				writeTextRun(out, (TextRun2) paragraph.children.get(c));
			else writeElement(out, (Cell2) paragraph.children.get(c), false);
		}
		if (paragraph.headingLevel > 0 && paragraph.headingLevel < 7)
			out.print("</h" + paragraph.headingLevel + ">");
		
		out.println("</div>");				
	}
	
	/**
	 * Returns the style code for a given element.
	 */
	private String styleOf(Cell2 elemStyle, boolean writeBounds) {
		// With writeBounds the style also carries absolute position; size is written either way.
		return buildStyle(elemStyle, writeBounds, true);
	}

	/**
	 * Returns a complete style="..." attribute including both quotes; writeContext false would
	 * leave out position and size, but both callers here pass true.
	 */
	private String buildStyle(Cell2 elemStyle, boolean writeBounds, boolean writeContext) {
		StringBuffer style = new StringBuffer();
		style.append("style=\"text-align:");
		// Only button inputs centre their text; every other element is left-aligned.
		style.append((elemStyle instanceof InputElement) && (((InputElement) elemStyle).type.equals("button")) ? "center" : "left");
		style.append(";");
		if (!(elemStyle instanceof InputElement))
			style.append("padding:" + elemStyle.context.toPixels(elemStyle.padding) + "px;");
		if (elemStyle instanceof TableElement)
			style.append("border-collapse:collapse;");
		if (writeContext) {
			if (writeBounds) {
				style.append("position:absolute;");
				// Layer "bottom" goes behind the flowing content with z-index -1; any other layer
				// sits above at 1.
				if (elemStyle.layer.equals("bottom")) style.append("z-index:-1;");
				else style.append("z-index:1;");
				// Position is moved one pixel up and left and size grows by one pixel. Example: x
				// of 10px and width 100px give left:9px and width:101px.
				style.append("left:" + (elemStyle.context.toPixels(elemStyle.x) - 1) + "px;");
				style.append("top:" + (elemStyle.context.toPixels(elemStyle.y) - 1) + "px;");
			}
			style.append("width:" + (elemStyle.context.toPixels(elemStyle.width) + 1) + "px;");
			style.append("height:" + (elemStyle.context.toPixels(elemStyle.height) + 1) + "px;");
		}
		if (elemStyle.verticalAlign != null) {
			if (elemStyle.verticalAlign.equals("top")) style.append("vertical-align:top;");
			else if (elemStyle.verticalAlign.equals("center")) style.append("vertical-align:middle;");
		}
		if (elemStyle.textDirection.equals("v"))
			style.append("layout-flow:vertical-ideographic;");
		if (elemStyle.lineColor != null) {
			// Border pixels are scale times lineWidth, rounded. Example: scale 1.5 and lineWidth 1
			// give round(1.5) = 2px.
			int border = (int) Math.round(elemStyle.context.scale * elemStyle.lineWidth);
			// Mask characters 0 to 3 are the left, top, right and bottom flags. Exactly "11110000"
			// gives one uniform width; any other mask zeroes all widths and enables only the sides
			// flagged '1', and short masks skip the positions they lack.
			if (!elemStyle.borderMask.equals("11110000")) {										
				style.append("border-width:0;");
				if (elemStyle.borderMask.length() > 0 && elemStyle.borderMask.charAt(0) == '1') style.append("border-left-width:" + border + "px;");
				if (elemStyle.borderMask.length() > 1 && elemStyle.borderMask.charAt(1) == '1') style.append("border-top-width:" + border + "px;");
				if (elemStyle.borderMask.length() > 2 && elemStyle.borderMask.charAt(2) == '1') style.append("border-right-width:" + border + "px;");
				if (elemStyle.borderMask.length() > 3 && elemStyle.borderMask.charAt(3) == '1') style.append("border-bottom-width:" + border + "px;");							
			}
			else style.append("border-width:" + border + "px;");
			// Only the mask "0" gets a dotted style; its sides have all been set to zero width
			// above.
			if (!elemStyle.borderMask.equals("0"))
				style.append("border-style:solid;");							
			else style.append("border-style:dotted;");
			style.append("border-color:" + ColorUtil.toHexString(elemStyle.lineColor, false) + ";");
		}
		if (elemStyle.fillColor != null)
			style.append("background-color:" + ColorUtil.toHexString(elemStyle.fillColor, false) + ";");			
		style.append("\"");
		return style.toString();
	}

	private void writeTable(PrintWriter out, TableElement table, boolean writeBounds) {
		out.print("<table cellspacing=0 cellpadding=0 ");
		out.print(styleOf(table, writeBounds));
		out.print(">");
		// Widths and heights are comma lists, and their counts set the grid size; entries that do
		// not parse become 20 and 60. An empty string splits to one entry, giving one default
		// column or row.
		String[] columns = table.colWidths.split(",");
		String[] rows = table.rowHeights.split(",");
		
		int[] columnWidths = new int[columns.length];
		int[] rowHeights = new int[rows.length];
		for (int c = 0; c < columnWidths.length; c++)
			columnWidths[c] = NumberUtil.toInt(columns[c], 20);
		for (int r = 0; r < rowHeights.length; r++)
			rowHeights[r] = NumberUtil.toInt(rows[r], 60);
		
		// The grid is indexed [row][col]; cells outside the grid are dropped, and a later child at
		// the same position replaces an earlier one.
		DataCell[][] cells = new DataCell[rowHeights.length][columnWidths.length];
		for (int i = 0; i < table.children.size(); i++) {
			DataCell dataCell = (DataCell) table.children.get(i);
			if (dataCell.row < rowHeights.length && dataCell.col < columnWidths.length) {
				cells[dataCell.row][dataCell.col] = dataCell;
			}
		}
		
		// create merged cells
		for (int u = 0; u < rowHeights.length; u++) {
			for (int i = 0; i < columnWidths.length; i++) {
				if (cells[u][i] != null && (cells[u][i].colSpan > 1 || cells[u][i].rowSpan > 1)) {
					for (int co = 0; co < cells[u][i].rowSpan; co++) {
						for (int ro = 0; ro < cells[u][i].colSpan; ro++) {
							if (co + ro > 0 && u + co < cells.length && i + ro < cells[u+co].length
									&& cells[u + co][i + ro] != null) {
								cells[u + co][i + ro].parent = cells[u][i];
								cells[u + co][i + ro].colSpan = 1;
								cells[u + co][i + ro].rowSpan = 1;
							}
						}
					}
				}
			}
		}
		// write cells
		for (int u = 0; u < rowHeights.length; u++) {
			out.print("<tr>");
			for (int i = 0; i < columnWidths.length; i++) {
				// Empty slots and covered cells write no td.
				if (cells[u][i] == null || cells[u][i].parent != null) continue;
				DataCell dataCell = cells[u][i];
				// The size from cellBounds overwrites the cell's width and height on the model so
				// that buildStyle sizes the td from it.
				Rectangle cellBounds = table.cellBounds(rowHeights, columnWidths, cells, u, i);
				dataCell.width = cellBounds.width;
				dataCell.height = cellBounds.height;
				writeElement(out , dataCell, false);								
			}
			out.print("</tr>");
		}
		
		out.print("</table>");
	}

	/**
	 * Each field type has its own markup, and any type not listed falls back to a text input. Only
	 * button, file, textarea, select and text inputs get a style; radio, check and hidden inputs
	 * get none.
	 */
	private void writeFormField(PrintWriter out, InputElement field, boolean writeBounds) {
		String type = field.type;
		if (type.equals("button")) 
		    out.print("<input name=\"" + escapeAttribute(field.name) + "\"  type=\"button\" value=\"" + escapeAttribute(field.value) + "\" " + styleOf(field, writeBounds) + (field.option.length() > 0? " onclick=\"" + escapeAttribute(buildSubmitCall(field.option)) + "\"" : "") + "/>");
		else if (type.equals("image") || type.equals("file")) {
			// Image and file fields both become file inputs and switch the form to multipart
			// encoding.
			out.print("<input name=\"" + escapeAttribute(field.name) + "\" type=\"file\" " + styleOf(field, writeBounds) + "/>");
			hasFileInput = true;
		}
		else if (type.equals("textarea")) {
		    out.print("<textarea name=\"" + escapeAttribute(field.name) + "\" " + styleOf(field, writeBounds) + ">" + escapeAttribute(field.value));
		    out.print("</textarea>");
		}
		else if (type.equals("combo") || type.equals("select") || type.equals("list")) {
		    out.print("<select name=\"" + escapeAttribute(field.name) + "\" " + styleOf(field, writeBounds) + (type.equals("list")? " multiple=\"multiple\" " : "") + ">");
			// Options come one per line as "value,label", split at the first comma; a line with no
			// comma serves as both. Example: "1,One" gives value 1, label One; "a,b,c" gives value
			// a, label "b,c".
			String[] items = field.option.split("\n");
			String[][] elements = new String[items.length][2];
			for (int p = 0; p < items.length; p++) {
				if (items[p].indexOf(",") >= 0) {
					elements[p][0] = items[p].substring(0, items[p].indexOf(","));
					elements[p][1] = items[p].substring(items[p].indexOf(",") + 1);
				}
				else {
					elements[p][0] = items[p];
					elements[p][1] = items[p];
				}
			}
			for (int p = 0; p < elements.length; p++) {
			    out.print("<option value=\"" + escapeAttribute(elements[p][0]) + "\">" + escapeAttribute(elements[p][1]) + "</option>");
			}
			out.print("</select>");
		}
		else if (type.equals("radio") || type.equals("check")) {
			String[] items = field.option.split("\n");
			String[][] elements = new String[items.length][2];
			for (int p = 0; p < items.length; p++) {
				if (items[p].indexOf(",") >= 0) {
					elements[p][0] = items[p].substring(0, items[p].indexOf(","));
					elements[p][1] = items[p].substring(items[p].indexOf(",") + 1);
				}
				else {
					elements[p][0] = items[p];
					elements[p][1] = items[p];
				}
			}
			// Each item becomes its own input sharing field.name, followed by its label text.
			if (type.equals("check")) type = "checkbox";
			// multi radio
			for (int p = 0; p < elements.length; p++)
			    out.print("<input name=\"" + escapeAttribute(field.name) + "\" type=\"" + type + "\" value=\"" + escapeAttribute(elements[p][0]) + "\">" + escapeAttribute(elements[p][1]));
		}
		else if (type.equals("hidden"))
		    out.print("<input name=\"" + escapeAttribute(field.name) + "\" type=\"hidden\" value=\"" + escapeAttribute(field.value) + "\"/>");
		else 
		    out.print("<input name=\"" + escapeAttribute(field.name) + "\" type=\"text\" value=\"" + escapeAttribute(field.value) + "\" " + styleOf(field, writeBounds) + "/>");
	}
	
	private String quoteHref(String href) {
		// An href with a newline is read as a submit spec of url, target and method lines and
		// becomes a javascript: call; the return value includes the surrounding quotes.
		if (href.indexOf('\n') >= 0) // submit call
			return "\"javascript:" + escapeAttribute(buildSubmitCall(href)) + "\"";
		else return "\"" + escapeAttribute(href) + "\"";
	}

	private static String escapeAttribute(String s) {
		// Null stays null; otherwise the five characters that could end a quoted attribute or open
		// a tag are turned into entities.
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String escapeScriptString(String s) {
		// Prepares text for a single-quoted script string: backslash, quotes and line breaks are
		// backslash-escaped, and %, < and > become hex escapes, so none of them appears raw. A
		// null argument would throw.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Example: "/save\n\nget" gives submitXDocForm('/save','get','_blank'), because the empty
	 * second line keeps the default target. Any method other than exactly "get", including "GET",
	 * becomes post, so the method needs no escaping.
	 */
	private String buildSubmitCall(String option) {
		StringBuffer call = new StringBuffer("submitXDocForm('");
		String[] settings = option.split("\n");
		String url = "";
		String targetName = "_blank";
		String method = "post";
		if (settings.length > 0) url = settings[0];
		if (settings.length > 1 && settings[1].length() > 0) targetName = settings[1];
		if (settings.length > 2) {
			method = settings[2];
			if (!method.equals("get"))
				method = "post";
		}
		call.append(escapeScriptString(url));
		call.append("','" + method);
		call.append("','" + escapeScriptString(targetName));
		call.append("')");
		return call.toString();
	}

	private void writeElement(PrintWriter out, Cell2 element, boolean writeBounds) {
		// Lines become a bare rule, and tables and inputs go to their own writers; data cells,
		// images, the listed graphic kinds and plain spans are handled below.
		if (element instanceof ArrowLine) {
			out.print("<hr>");
			return;
		}
		else if (element instanceof TableElement) {
			writeTable(out, (TableElement) element, writeBounds);
			return;
		}
		else if (element instanceof InputElement) {
			writeFormField(out, (InputElement) element, writeBounds);
			return;
		}
		Cell2 e = element;
		if (e instanceof DataCell) {
			DataCell dataCell = (DataCell) e;
			out.print("<td ");
			if (dataCell.colSpan > 1) out.print(" colspan=" + dataCell.colSpan + " ");
			if (dataCell.rowSpan > 1) out.print(" rowspan=" + dataCell.rowSpan + " ");
			// The td takes its style from resolveInner(), so the inner element's border and fill
			// decorate the cell.
			out.print(buildStyle(dataCell.resolveInner(), writeBounds, true));
		}
		else if (e instanceof ImageElement) {
			ImageElement imageElement = (ImageElement) e;
			if (imageElement.imageData.length() > 0) {
				// A "BASE64:" prefix (7 characters) is stripped and the rest embedded as a PNG
				// data URI; any other value is used as the source as it stands.
				if (imageElement.imageData.startsWith("BASE64:")) 
				    out.print("<img src=\"data:image/png;base64," + escapeAttribute(imageElement.imageData.substring(7)) + "\" ");
				else out.print("<img src=\"" + escapeAttribute(imageElement.imageData) + "\" ");
			}
			else out.print("<img ");
			out.print(styleOf(e, writeBounds));
			out.print("/>");
			return;
		}
		else if (e instanceof ChartItem
				|| e instanceof BarcodeElement 
				|| e instanceof ExtElement 
				|| e instanceof PolygonElement
				|| e instanceof ArcConstants
				|| e instanceof PatternShape
				|| e instanceof CheckboxCell
				|| e instanceof GroupRef) {
		    // These kinds are rendered to an image and the encoded result becomes the src; they
		    // get no position or size style.
		    out.print("<img src=\"" + ImageUtil.encode((Image) Cell2.toImage(e)) + "\" />");
			return;
		}
		else {
			// No link is opened for an empty href or the literal "$SIGN$"; the same test at the
			// end closes it. Data cells never reach this branch, so they never open one.
			if (e.href.length() > 0 && !e.href.equals("$SIGN$"))
			    out.print("<a href=" + quoteHref(e.href) + ">");
		    out.print("<span ");
			out.print(styleOf(e, writeBounds));
		}
	    out.print(">");
		if (e instanceof DataCell && ((DataCell) e).resolveInner() != e) {
			// the cell delegates its content to an inner element, drawn without its own border
			Cell2 inner = ((DataCell) e).resolveInner();
			// The inner element takes the cell's computed size, and its border color is restored
			// in finally even if writing it throws.
			inner.width = e.width;
			inner.height = e.height;
			Color borderColor = inner.lineColor;
			try {
				inner.lineColor = null;
				writeElement(out, inner, false);
			}
			finally {
				inner.lineColor = borderColor;
			}
		}
		else {				
		    // Child paragraphs flow, and child cells are written with absolute bounds; other child
		    // types are skipped.
		    for (int i = 0; i < e.children.size(); i++) {
		    	Element3 child = (Element3) e.children.get(i);
		    	if (child instanceof Paragraph2)
		    		writeSection(out, (Paragraph2) child);
		    	else if (child instanceof Cell2)
		    		writeElement(out, (Cell2) child, true);
		    }
		}
		if (e instanceof DataCell)
		    out.print("</td>");
		else {
		    out.println("</span>");
		}
		if (!(e instanceof DataCell) && e.href.length() > 0 && !e.href.equals("$SIGN$"))
			out.println("</a>");
	}	

	private void writeTextRun(PrintWriter out, TextRun2 textRun) {
		// An empty run still writes a non-breaking space. Emptiness is tested on the text field,
		// but the output comes from getText().
		if (textRun.text.length() > 0) {
			StringBuffer style = new StringBuffer();
			style.append("<span style=\"");
			if (textRun.verticalAlign != null) {
				if (textRun.verticalAlign.equals("top")) style.append("vertical-align:top;");
				else if (textRun.verticalAlign.equals("center")) style.append("vertical-align:middle;");					
			}
			style.append("font-family:" + XFont.toWinName(textRun.fontName) + ";");
			style.append("font-size:" + textRun.context.toPixels(textRun.fontSize) + "px;");
			if (textRun.bold) style.append("font-weight:bold;");
			if (textRun.italic) style.append("font-style:italic;");
			// Underline wins over strike-through when both are set.
			if (textRun.underline > 0) style.append("text-decoration:underline;");
			else if (textRun.strike) style.append("text-decoration:line-through;");
			if (textRun.color != null) {
				style.append("color:" + ColorUtil.toHexString(textRun.color, false) + ";");
			}
			if (textRun.background != null)
				style.append("background-color:" + ColorUtil.toHexString(textRun.background, false) + ";");
			style.append("\">");
			// The link sits inside the styled span, so the link text keeps the run's font and
			// color.
			if (textRun.link.length() > 0)
			    style.append("<a href=" + quoteHref(textRun.link) + ">");
			style.append(StringUtil.escapeHtml(textRun.getText()));
			if (textRun.link.length() > 0)
			    style.append("</a>");
			style.append("</span>");
			out.print(style.toString());
		}					
		else out.print("&nbsp;");
	}
	
	/**
	 * Wraps one element's children in a minimal page with no form or script; cells are written
	 * with absolute bounds, as in writeElement.
	 */
	public String toHtml(Cell2 element) {

		StringWriter w = new StringWriter();
		PrintWriter out = new PrintWriter(w);
		out.println("<html>");
		out.println("<head>");
		out.println("<title>XDOC</title>");
		out.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		out.println("<meta name=\"Generator\" content=\"XDOC 11.3.5\">");
		out.println("<meta name=\"DateTime\" content=\"" + DateUtil.now() + "\">");
		out.println("</head>");
		out.println("<body>");
		out.flush();

		// write children
		for (int i = 0; i < element.children.size(); i++) {
			Element3 child = (Element3) element.children.get(i);
			if (child instanceof Paragraph2)
				writeSection(out, (Paragraph2) child);
			else if (child instanceof Cell2)
				writeElement(out, (Cell2) child, true);
		}
		out.println("</body>");
		out.println("</html>");
		out.flush();
		out.close();
		// Closing a StringWriter-backed writer keeps its buffer, so the text is still read after
		// close.
		return w.toString();
	}

}
