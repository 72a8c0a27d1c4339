/*
 * Static entry points that load a document from a file name or stream in a given format, or save
 * one to a file, each passing straight to ZipPageWriter.
 */
package com.hg.doc;

import java.io.InputStream;

public class DocumentIO {

    public static Document2 loadDocument(String filename, String format) throws Exception {
        return ZipPageWriter.loadDocument(filename, format);
    }

    public static Document2 loadDocument(InputStream is, String format) throws Exception {
        return ZipPageWriter.loadDocument(is, format);
    }

    public static void saveDocument(Document2 doc, String filename)
            throws Exception {
        ZipPageWriter.saveDocument(doc, filename);
    }

}
