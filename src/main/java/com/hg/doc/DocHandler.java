/*
 * Builds a document from a stream of SAX events by passing each ContentHandler callback unchanged
 * to a dom4j SAXContentHandler, which assembles an XML tree. Once parsing has ended, getDocument
 * turns that tree's root element into a Document2 through AttributeUtil.fromElement. The full
 * event sequence, through endDocument, has to be delivered before the document is asked for.
 */
package com.hg.doc;

import org.dom4j.io.SAXContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import com.hg.util.HgException;

/**
 * Reads a document from SAX events, e.g. of FileHandle.fetchTo.
 */
public class DocHandler implements ContentHandler {
	/**
	 * Receives every forwarded event and holds the dom4j tree that getDocument reads, so one
	 * handler collects one stream of events.
	 */
	private SAXContentHandler xml = new SAXContentHandler();

	/**
	 * The document read; the XML must be an xdoc.
	 */
	public Document2 getDocument() throws HgException {
		// Reads the root of the tree built so far, so it belongs after endDocument; the
		// conversion's HgException passes straight to the caller.
		return AttributeUtil.fromElement(xml.getDocument().getRootElement());
	}

	public void setDocumentLocator(Locator locator) {
		xml.setDocumentLocator(locator);
	}

	public void startDocument() throws SAXException {
		xml.startDocument();
	}

	public void endDocument() throws SAXException {
		xml.endDocument();
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		xml.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		xml.endPrefixMapping(prefix);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		xml.startElement(uri, localName, qName, atts);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		xml.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		xml.characters(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		xml.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		xml.processingInstruction(target, data);
	}

	public void skippedEntity(String name) throws SAXException {
		xml.skippedEntity(name);
	}
}
