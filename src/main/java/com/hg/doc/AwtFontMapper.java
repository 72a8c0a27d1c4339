package com.hg.doc;

import java.awt.Font;
import java.util.HashMap;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;

/**
 * Maps the AWT fonts of the PDF export to PDF fonts: a font XFont registered from a file is
 * embedded from that file, a font embedded in the document from its data, any other goes to
 * iText's default mapping (the base 14 fonts).
 */
public class AwtFontMapper extends DefaultFontMapper {
	private Document2 doc;
	// each embedded font read once for the whole export, so its pages share one PDF font
	private HashMap embedded = new HashMap();

	public AwtFontMapper(Document2 doc) {
		this.doc = doc;
	}

	public BaseFont awtToPdf(Font font) {
		for (int i = 0; i < doc.fontResources.size(); i++) {
			FontResource fr = (FontResource) doc.fontResources.get(i);
			if (fr.getFont().getFontName().equals(font.getFontName())) {
				try {
					if (!embedded.containsKey(fr))
						embedded.put(fr, BaseFont.createFont(fr.getName() + ".ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED,
								false, fr.getData(), null));
					return (BaseFont) embedded.get(fr);
				} catch (Exception e) {
					// not readable by iText: the mappings below
				}
			}
		}
		String path = XFont.getFontFilePath(font);
		if (path != null) {
			try {
				// a collection (.ttc) is read at its first font
				return BaseFont.createFont(path.toLowerCase().endsWith(".ttc") ? path + ",0" : path,
						BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			} catch (Exception e) {
				// not readable by iText: the default mapping below
			}
		}
		return super.awtToPdf(font);
	}
}
