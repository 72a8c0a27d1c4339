package com.hg.doc;

/**
 * The descriptive properties of a document (title, author, organization, description, action), read
 * from its property map.
 */
public class DocumentInfo {
	private final Document2 document;

	DocumentInfo(Document2 document) {
		this.document = document;
	}

	public String getTitle() {
		return document.getAttribute("title");
	}

	public String getAuthor() {
		return document.getAttribute("author");
	}

	public String getOrganization() {
		return document.getAttribute("org");
	}

	public String getDescription() {
		return document.getAttribute("desc");
	}

	public String getAction() {
		return document.getAttribute("action");
	}
}
