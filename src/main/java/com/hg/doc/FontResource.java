/*
 * Holds the bytes of a TrueType font together with the Font parsed from them, and names it after
 * the font when no name is given.
 */
package com.hg.doc;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

import com.hg.util.Messages;
import com.hg.util.StreamUtils;

public class FontResource {
	
	private String name;
	private byte[] data;
	private Font font;
	
	public FontResource(byte[] data) throws Exception {
		this(null, data);
	}
	
	public FontResource(String name, byte[] data) throws Exception {
		setName(name);
		setData(data);
	}
	
	public FontResource(String name, String dataUri) throws Exception {
		setName(name);
		setData( StreamUtils.unzipDataUri(dataUri) );
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public String readFontFile() {
		try {
			return StreamUtils.zipToDataUri(new ByteArrayInputStream(data), "font.ttf");
		} catch (IOException e) {
			// An I/O error yields an empty string instead of an exception.
			return "";
		}
	}
	
	public void setData(byte[] data) throws Exception {
		this.data = data;
		// Parsing throws when the bytes are not a TrueType font, so every constructor fails on bad
		// data.
		this.font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
		
		// A name set earlier is kept; otherwise the font's own name is used, localized to Chinese
		// or English to follow Messages.
		if ( name == null ) {
			setName( font.getFontName(Messages.isChinese() ? Locale.CHINESE : Locale.ENGLISH) );
		}
	}
	
	public Font getFont() {
		return font;
	}
	
}
