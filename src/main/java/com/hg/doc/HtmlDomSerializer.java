/*
 * Converts an HtmlCleaner tag tree into a W3C DOM document. createDOM picks a
 * DocumentBuilderFactory, creates the root element from the root tag's name, and hands the
 * children to the recursive appendChildren. appendChildren maps comments, text and tags to their
 * DOM counterparts, and it inlines nested lists into the same parent. XML escaping and the CDATA
 * choice for script and style bodies depend on the inherited escapeXml flag and cleaner
 * properties.
 */
package com.hg.doc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.CommentNode;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HtmlDomSerializer extends DomSerializer {
	/** class to instantiate to create the DocumentBuilderFactory, if set */
	public static Class documentBuilderFactoryClass = null;
	
	public HtmlDomSerializer(CleanerProperties props) {
		super(props);
	}

	public Document createDOM(TagNode rootNode) throws ParserConfigurationException {
		DocumentBuilderFactory factory = null;
		if (documentBuilderFactoryClass != null) {
			// Any failure to instantiate the configured class is swallowed, and the default JAXP
			// factory is used instead.
			try {
				factory = (DocumentBuilderFactory )documentBuilderFactoryClass.newInstance();
			} catch (Exception e) {
			}
		}
		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance();
		}
		DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		Element rootElement = document.createElement(rootNode.getName());
		document.appendChild(rootElement);

		appendChildren(document, rootElement, rootNode.getChildren());
		return document;
	}
	
	/**
	 * Silently skips null entries and any object that is not a comment, content, tag or list node.
	 */
	private void appendChildren(Document document, Element parentElement, List subNodes) {
		if (subNodes == null) {
			return;
		}

		Iterator it = subNodes.iterator();
		while (it.hasNext()) {
			Object item = it.next();
			if (item != null) {
				if (item instanceof CommentNode) {
					CommentNode comment = (CommentNode) item;
					parentElement.appendChild(document.createComment(comment.getContent().toString()));
				} else if (item instanceof ContentNode) {
					String parentTagName = parentElement.getNodeName();
					String content = ((ContentNode) item).getContent().toString();

					// The parent tag name is compared case-insensitively, so text under SCRIPT or
					// Style counts too.
					boolean isScriptOrStyle = "script".equalsIgnoreCase(parentTagName) || "style".equalsIgnoreCase(parentTagName);

					boolean asCData = props.isUseCdataForScriptAndStyle() && isScriptOrStyle;
					// CDATA content is left unescaped, because a CDATA section already carries raw
					// characters.
					if (escapeXml && !asCData) {
						content = Utils.escapeXml(content, props, true);
					}

					Node childNode = asCData ? document.createCDATASection(content) : (isScriptOrStyle ? document.createTextNode(content) : document.createTextNode(content));
					parentElement.appendChild(childNode);
				} else if (item instanceof TagNode) {
					TagNode tagNode = (TagNode) item;
					Element childElement = document.createElement(tagNode.getName());

					Map<String, String> tagAttributes = tagNode.getAttributes();
					Set<Map.Entry<String, String>> entries = tagAttributes.entrySet();
					for (Map.Entry<String, String> entry : entries) {
						String attName = entry.getKey();
						String attValue = entry.getValue();
						// Attribute values are escaped whenever escapeXml is set, regardless of
						// the CDATA setting.
						if (escapeXml) {
							attValue = Utils.escapeXml(attValue, props, true);
						}
						childElement.setAttribute(attName, attValue);
					}

					List tagChildren = tagNode.getChildren();
					// Children are filled in before the element is attached to its parent, so the
					// whole subtree is built depth-first.
					appendChildren(document, childElement, tagChildren);
					parentElement.appendChild(childElement);
				} else if (item instanceof List) {
					// A nested list adds its nodes straight to the current parent, without
					// creating a wrapper element.
					appendChildren(document, parentElement, (List) item);
				}
			}
		}
	}
}
