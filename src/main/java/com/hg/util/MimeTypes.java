package com.hg.util;

/**
 * Maps file extensions to mime types and back.
 */
public class MimeTypes {

	// extension, mime type; the first extension of a type is the one extensionOf gives
	private static final String[][] TYPES = {
		{"pdf", "application/pdf"},
		{"txt", "text/plain"},
		{"html", "text/html"},
		{"htm", "text/html"},
		{"xml", "text/xml"},
		{"xml", "application/xml"},
		{"css", "text/css"},
		{"csv", "text/csv"},
		{"js", "application/javascript"},
		{"json", "application/json"},
		{"png", "image/png"},
		{"jpg", "image/jpeg"},
		{"jpeg", "image/jpeg"},
		{"gif", "image/gif"},
		{"bmp", "image/bmp"},
		{"svg", "image/svg+xml"},
		{"zip", "application/zip"},
		{"rtf", "application/rtf"},
		{"doc", "application/msword"},
		{"xls", "application/vnd.ms-excel"},
		{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
		{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
		{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
		{"epub", "application/epub+zip"},
		{"ttf", "font/ttf"},
	};

	/**
	 * Mime type of a file name or a bare extension; application/octet-stream when unknown.
	 */
	public static String mimeTypeOf(String fileName) {
		String ext = FileUtil.getFileExtension(fileName);
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i][0].equals(ext)) {
				return TYPES[i][1];
			}
		}
		return "application/octet-stream";
	}

	/**
	 * File extension for a mime type, null when unknown.
	 */
	public static String extensionOf(String mimeType) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i][1].equalsIgnoreCase(mimeType)) {
				return TYPES[i][0];
			}
		}
		return null;
	}

}
