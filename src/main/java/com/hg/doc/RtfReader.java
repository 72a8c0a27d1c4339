/*
 * Converts RTF into a Document2 by letting Swing's RTFEditorKit parse it into a
 * DefaultStyledDocument and then copying that model across. Both entry points read into a fresh
 * styled document and share convertDocument. That method maps paragraph alignment and indent, and
 * per-run colour, font, weight, slant, underline and size. Any parse or conversion exception
 * surfaces as HgException.
 */
package com.hg.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * This class is able to read a RTF file.
 * It reads the data into a new document.
 */
public class RtfReader
{
	/**
	 * Reads the RTF from the inputstream into a document.
	 * The stream is not closed in the method.
	 */
	public static Document2 fromStream(InputStream istr)
	throws HgException
	{
		RTFEditorKit ed = new RTFEditorKit();
		DefaultStyledDocument doc = new DefaultStyledDocument();
		try
		{
			ed.read(istr, doc, 0);
		}
		catch(Exception ex)
		{
			throw new HgException(ex);
		}
		return convertDocument(doc);
	}

	/**
	 * Reads the RTF from the reader into a document.
	 * The reader is not closed in the method.
	 */
	public static Document2 fromReader(Reader r)
	throws HgException
	{
		RTFEditorKit ed = new RTFEditorKit();
		DefaultStyledDocument doc = new DefaultStyledDocument();
		try
		{
			ed.read(r, doc, 0);
		}
		catch(Exception ex)
		{
			throw new HgException(ex);
		}
		return convertDocument(doc);
	}

	/**
	 * Only the first root element is walked; each of its children becomes one Paragraph2 with line
	 * spacing 4, added even when it holds no text.
	 */
	private static Document2 convertDocument(DefaultStyledDocument doc)
	throws HgException
	{
		try
		{
			Document2 ddoc = new Document2();
			Element[] ee = doc.getRootElements();
			if (ee.length > 0)
			{
				for (int i = 0; i < ee[0].getElementCount(); i++)
				{
					Element e = ee[0].getElement(i);
					Paragraph2 par = new Paragraph2(ddoc);
					par.lineSpacing = 4;
					AttributeSet attset = e.getAttributes();
					Enumeration attnames = attset.getAttributeNames();
					while (attnames.hasMoreElements())
					{
						Object o = attnames.nextElement();
						String s = o.toString();
						Object val = attset.getAttribute(o); 
						// Alignment 1 gives center and 2 gives right; any other value leaves the
						// paragraph's default align.
						if (s.equals("Alignment"))
						{
							if (val.toString().equals("1"))
							{
								par.align = "center";
							}
							else if (val.toString().equals("2"))
							{
								par.align = "right";
							}
						}
						else if (s.equals("LeftIndent"))
						{
							// The indent is parsed as a double and truncated, so 36.5 becomes 36.
							par.indent = (int) Double.parseDouble(val.toString());
						}
					}
					ddoc.paragraphs.add(par);
					for (int j = 0; j < e.getElementCount(); j++)
					{
						Element e2 = e.getElement(j);
						String t = doc.getText(e2.getStartOffset(), e2.getEndOffset() - e2.getStartOffset());
						// Each run's text is cut from the styled document by offsets; a trailing
						// newline is dropped and runs left empty are skipped.
						if (t.endsWith("\n"))
							t = t.substring(0, t.length() - 1);
						if (t.length() != 0)
						{
							TextRun2 tr = new TextRun2(ddoc);
							tr.setText(t);
							par.children.add(tr);
							AttributeSet attset2 = e2.getAttributes();
							Enumeration attnames2 = attset2.getAttributeNames();
							while (attnames2.hasMoreElements())
							{
								Object o2 = attnames2.nextElement();
								String s2 = o2.toString(); 
								Object val2 = attset2.getAttribute(o2);
								if (s2.equals("foreground"))
								{
									tr.color = (Color) val2;
								}
								else if (s2.equals("family"))
								{
									tr.fontName = XFont.toInnerName(val2.toString());
								}
								else if (s2.equals("bold") && val2.toString().equals("true"))
								{
									tr.bold = true;
								}
								else if (s2.equals("italic") && val2.toString().equals("true"))
								{
									tr.italic = true;
								}
								else if (s2.equals("underline") && val2.toString().equals("true"))
								{
									tr.underline = 1;
								}
								else if (s2.equals("size"))
								{
									// Font size is stored 4 larger than the RTF size, so size 12
									// becomes 16.
									tr.fontSize = Integer.parseInt(val2.toString()) + 4;
								}
							}
						}
					}
				}
				return ddoc;
			}
			// With no root elements the new document is returned empty.
			return ddoc;
		}
		catch(Exception ex)
		{
			throw new HgException(ex);
		}
	}

	public static Document2 fromString(String pos)
	throws HgException
	{
		return RtfReader.fromReader(new StringReader(pos));
	}

}
