package com.hg.doc;

/**
 * The document properties shown and edited as $m.name, and the message keys ("doc.m." + label) of
 * their captions.
 */
public class DocTags {
	public static final String[] names = {"title", "author", "org", "desc", "id", "view", "printBack", "action"};
	public static final String[] labels = {"Title", "Author", "Org", "Desc", "Id", "View", "PrintBack", "Action"};
}
