package com.hg.doc;

import com.hg.util.HgException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a document stored inside a zip archive.
 */
public class ZipDocumentReader
{
	/**
	 * Reads the document from the inputstream.
	 * Returns an empty document if the archive holds none.
	 */
	public static Document2 readDocument(InputStream istr)
	throws IOException, HgException
	{
        Document2 doc = null;
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(istr));
        ZipEntry en;
        try
        {
        // Only the entry "com/hg/jpd/0/src" is read, and the scan stops at the first match.
        while((en= zin.getNextEntry()) != null)
        {
        	if (en.getName().equals("com/hg/jpd/0/src"))
        	{
        		doc = AttributeUtil.readDocument(zin);
        		break;
        	}
        }
        }
        finally
        {
        // Closing the zip stream also closes istr.
        zin.close();
        }
        if (doc != null)
        {
        	return doc;
        }
        return new Document2();
	}

}
