/*
 * Static helpers that map file extensions to language names and turn source text into Paragraph2
 * lines. When ClsUtil reports the "rsyntax" library, lines and editors come from
 * SyntaxHighlighter. Without it, or if highlighting throws, each text line becomes a plain
 * paragraph.
 */
package com.hg.doc;

import com.hg.util.ClsUtil;

import java.util.ArrayList;

import javax.swing.JScrollPane;

public class SyntaxHighlighter2 {
    /**
     * Each row holds a language name and an optional extension alias. "javascript" appears twice
     * so both "js" and "json" map to it.
     */
    public static final String[][] languageTable = {
		{"actionscript", "as"}, {"c"}, {"cpp"}, {"cs"}, {"css"},
		{"delphi", "pas"}, {"dtd"}, {"fortran", "for"}, {"groovy", "grv"}, {"java"}, {"javascript", "js"}, {"javascript", "json"},
		{"jsp"}, {"mxml"}, {"perl"}, {"php"}, {"properties"},
		{"python", "py"}, {"ruby", "rb"}, {"sql"}, {"unix", "sh"}, {"bat"},
		{"xml"}
    };
    public static String mimeTypeFor(String extension) {
    	String e = extension.toLowerCase();
    	for (int i = 0; i < languageTable.length; i++) {
    		// Matches name or alias case-insensitively: "PY" gives "text/python"; unknown
    		// extensions give null.
    		if (e.equals(languageTable[i][0]) || languageTable[i].length > 1 && e.equals(languageTable[i][1])) {
    			return new StringBuffer("text/").append(languageTable[i][0]).toString();
    		}
    	}
    	return null;
    }
    
    /**
     * Splits text into paragraphs, highlighted when the rsyntax library is present.
     * @param syntax file extension
     */
	public static ArrayList createHighlightLines(Document2 ctx, String text, String syntax, String fontName,
			int fontSize) {
    	if (ClsUtil.hasLib("rsyntax")) {
    		try {
    			return SyntaxHighlighter.highlightTokens(ctx, text, syntax, fontName, fontSize);
    		} catch (Exception e1) {}
    	}
    	return createPlainLines(ctx, text, fontName, fontSize);
    }

	private static ArrayList createPlainLines(Document2 ctx, String text, String fontName,
			int fontSize) {
		ArrayList lines = new ArrayList();
    	// String.split drops trailing empty lines: "a\nb\n\n" yields two paragraphs, while ""
    	// yields one empty paragraph.
    	String[] txt = text.split("\n");
    	for (int i = 0; i < txt.length; i++) {
    		Paragraph2 p = new Paragraph2(ctx);
    		p.lineSpacing = 4;
    		lines.add(p);
    		TextRun2 r = p.getTextRun();
    		// An empty font name keeps the run's default font.
    		if (fontName.length() > 0) r.fontName = fontName;
    		r.fontSize = fontSize;
    		r.text = txt[i];
    	}
		return lines;
	}
    
	public static ArrayList createLines(Document2 ctx, String text, String syntax) {
    	// "txt", in any case, skips highlighting.
    	if (syntax.equalsIgnoreCase("txt")) {
    		return createPlainLines(ctx, text, XFont.defaultFontName, XFont.defaultFontSize);
    	} else {
        	return createHighlightLines(ctx, text, syntax, XFont.defaultFontName, XFont.defaultFontSize);
    	}
    }
	
	public static String[] getExtensions() {
		String[] ext = new String[languageTable.length];
		for (int i = 0; i < languageTable.length; i++) {
			// One entry per row, alias preferred, so "javascript" is listed as "js" and "json".
			ext[i] = languageTable[i].length > 1 ? languageTable[i][1] : languageTable[i][0];
		}
		return ext;
	}	

	public static JScrollPane createScrollPane(String syntaxStyle) {
		if (ClsUtil.hasLib("rsyntax")) {
			// The fallback editor ignores syntaxStyle.
			return SyntaxHighlighter.createHighlightedEditor(syntaxStyle);
		} else {
	 		return new JScrollPane(new com.hg.swing.TextComponent());
		}
	}
}
