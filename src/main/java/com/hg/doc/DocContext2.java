/*
 * Binds a document context (connection, current document, outer document and a DocumentDatabase
 * helper) to a DbConnection by storing it in the connection's properties under a fixed key. The
 * static methods look the context up again from the connection. Constructing a context registers
 * it, so attach only constructs one, and detach removes the entry. depth keeps a separate counter
 * for each thread.
 */
package com.hg.doc;

import com.hg.sql.Database;
import com.hg.sql.DbConnection;

public class DocContext2 {
	
	public DocContext2(DbConnection connection, Document2 doc) {
		this(connection, doc, null);
	}

	/**
	 * Registering here replaces any context already stored on the connection. The helper is built
	 * from the document given now, and setDoc later leaves it unchanged.
	 */
	private DocContext2(DbConnection connection, Document2 doc, Document2 outerDoc) {
		this.connection = connection;
		this.connection.properties.put(CONTEXT_KEY, this);
		this.doc = doc;
		this.outerDoc = outerDoc;
		helper = new DocumentDatabase(connection, doc);
	}

	public Database getHelper() {
		return helper;
	}

	public DbConnection getConnection() {
		return connection;
	}

	public Document2 getOuterDoc() {
		return outerDoc;
	}

	public Document2 getDoc() {
		return doc;
	}

	public void setDoc(Document2 doc) {
		this.doc = doc;
	}
	
	public void setOuterDoc(Document2 outerDoc) {
		this.outerDoc = outerDoc;
	}

	private DbConnection connection;
	private Document2 outerDoc;
	private Document2 doc;
	private DocumentDatabase helper;
	
	public static ThreadLocal depth = new ThreadLocal();
	
	public static int getDepth() {
		return depth.get() != null ? ((Integer)depth.get()).intValue() : 0;
	}

	public static void setDepth(int depth) {
		DocContext2.depth.set(new Integer(depth));
	}

	private static final String CONTEXT_KEY = "$context$";

	/**
	 * Returns null when nothing is attached, so the static getters below then throw
	 * NullPointerException.
	 */
	public static DocContext2 getContext(DbConnection connection) {
		return (DocContext2)connection.properties.get(CONTEXT_KEY);
	}

	public static Document2 getOuterDoc(DbConnection connection) {
		return getContext(connection).getOuterDoc();
	}
	
	public static Document2 getDoc(DbConnection connection) {
		return getContext(connection).getDoc();
	}

	public static void attach(DbConnection connection, Document2 subject, Document2 outerDoc) {
		new DocContext2(connection, subject, outerDoc);
	}

	public static void detach(DbConnection connection) {
		connection.properties.remove(CONTEXT_KEY);
	}

	public static void setContext(DbConnection connection, DocContext2 context) {
		connection.properties.put(CONTEXT_KEY, context);
	}

	/**
	 * Compares references, so this is also true when both documents are null.
	 */
	public static boolean isCurrent(DbConnection connection) {
		if (getDoc(connection) == getOuterDoc(connection)) {
			return true;
		} else {
			return false;
		}
	}

}
