/*
 * Reads a PowerPoint stream through Apache POI HSLF into a Document2 shown in "slide" view, sized
 * to the slide page with zero margins. Master-sheet shapes of the first slide go into the document
 * body; each slide becomes one paragraph holding a single Cell2 that contains the slide's
 * converted shapes. convertShape maps each POI shape to a document element by its type, recursing
 * into groups, and appendTextRuns turns its text into paragraphs and styled runs. Any exception is
 * rethrown wrapped in HgException.
 */
package com.hg.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * An importer for Microsoft PowerPoint documents.
 *
 */
public class SlideShowImporter
{
	/**
	 * Creates a document with slides.
	 * @param stream The input stream
	 * @param model The data model
	 * @return The new document
	 * @throws Exception If an error occurs
	 */
	public Document2 importSlides(InputStream stream, Map model) throws Exception
	{
		try 
		{
			Document2 doc = new Document2();
			doc.properties.put("view", "slide");
			HSLFSlideShow hslfshow = new HSLFSlideShow(stream);
			SlideShow show = new SlideShow(hslfshow);

			PageSetup setup = doc.getPageSetup();
			setup.width = show.getPageSize().width;
			setup.height = show.getPageSize().height;
			setup.setAllMargins(0);
			
			// one cell per slide; the master shapes of the first slide go to the body

			Slide[] slides = show.getSlides();
			// When the options are limited, the loop stops at the second slide, so only the first
			// slide is imported.
			boolean masterOnly = ConvertOptions.isLimited(model);

			for (int i = 0; i < slides.length; i++)
			{
				if (i == 0)
				{
					// Master shapes are converted without text, so placeholder text from the
					// master is not copied.
					Shape[] shapes = slides[i].getMasterSheet().getShapes();
					for (int j = 0; j < shapes.length; j++)
					{
						Cell2 field = convertShape(doc, shapes[j], false, false);
						if (field != null)
							doc.body.children.add(field);
					}
				}
				else if (masterOnly) // only the first slide is wanted
				{
					break;
				}
					
				// The slide cell fills the printable area and has no border line.
				Cell2 slide = new Cell2(doc);
				slide.lineColor = null;
				slide.width = doc.getPageSetup().getPrintableWidth();
				slide.height = doc.getPageSetup().getPrintableHeight();
				
				Paragraph2 para = new Paragraph2(doc);
				para.children.add(slide);
				doc.paragraphs.add(para);
				
				Shape[] shapes = slides[i].getShapes();

				for (int j = 0; j < shapes.length; j++)
				{
					// Only the first shape of each slide is flagged, which gives its first
					// paragraph an indent of 1.
					Cell2 field = convertShape(doc, shapes[j], j == 0, true);
					if (field != null)
						slide.children.add(field);
				}
			}			
			
			// The title is the string form of the first paragraph, the one holding the first slide
			// cell.
			if (doc.paragraphs.size() > 0)
				doc.properties.put("title", doc.paragraphs.get(0).toString());
			
			MetadataCopier.copyMetadata(doc, hslfshow.getSummaryInformation());
					
			return doc;
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}
	
	private Cell2 convertShape(Document2 doc, Shape shape, boolean isFirst, boolean processText)
	{
		Cell2 converted = null;

		// Pictures are rasterised: the shape is drawn into a white RGB image of its outline
		// bounds, translated so the top-left corner lands at 0,0. Drawing errors are ignored,
		// leaving a white image; a zero-sized outline makes the image constructor throw, which
		// ends the import.
		if (shape instanceof Picture)
		{
			ImageElement image = new ImageElement(doc);
			Rectangle bounds = shape.getOutline().getBounds();
			image.lineColor = null; // no border line
			image.fillColor = Color.white;
			image.x = bounds.x;
			image.y = bounds.y;
			image.width = bounds.width;
			image.height = bounds.height;
			BufferedImage bufferedImage = new BufferedImage(
				image.width, image.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = (Graphics2D)bufferedImage.getGraphics();
			g2.setColor(Color.white);
			g2.fill(new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()));
			g2.translate(-bounds.x, -bounds.y);
			try {
				shape.draw(g2);
			} catch (Exception e) {
				//ignore
			}
			image.imageData = ImageUtil.encode((Image) bufferedImage);
			converted = image;
		}
		else if (shape instanceof TextShape)
		{
			TextShape textShape = (TextShape)shape;
			java.awt.Shape outline = shape.getOutline();
			// Rectangular outlines become a plain Cell2, ellipses an ArcConstants, and any other
			// outline a PatternShape carrying the encoded path; all take their bounds from the
			// anchor.
			if (isRectangle(outline))
			{
				converted = new Cell2(doc);
			}
			else if (outline instanceof Ellipse2D)
			{
				converted = new ArcConstants(doc);
			}
			else
			{
				PatternShape pattern = new PatternShape(doc);
				pattern.path = PathDataEncoder.encode(outline);
				converted = pattern;
			}
			converted.setBounds(textShape.getAnchor());
			converted.lineColor = null; // no border line
			converted.fillColor = textShape.getFillColor();
			if (processText)
			{
				TextRun textRun = textShape.getTextRun();
				if (textRun != null)
					appendTextRuns(converted, textRun, isFirst);
			}
		}
		else if (shape instanceof ShapeGroup)
		{
			// Groups become a borderless container named "__blank" framed by the group anchor.
			ShapeGroup group = (ShapeGroup)shape;
			converted = new Cell2(doc);
			converted.name = "__blank";
			converted.lineColor = null;

			// frame of the group
			converted.setBounds(group.getAnchor());
				
			Shape[] shapes = group.getShapes();
			
			for (int i = 0; i < shapes.length; i++)
			{
				Cell2 field = convertShape(doc, shapes[i], isFirst, processText);
				if (field != null)
				{
					converted.children.add(field);
					// Children are moved to coordinates relative to the group frame; with a group
					// at x 100 and a child at x 130, the child ends up at x 30.
					field.x -= converted.x;
					field.y -= converted.y;
				}
			}
		}
		else if (shape instanceof Line)
		{
			Line line = (Line) shape;
			// End points are truncated to int.
			Line2D outline = (Line2D) line.getOutline();
			
			ArrowLine conv = new ArrowLine(doc);
			conv.lineColor = line.getLineColor();
			conv.startX = (int) outline.getX1();
			conv.startY = (int) outline.getY1();
			conv.endX = (int) outline.getX2();
			conv.endY = (int) outline.getY2();
			converted = conv;
		}
		else
		{
			// Any other shape keeps its outline as an encoded path inside its anchor bounds.
			java.awt.Shape outline = shape.getOutline();
			PatternShape pattern = new PatternShape(doc);
			pattern.setBounds(shape.getAnchor());
			pattern.path = PathDataEncoder.encode(outline);
			converted = pattern;
		}
		return converted;
	}
	
	/**
	 * Accepts Rectangle2D directly; otherwise needs exactly five move/line points whose edges
	 * alternate horizontal and vertical, starting horizontal, such as (0,0) (10,0) (10,5) (0,5)
	 * (0,0). A path starting with a vertical edge, any curve or a sixth point is rejected; close
	 * segments are ignored.
	 */
	private boolean isRectangle(java.awt.Shape outline)
	{
		if (outline instanceof Rectangle2D) return true;
		java.awt.geom.PathIterator it = outline.getPathIterator(null);
		Point2D.Double[] points = new Point2D.Double[5];
		int count = 0;
		while (!it.isDone())
		{
			double[] pos = new double[6];
			int type = it.currentSegment(pos);
			switch (type)
			{
			case PathIterator.SEG_MOVETO:
				if (count > 4) return false;
				points[count++] = new Point2D.Double(pos[0], pos[1]);
				break;
			case PathIterator.SEG_LINETO:
				if (count > 4) return false;
				points[count++] = new Point2D.Double(pos[0], pos[1]);
				break;
			case PathIterator.SEG_QUADTO:
				return false;
			case PathIterator.SEG_CUBICTO:
				return false;
			}
			it.next();
		}
		if (count == 5
			&& points[0].y == points[1].y
			&& points[1].x == points[2].x
			&& points[2].y == points[3].y
			&& points[3].x == points[4].x)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Adds one paragraph to the field and appends a TextRun2 for each non-empty rich run, copying
	 * bold, italic, shadow, strike, underline, font, size and colour. Runs containing newlines
	 * open further paragraphs, and later runs continue in the last one.
	 */
	private void appendTextRuns(
		Cell2 field,
		TextRun textRun,
		boolean isFirst)
	{
		Document2 doc = field.context;
		RichTextRun[] rtRuns = textRun.getRichTextRuns();
		Hyperlink[] links = textRun.getHyperlinks();
		
		Paragraph2 para = new Paragraph2(doc);
		if (isFirst) para.indent = 1;
		field.children.add(para);
		for (int i = 0; i < rtRuns.length; i++)
		{
			String text;
			
			// A run whose text cannot be read counts as empty and is skipped.
			try {
				text = rtRuns[i].getText();
			} catch (Exception e) {
				text = "";
			}
			
			if (text == null)
				continue;
			if (text.length() == 0)
				continue;
			
			TextRun2 match = new TextRun2(doc);
			para.children.add(match);
			
			match.bold = rtRuns[i].isBold();
			match.italic = rtRuns[i].isItalic();
			match.shadow = rtRuns[i].isShadowed();
			match.strike = rtRuns[i].isStrikethrough();
			match.underline = rtRuns[i].isUnderlined() ? 1 : 0;
			// Center and right are taken over; any other value leaves the alignment unchanged. The
			// last run of a paragraph wins.
			if (rtRuns[i].getAlignment() == TextShape.AlignCenter)
				para.align = "center";
			else if (rtRuns[i].getAlignment() == TextShape.AlignRight)
				para.align = "right";
			if (rtRuns[i].isBullet())
			{
				// A bullet run gives the current paragraph a bullet prefix.
				para.prefix = "\u25CF";
			}
			match.fontName = XFont.toInnerName(rtRuns[i].getFontName());
			match.fontSize = rtRuns[i].getFontSize();
			match.color = rtRuns[i].getFontColor();
			
			match.setText(rtRuns[i].getText());
			
			if (match.text.indexOf("\n") >= 0)
			{
				// "a\nb" leaves "a" in this run and adds a new paragraph with a run "b" that
				// copies the run's attributes. Trailing newlines add nothing, since split drops
				// trailing empty strings.
				String[] lines = match.text.split("\n");
				if (lines.length > 0) match.text = lines[0];
				
				for (int j = 1; j < lines.length; j++)
				{
					Paragraph2 next = new Paragraph2(doc, para.getAttributes());
					field.children.add(next);
					TextRun2 m = new TextRun2(doc, match.getAttributes());
					next.children.add(m);
					m.text = lines[j];
					para = next;
				}
			}
			
			// A link is taken from the first hyperlink whose title equals the run text exactly,
			// which after splitting is only its first line.
			if (links != null)
			{
				for (int j = 0; j < links.length; j++)
				{
					if (match.text.equals(links[j].getTitle()))
					{
						match.link = links[j].getAddress();
						break;
					}
				}
			}
		}
	}
	
	
}
