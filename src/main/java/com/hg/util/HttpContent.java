/*
 * Wraps an HttpURLConnection's response. It opens the input stream and derives a file type, a
 * charset and a file name from the headers and the URL. The mimeType field is filled from
 * MimeTypes.extensionOf or FileUtil.getFileExtension results, and later sources override earlier
 * ones.
 */
package com.hg.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpContent{

	private String mimeType = null;
	private String charset = null;
	private String fileName = null;

	private InputStream inputStream;

	public HttpContent(HttpURLConnection connection) throws IOException{
		// Opening the stream first means a failed request throws IOException from the constructor
		// before any header is read.
		inputStream = connection.getInputStream();
		
		// Attempt to obtain mime type and charset
		String contentType = connection.getContentType();
		if(contentType != null) {
			// The part before the first ';' gives the type. The first later part starting with
			// "charset=" gives the charset with surrounding quotes removed, so 'text/html;
			// charset="UTF-8"' gives UTF-8.
			String[] parts = contentType.split(";");
			mimeType = MimeTypes.extensionOf(parts[0].trim());
			for(int i=0; i<parts.length; i++) {
				if(parts[i].trim().startsWith("charset=")) {
					charset = parts[i].trim();
					charset = charset.substring("charset=".length());
					
					if(charset.startsWith("\"") && charset.endsWith("\"")) {
						charset = charset.substring(1, charset.length() - 1);
					}

					break;
				}
			}
		}
		
		// A Content-Disposition file name overrides the type taken from Content-Type; its
		// extension is used instead.
		String disposition = connection.getHeaderField("Content-Disposition");
		if(disposition != null) {
			String[] parts = disposition.split(";");
			for(int i=0; i<parts.length; i++) {
				if(parts[i].trim().startsWith("filename=")) {
					fileName = parts[i].trim().substring("filename=".length());
					if(fileName.startsWith("\"") && fileName.endsWith("\"")) {
						fileName = fileName.substring(1, fileName.length() - 1);
					}
					mimeType = FileUtil.getFileExtension(fileName);
					break;
				}
			}
		}
		
		String urlPath = connection.getURL().getPath();
		
		// Without a header file name, the name comes from the URL path. The path is used for the
		// type only when no header set one.
		if(fileName == null && urlPath != null) {
			fileName = FileUtil.getFileName(urlPath);
		}
		
		if(mimeType == null && urlPath != null) {
			mimeType = FileUtil.getFileExtension(urlPath);
		}
		
		// An .xdoc file without query that is served as txt is still treated as xdoc
		if("txt".equals(mimeType) && connection.getURL().getQuery() == null
			&& urlPath != null && FileUtil.getFileExtension(urlPath).equals("xdoc")) {
			mimeType = "xdoc";
		}
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}
	
	public String getMimeType() {
		// An unknown type or charset comes back as an empty string rather than null.
		return mimeType != null ? mimeType : "";
	}

	public String getCharset() {
		return charset != null ? charset : "";
	}

	public String getFileName(){
		return fileName;
	}
	
}
