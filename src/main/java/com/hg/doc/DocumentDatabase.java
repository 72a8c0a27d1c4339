package com.hg.doc;

import com.hg.sql.Database;
import com.hg.sql.DbConnection;

/**
 * The data of a document seen as a database, named after the document. DocContext2 keeps one for
 * each context; nothing queries it yet.
 */
public class DocumentDatabase extends Database {

	public DocumentDatabase(DbConnection connection, Document2 doc) {
		name = doc == null ? "" : doc.name;
	}
}
