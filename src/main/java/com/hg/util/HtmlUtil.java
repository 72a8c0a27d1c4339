package com.hg.util;

import com.hg.doc.HtmlDomSerializer;
import com.hg.sql.DbConnection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.DOMReader;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Html相关操作类
 */
public class HtmlUtil {
	
	// Add built-in named entities
	private static Map<String, String> ENTITIES = new HashMap<String, String>();
	static {
		ENTITIES.put("lt", "<");
		ENTITIES.put("gt", ">");
		// nbsp becomes a plain space, not a non-breaking one.
		ENTITIES.put("nbsp", " ");
		ENTITIES.put("quot", "\"");
		ENTITIES.put("apos", "'");
		ENTITIES.put("amp", "&");
		ENTITIES.put("copy", "©");
		ENTITIES.put("reg", "®");
		ENTITIES.put("bull", "•");
	}
	
	// parse html and return standard dom4j document
	public static Document parseHtml(String htmlCode) throws Exception{
		HtmlCleaner cleaner = new HtmlCleaner();
		TagNode rootNode = cleaner.clean(new StringReader(htmlCode));
		// HtmlCleaner repairs the markup into a tree first. That tree is turned into a W3C DOM and
		// then read into dom4j.
		org.w3c.dom.Document doc = new HtmlDomSerializer(new CleanerProperties()).createDOM(rootNode);
		return new DOMReader().read(doc);
	}
	
	// parse html from a stream with the given encoding
	public static Document parseHtml(DbConnection dbcon, InputStream in, String defaultEncoding) throws Exception{
		HtmlCleaner cleaner = new HtmlCleaner();
		TagNode rootNode = cleaner.clean(new InputStreamReader(in, defaultEncoding));
		org.w3c.dom.Document doc = new HtmlDomSerializer(new CleanerProperties()).createDOM(rootNode);
		return new DOMReader().read(doc);
	}
	
	public static String htmlToText(String htmlCode) {
		return toPlainText(htmlCode, true);
	}
	
	/**
	 * Converts html string into plain text.
	 * @param str
	 * @return plain text
	 */
	public static String toPlainText(String str, boolean keepSpaces) {
		// Only comments and declarations starting with "<!" are removed. Other tags pass through
		// unchanged.
		StringBuffer buff = new StringBuffer();
		
		for(int i=0; i <str.length(); i++) {
			char c = str.charAt(i);
			
			// Undefined characters always become a space. A newline (10) becomes a space only when
			// keepSpaces is true.
			if(!Character.isDefined(c) || (keepSpaces && c == 10)) {
				buff.append((char)32);
			} else if(c == '<' && i + 1 < str.length() && str.charAt(i + 1) == '!') {
				int pos = str.indexOf('>', i); // skip comments and <!doctype ...>
				// Without a closing ">", only the "<" is dropped.
				if(pos>0) i = pos;
			} else if(c == '&') {
				// The entity runs to the next ";" anywhere later, so "a & b; c" keeps "& b;"
				// verbatim. Numeric forms such as "&#169;" are not decoded.
				int pos = str.indexOf(';', i);
				if(pos>0) {
					String entity = str.substring(i + 1, pos);
					String value = ENTITIES.get(entity);
					if(value!=null) { // known entity
						buff.append(value);
					} else {
						buff.append("&").append(entity).append(";"); // Leave entities undecoded
					}
					i = pos;
				} else {
					buff.append("&");
				}
			} else {
				buff.append(c);
			}
		}
		
		return buff.toString();
	}
	
}
