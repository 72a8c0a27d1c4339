/*
 * Converts HTML into a Document2 by cleaning it with HtmlCleaner and walking the tag tree depth
 * first. Each tag derives a TextRun2 from its parent's style, so formatting is inherited by
 * copying it down the recursion, and text nodes add runs in that style to the current paragraph.
 * The shared paragraph field is created lazily on the first content and cleared at the start and
 * end of each block tag, so blocks separate paragraphs and an empty block adds none.
 */
package com.hg.doc;

import java.awt.Color;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import com.hg.util.FileHandle;

/**
 * Turns HTML into a document: block tags (p, div, h1-h6, li, tr, ...) start paragraphs, text
 * becomes runs that take b/strong, i/em, u, s/strike, a and font from the tags around them,
 * img becomes an image element and br a line break.
 */
public class DocLoader {

	private final Document2 doc = new Document2();
	private final String baseUrl;
	/**
	 * The paragraph content goes into now; null means the next content opens a new one.
	 */
	private Paragraph2 paragraph;

	private DocLoader(String baseUrl) {
		// A null base becomes empty, which resolve treats as no base at all.
		this.baseUrl = baseUrl == null ? "" : baseUrl;
	}

	public static Document2 readHtml(Reader reader) throws Exception {
		return readHtml(reader, "");
	}

	/**
	 * Relative image sources are resolved against baseUrl (a folder path or URL).
	 */
	public static Document2 readHtml(Reader reader, String baseUrl) throws Exception {
		TagNode root = new HtmlCleaner().clean(reader);
		DocLoader loader = new DocLoader(baseUrl);
		TagNode[] title = root.getElementsByName("title", true);
		if (title.length > 0)
			loader.doc.properties.put("title", title[0].getText().toString().trim());
		TagNode[] body = root.getElementsByName("body", true);
		// Walks the body when there is one, otherwise the whole tree, starting from a default run
		// as the base style.
		loader.addChildren(body.length > 0 ? body[0] : root, new TextRun2(loader.doc));
		return loader.doc;
	}

	/**
	 * Reads an (X)HTML page from a file; its images are taken relative to the page's folder.
	 */
	public static Document2 loadPage(String path) throws Exception {
		Reader r = new InputStreamReader(new FileHandle(path).openStream(), "UTF-8");
		try {
			// Keeps everything up to and including the last slash, counting backslashes as
			// slashes: "docs\page.html" gives "docs\"; with no slash lastIndexOf is -1 and the
			// base is empty.
			String base = path.substring(0, path.replace('\\', '/').lastIndexOf('/') + 1);
			return readHtml(r, base);
		} finally {
			r.close();
		}
	}

	private void addChildren(TagNode node, TextRun2 style) {
		List children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Object o = children.get(i);
			if (o instanceof ContentNode) {
				String text = ((ContentNode) o).toString().replaceAll("&nbsp;", " ").replaceAll("\\s+", " ");
				// Whitespace-only text is kept only inside an open paragraph, so "a <b>b</b>"
				// keeps its space while whitespace between blocks opens no paragraph.
				if (text.trim().length() > 0 || paragraph != null && text.length() > 0)
					addRun(style, decode(text));
			} else if (o instanceof TagNode) {
				addTag((TagNode) o, style);
			}
		}
	}

	private void addTag(TagNode tag, TextRun2 style) {
		String name = tag.getName().toLowerCase();
		if (name.equals("script") || name.equals("style") || name.equals("head"))
			return;
		if (name.equals("br")) {
			addRun(style, "\n");
			return;
		}
		if (name.equals("img")) {
			ImageElement image = new ImageElement(doc);
			image.imageData = resolve(tag.getAttributeByName("src"));
			image.sizeMode = "autosize";
			currentParagraph().children.add(image);
			return;
		}
		// A copy of the inherited style with empty text; flags are set on top, so b inside i gives
		// bold italic.
		TextRun2 run = new TextRun2(style, "");
		if (name.equals("b") || name.equals("strong") || name.equals("th"))
			run.bold = true;
		else if (name.equals("i") || name.equals("em"))
			run.italic = true;
		else if (name.equals("u"))
			run.underline = 1;
		else if (name.equals("a") && tag.getAttributeByName("href") != null)
			run.link = tag.getAttributeByName("href");
		else if (name.equals("font")) {
			if (tag.getAttributeByName("face") != null)
				run.fontName = tag.getAttributeByName("face");
			Color c = parseColor(tag.getAttributeByName("color"));
			if (c != null)
				run.color = c;
		}
		// "h2" gives level 2; "hr" gives 0 because its second character is not a digit.
		int heading = name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1))
				? name.charAt(1) - '0' : 0;
		if (heading > 0) {
			run.bold = true;
			run.fontSize = BuildInfo.headingFontSize(heading);
		}
		boolean block = heading > 0 || isBlock(name);
		if (block)
			paragraph = null;
		addChildren(tag, run);
		// Level and align go to the paragraph open when the block ends, the last one opened inside
		// it; if a nested block closed that one, nothing is set.
		if (block && paragraph != null) {
			paragraph.headingLevel = heading;
			String align = tag.getAttributeByName("align");
			if (align != null)
				paragraph.align = align.toLowerCase();
			paragraph = null;
		}
	}

	private static boolean isBlock(String name) {
		return name.equals("p") || name.equals("div") || name.equals("li") || name.equals("tr")
				|| name.equals("blockquote") || name.equals("pre") || name.equals("dt") || name.equals("dd")
				|| name.equals("center") || name.equals("table") || name.equals("ul") || name.equals("ol");
	}

	private Paragraph2 currentParagraph() {
		if (paragraph == null) {
			paragraph = new Paragraph2(doc);
			doc.paragraphs.add(paragraph);
		}
		return paragraph;
	}

	private void addRun(TextRun2 style, String text) {
		currentParagraph().children.add(new TextRun2(style, text));
	}

	private String resolve(String src) {
		if (src == null)
			return "";
		// Kept as is when there is no base, when a colon follows the first character (a scheme or
		// drive), or when it starts with "/".
		if (baseUrl.length() == 0 || src.indexOf(':') > 0 || src.startsWith("/"))
			return src;
		// A colon past index 1 marks a URL base, joined by concatenation; a drive such as "C:" has
		// its colon at index 1 and gets file path joining.
		if (baseUrl.indexOf(':') > 1)
			return baseUrl + src;
		return new File(baseUrl, src).getPath();
	}

	private static Color parseColor(String s) {
		// Only "#"-prefixed hex colours are read; names and bad hex give null, so the inherited
		// colour stays.
		if (s == null || !s.startsWith("#"))
			return null;
		try {
			return Color.decode(s);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	// htmlcleaner 2.2 keeps entities in content; the common ones are turned into characters
	private static String decode(String s) {
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
				.replaceAll("&#39;", "'").replaceAll("&amp;", "&");
	}
}
