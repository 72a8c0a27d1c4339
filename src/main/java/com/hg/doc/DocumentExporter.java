package com.hg.doc;

import com.hg.swing.BoundedItem;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

/**
 * DocumentExporter provides methods to convert a document to different target formats.
 * 
 *
 */
public class DocumentExporter {
	
	/**
	 * Required static setup for SWF and SVG export.
	 */
	static {
		// These defaults affect every SWF and SVG graphics created later in this JVM, not just the
		// ones made by this class.
		SWFGraphics2D.getDefaultProperties().setProperty(SWFGraphics2D.WRITE_IMAGES_AS, "ZLIB");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.COMPRESS, "false");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE, "XDOC 11.3.5");
	}
	
	/**
	 * Exports the document to the given OutputStream in the specified format.
	 * @param document The document to write
	 * @param type The type of the document to write
	 * @param out The destination stream
	 * @throws HgException if the export fails
	 */
	public static void exportDocument(Document2 document, String type, OutputStream out) throws HgException {
		try {
			VectorGraphics g = null;
			Graphics2D g2 = null;
			boolean isVector = type.equals("pdf") || type.equals("ps");
			// Use one renderer for all pages
			PageRenderer pageRenderer = new PageRenderer(document, !isVector && !(out instanceof ZipOutputStream));
			document.renderer = pageRenderer;
			PageSetup pageSetup = document.getPageSetup();
			int width = pageSetup.getPixelWidth();
			int height = pageSetup.getPixelHeight();
			Dimension size = new Dimension(width, height);
			ByteArrayOutputStream baos = null;
			// Only pdf and ps draw all pages into one multi-page graphics on out. Every other type
			// gets a fresh graphics per page, buffered in baos.
			if(type.equals("pdf")) {
				g = new PDFGraphics2D(out,new Dimension(width,height));
				((MultiPageDocument)g).setMultiPage(true);
			} else if(type.equals("ps")) {
				g = new PSGraphics2D(out,new Dimension(width,height));
				((MultiPageDocument)g).setMultiPage(true);
			}
			if(isVector) {
				g2 = (Graphics2D)g;
				ImageUtil.applyRenderingHints(g2);
				DocumentExporter.applyCreator(g);
				g.startExport();
			}
			
			// Prepare collection of links
			BoundedItem pageLink = null;
			List<BoundedItem> pageLinks = new ArrayList<BoundedItem>();
			List<BoundedItem> imageLinks = new ArrayList<BoundedItem>();
			List<BoundedItem> shapeLinks = new ArrayList<BoundedItem>();
			
			// Generate the pages
			for(int p=0; p<document.pageCount; p++) {
				if(isVector) {
					((MultiPageDocument)g).openPage(new Dimension(width, height), String.valueOf(p+1));
					if(type.equals("swf") || type.equals("tswf")) {
						DocumentExporter.fillBackground(g, width, height);
					}
					pageRenderer.renderPage(g, p);
					((MultiPageDocument)g).closePage();
				} else {
					// Each page after the first needs its own zip entry, named from the page
					// number and type, e.g. "2.svg". Page 0 writes straight into out, so with a
					// zip stream the caller must already have opened its entry. Without a zip
					// stream only page 0 is written, and links of later pages are never collected.
					if(p>0) {
						if(out instanceof ZipOutputStream) {
							((ZipOutputStream)out).closeEntry();
							((ZipOutputStream)out).putNextEntry(new ZipEntry(new StringBuffer().append(p+1).append(".").append(type).toString()));
						} else {
							// only the first page is written without a zip stream
							break;
						}
					}
					baos = new ByteArrayOutputStream();
					// Any type other than pdf, ps, swf, tswf, svg or emf leaves g unset, so the
					// export fails and is reported as an HgException.
					if(type.equals("swf") || type.equals("tswf")) {
						g = new SWFGraphics2D(baos,size);
					} else if(type.equals("svg")) {
						g = new SVGGraphics2D(baos,size);
						g.setDeviceIndependent(true);
						// text drawn with drawString stays text in the svg
						Properties text = new Properties();
						text.setProperty(SVGGraphics2D.TEXT_AS_SHAPES, "false");
						((SVGGraphics2D)g).setProperties(text);
					} else if(type.equals("emf")) {
						g = new EMFGraphics2D(baos,size);
					}
					g2 = (Graphics2D)g;
					ImageUtil.applyRenderingHints(g2);
					DocumentExporter.applyCreator(g);
					g.startExport();
					if(type.equals("swf")) {
						DocumentExporter.fillBackground(g, width, height);
					}
					pageRenderer.renderPage(g, p);
					g.dispose();
					// The buffer is complete only after endExport, so the bytes are read from baos
					// after this call, never before.
					g.endExport();

					if(type.equals("svg")) {
						DocumentExporter.writeSvgDocument(out, 
								new ByteArrayInputStream(baos.toByteArray()), pageRenderer.links);
					} else {
						out.write(baos.toByteArray());
					}
					out.flush();
				}
				// The renderer's link lists hold only the page just rendered. Each item is stamped
				// with that page index before collection, so ZipPageWriter can place it.
				for(int i=0; i<pageRenderer.links.size(); i++) {
					pageLink = (BoundedItem)pageRenderer.links.get(i);
					pageLink.page = p;
					pageLinks.add(pageLink);
				}
				for(int i=0; i<pageRenderer.imageLinks.size(); i++) {
					pageLink = (BoundedItem)pageRenderer.imageLinks.get(i);
					pageLink.page = p;
					imageLinks.add(pageLink);
				}
				for(int i=0; i<pageRenderer.shapeLinks.size(); i++) {
					pageLink = (BoundedItem)pageRenderer.shapeLinks.get(i);
					pageLink.page = p;
					shapeLinks.add(pageLink);
				}
			}
			if(isVector) {
				g.dispose();
				g.endExport();
			} else if(out instanceof ZipOutputStream) {
				// With no document background, an empty back.swf entry is still written. Only swf
				// gets a white fill; other types, such as tswf, leave it unfilled.
				if(document.hasBackground()==false) {
					// Write empty background movie
					((ZipOutputStream)out).closeEntry();
					((ZipOutputStream)out).putNextEntry(new ZipEntry("back.swf"));
					baos = new ByteArrayOutputStream();
					g = new SWFGraphics2D(baos,size);
					g2 = (Graphics2D)g;
					ImageUtil.applyRenderingHints(g2);
					g.startExport();
					if(type.equals("swf")) {
						DocumentExporter.fillBackground(g, width, height);
					}
					g.dispose();
					g.endExport();

					if(type.equals("svg")) {
						DocumentExporter.writeSvgDocument(out, 
								new ByteArrayInputStream(baos.toByteArray()), null);
					} else {
						out.write(baos.toByteArray());
					}
					out.flush();
				}
				ZipPageWriter.writePages(((ZipOutputStream)out), document, width, height, pageLinks, imageLinks, shapeLinks);
			}
			out.flush();
			// This also closes the caller's stream, which for a ZipOutputStream finishes the
			// archive.
			out.close();
		} catch(Exception e) {
			throw new HgException(e);
		}
	}
	
	private static void writeSvgDocument(OutputStream out, InputStream in, List pageLinks) throws Exception {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setTrimText(true);
		XMLWriter writer = new XMLWriter(out, format);
		Document svg = DocumentExporter.buildDocument(in, pageLinks, false);
		writer.write(svg);
		writer.flush();
		out.flush();
	}
	
	/**
	 * Adds the creator name to the given VectorGraphics that supports Creator setup, 
	 * e.g. PDFGraphics
	 * @param g The graphics
	 */
	private static void applyCreator(VectorGraphics g) {
		g.setCreator(DocumentExporter.creatorString());
	}
	
	/**
	 * Returns the creator string.
	 * @return the creator string
	 */
	private static String creatorString() {
		// The suffix is added after a space only when it is non-empty.
		return new StringBuffer("XDOC 11.3.5").
		append(BuildInfo.CREATOR_SUFFIX.length()>0?new StringBuffer(" ").append(BuildInfo.CREATOR_SUFFIX).toString():"").
		toString();
	}
	
	/**
	 * Fills the background of a new page before any content is drawn.
	 * @param g2 The graphics to fill
	 * @param w The page width
	 * @param h The page height
	 */
	private static void fillBackground(VectorGraphics g2, int w, int h) {
		g2.setColor(Color.WHITE);
		g2.setStroke(new BasicStroke(4));
		// The fill extends 2 pixels beyond the page size so that no unfilled edge remains.
		g2.fillRect(0,0,w+2,h+2);
	}
	
	/**
	 * Converts the given Cell to a SVG string representation.
	 * @param cell the cell to convert
	 * @return the SVG string
	 */
	public static String toSvgString(Cell2 cell) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		SVGGraphics2D g = new SVGGraphics2D(baos, new Dimension(cell.width, cell.height));
		g.setDeviceIndependent(true);
		g.startExport();
		cell.paint(g);
		g.dispose();
		g.endExport();
		
		try {
			StringWriter writer = new StringWriter();
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setTrimText(true);
			XMLWriter w = new XMLWriter(writer, format);
			Document doc = DocumentExporter.buildDocument(new ByteArrayInputStream(baos.toByteArray()), null, false);
			w.write(doc);
			w.close();
			return writer.toString();
		} catch(Exception e) {
			// Any failure while building or writing the XML yields an empty string instead of an
			// exception.
			return "";
		}
	}
	
	/**
	 * Builds an XML document for the given SVG source.
	 * Appends links from the given links list to the resulting document.
	 * Replaces the creator information in the svg root node.
	 * @param in The InputStream with the SVG source
	 * @param links The list of BoundedItem with links
	 * @param removeScripts whether open path segments get closed
	 * @return the resulting XML document.
	 * @throws DocumentException
	 */
	public static Document buildDocument(InputStream in, List links, boolean removeScripts) throws DocumentException {
		Document doc = XmlUtil.createSAXReader().read(in);
		Element svgRoot = doc.getRootElement();

		// Replace creator text
		Element desc = svgRoot.element("desc");
		if(desc != null) {
			// The desc element, if present, is overwritten so it always carries this creator
			// string.
			desc.setText(creatorString());
		}
		
		// Remove comments
		Iterator it = doc.nodeIterator();
		// The document's own node iterator only sees top-level nodes. Comments inside the svg
		// element are removed by processElements.
		List toRemove = new ArrayList();
		while(it.hasNext()) {
			Object n = it.next();
			if(n instanceof Comment) {
				toRemove.add(n);
			}
		}
		for(int i=0; i<toRemove.size(); i++) {
			doc.remove((Node)toRemove.get(i));
		}
		
		DocumentExporter.processElements(svgRoot, removeScripts);
		
		// Append link elements (using the <a> tag)
		BoundedItem pageLink = null;
		if(links != null) {
			for(int i=0; i<links.size(); i++) {
				pageLink = (BoundedItem)links.get(i);
				
				Element e = svgRoot.addElement("a");
				e.addAttribute("xlink:href", pageLink.value);
				// Only the text before the first newline becomes the href. An optional second line
				// names the target frame.
				String[] parts = pageLink.value.split("\n");
				e.addAttribute("xlink:href", parts[0]);
				if(parts.length>1) {
					// Target frame is defined
					e.addAttribute("target", parts[1]);
				} else {
					// No target defined, use default target blank
					e.addAttribute("target", "_blank");
				}
				
				// The path is fully transparent, so the link area can be clicked without changing
				// how the page looks.
				Element rect = e.addElement("path");
				rect.addAttribute("fill-opacity","0");
				rect.addAttribute("stroke-opacity","0");
				rect.addAttribute("d", PathDataEncoder.encode(pageLink.shape));
			}
		}
		
		return doc;
	}
	
	/**
	 * Removes comments and rewrites the path elements in the given element and its children.
	 * @param e the element to process
	 */
	private static void processElements(Element e, boolean removeScripts) {
		// Remove comments
		Iterator it = e.nodeIterator();
		// Comments are collected first and removed after the loop, so the node list is not changed
		// while it is being iterated.
		List toRemove = new ArrayList();
		while(it.hasNext()) {
			Object n = it.next();
			if(n instanceof Comment) {
				toRemove.add(n);
			} else if("path".equals(((Node)n).getName())) {
				// This only rewrites direct children. Deeper paths are reached by the recursion
				// below.
				DocumentExporter.rewritePathData((Element)n, removeScripts);
			}
		}
		for(int i=0; i<toRemove.size(); i++) {
			e.remove((Node)toRemove.get(i));
		}
		
		it = e.elementIterator();
		while(it.hasNext()) {
			DocumentExporter.processElements((Element)it.next(), removeScripts);
		}
	}
	
	/**
	 * Shortens the numbers in the SVG path data d to one decimal digit and,
	 * if requested, closes every open segment with ClosePath.
	 * @param e the path element
	 * @param removeScripts whether open segments get closed
	 */
	private static void rewritePathData(Element e, boolean removeScripts) {
		String data = e.attributeValue("d", "");
		StringBuffer result = new StringBuffer();
		boolean closed = true;
		for(int i=0; i<data.length(); i++) {
			char c = data.charAt(i);
			// With removeScripts, every M or m starts a segment and closes the one before it. So
			// "M0 0 L1 1 M2 2" becomes "M0 0 L1 1 Z M2 2 Z". A lowercase z is written as Z.
			if(removeScripts) {
				// Move got a new segment
				if(c=='M' || c=='m') {
					// Previous segment got closed
					if(!closed) {
						result.append("Z ");
					}
					closed = false;
				}
				// Segment is closed
				if(c=='Z' || c=='z') {
					c = 'Z';
					closed = true;
				}
			}
			result.append(c);
			// Keep only one digit after the decimal point
			if(c=='.') {
				// Keeps exactly one digit after the point and drops the rest of the number up to
				// the next space, so "M 12.345 6.78 L" becomes "M 12.3 6.7 L". This truncates
				// rather than rounds, and it relies on numbers being separated by spaces: anything
				// between the digit and the next space is lost, and with no later space the rest
				// of the data is dropped.
				result.append(data.charAt(++i));
				// Skip chars until the next space
				while(i<data.length()) {
					if(data.charAt(i)==' ') {
						result.append(' ');
						break;
					}
					i++;
				}
			}
		}
		// If segment is not closed
		if(removeScripts) {
			if(!closed) {
				result.append(" Z");
			}
		}
		e.addAttribute("d", result.toString());
	}
	
	public static void writeHtmlDocument(Document2 document, OutputStream out, String context) throws Exception {
		// Determine document size
		PageSetup pageSetup = document.getPageSetup();
		int w = pageSetup.getPixelWidth();
		int h = pageSetup.getPixelHeight();
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

		writer.println("<!DOCTYPE html>");
		writer.println("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		writer.println("<head>");
		writer.println(new StringBuffer().append("<title>").append(StringUtil.escapeHtml(document.getAttribute("title", "XDOC"))).append("</title>").toString());
		// the page is XHTML as well (an EPUB page); without a context (EPUB) it has no icon and no print on load
		if(context != null)
			writer.println(new StringBuffer().append("<link rel=\"shortcut icon\" href=\"").append(StringUtil.escapeHtml(context)).append("/favicon.ico\" />").toString());
		writer.println("<meta charset=\"utf-8\"/>");
		writer.println("<meta name=\"Generator\" content=\"XDOC 11.3.5\"/>");
		writer.println(new StringBuffer().append("<meta name=\"DateTime\" content=\"").append(DateUtil.now()).append("\"/>").toString());
		writer.println("<style type=\"text/css\">");
		writer.println("body {");
		writer.println("	padding: 0;");
		writer.println("	line-height: 0;");
		writer.println("	text-align: center;");
		writer.println("}");
		writer.println("@media screen {");
		writer.println("	body {");
		writer.println("		margin: 5px;");
		writer.println("		background:gray;");
		writer.println("	}");
		writer.println("	svg {");
		writer.println("		margin: 5px;");
		writer.println("		background:white;");
		writer.println("	}");
		writer.println("}");
		writer.println("@media print {");
		writer.println("	@page {");
		writer.println("		margin: 0px;");
		writer.println("		padding: 0px;");
		writer.println("		border: 0px;");
		// convert document size in pixels to mm size: 1px == 1/96th of 1in
		writer.println(new StringBuffer("		size: ").append(Math.round(w / 3.78)).append("mm ").append(Math.round(h / 3.78)).append("mm;").toString());
		writer.println("	}");
		writer.println("	body {");
		writer.println("		margin: 0px;");
		writer.println("		background:white;");
		writer.println("	}");
		writer.println("	svg {");
		writer.println("		margin: 0px;");
		writer.println("		page-break-after:always;");
		writer.println("		background:white;");
		writer.println("	}");
		writer.println("}");
		writer.println("</style>");
		writer.println("</head>");
		writer.flush();
		
		writer.println("<body>");
		PageRenderer pageRenderer = new PageRenderer(document);
		document.renderer = pageRenderer;

		VectorGraphics g = null;
		Graphics2D g2 = null;
		ByteArrayOutputStream baos = null;
		Dimension size = new Dimension(w, h-5); // subtract 5 pixels
		
		OutputFormat format;
		XMLWriter w2;
		baos = new ByteArrayOutputStream();
		format = OutputFormat.createPrettyPrint();
		format.setIndent(false);
		format.setNewlines(false);
		format.setPadText(false);
		for(int p=0; p<document.pageCount; p++) {
			// The same buffer serves every page, so it is cleared before each page's SVG is
			// written.
			baos.reset();
			g = new SVGGraphics2D(baos,size);
			g2 = (Graphics2D)g;
			ImageUtil.applyRenderingHints(g2);
			DocumentExporter.applyCreator(g);
			g.startExport();
			pageRenderer.renderPage(g, p);
			g.dispose();
			g.endExport();
			
			baos.flush();
			
			w2 = new XMLWriter(writer, format) {
			    // An XML declaration may not appear inside the HTML body, so each inline svg is
			    // written without one.
			    protected void writeDeclaration() throws IOException {
			        // suppress XML declaration
			    }
			};
			w2.write(DocumentExporter.buildDocument(new ByteArrayInputStream(baos.toByteArray()), null, false));
			w2.flush();
			writer.println();
			writer.flush();
		}
		if(context != null) {
			writer.println("<script type=\"text/javascript\">");
			writer.println("window.onload = function() {");
			writer.println("	window.print();");
			writer.println("};");
			writer.println("</script>");
		}
		writer.println("</body>");
		writer.println("</html>");
		writer.flush();
		writer.close();
	}
}
