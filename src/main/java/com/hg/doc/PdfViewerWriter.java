/*
 * Renders a document to PDF bytes in memory, then streams back an HTML page built from the viewer
 * template pdfjs/viewer.html under the HOME path. The template is copied line by line. A
 * placeholder line is replaced with script that sets the PDF as a base64 data URL, optional print
 * and save flags, and the download file name. Without the template an `HgException` is thrown and
 * nothing is written.
 */
package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.JsUtil;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class PdfViewerWriter {
	public static void writePdf(OutputStream out, Document2 doc, Map params, String exportFileName) throws Exception {
		ByteArrayOutputStream pdfOut = new ByteArrayOutputStream();
		// The export receives an empty map, so `params` only affects the viewer flags, not the PDF
		// content.
		DocWriter.exportDocument(doc, pdfOut, new HashMap());
		writeViewerHtml(out, pdfOut.toByteArray(), params, exportFileName);
	}
	
	public static void writeViewerHtml(OutputStream out, byte[] pdfBuffer, Map params, String exportFileName) throws Exception {
		// The writer wraps the caller's stream and is flushed but never closed, so the caller
		// keeps ownership of `out`.
		PrintWriter w = new PrintWriter(new OutputStreamWriter(out, "utf-8"));
	
		String file = SysMgr.getRealPath("${HOME}pdfjs/viewer.html");
		if ( new File(file).exists() ) {
	
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			try {
			String line;
			while ( (line = r.readLine()) != null ) {
				// The whole line must equal the marker exactly, with no trimming. Every such line
				// is replaced.
				if ( line.equals("/*XDOC Place Holder*/") ) {
					w.print("DEFAULT_URL = \"data:application/pdf;base64,");
					w.print(StringUtil.encodeBase64(pdfBuffer));
					w.println("\";");
					// `_view`=true disables printing even when `_printable` is true or absent. The
					// same holds for saving below.
					if ( !MapUtil.getBoolean(params, "_printable", true) || MapUtil.getBoolean(params, "_view", false) ) {
						w.println("printable = false;");
					}
					
					if ( !MapUtil.getBoolean(params, "_saveable", true) || MapUtil.getBoolean(params, "_view", false) ) {
						w.println("saveable = false;");
					}
					// ".pdf" is appended before `JsUtil.quote` turns the name into a script string
					// literal. For example, exportFileName "report" yields the quoted
					// "report.pdf".
					w.println(new StringBuffer("DEFAULT_FILE_NAME = ").append(JsUtil.quote(new StringBuffer()
					.append(exportFileName)
					.append(".pdf").toString())).append(";").toString());
				}
				else {
					w.println(line);
				}
			}
			w.flush();
			}
			finally {
				// The template reader is closed even when writing to the output fails.
				r.close();
			}
		}
		else {
			throw new HgException(Messages.getText("doc.OutputFormatNotSupport", "pdfjs"));
		}
		
	}
}
