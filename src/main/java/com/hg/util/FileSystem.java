package com.hg.util;

import com.hg.data.RowSet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access by path; LocalFileSystem implements it with java.io.
 */
public interface FileSystem {

	void deleteFile(String path) throws Exception;

	boolean exists2(String path);

	boolean isRelativePath(String path);

	InputStream openInputStream(String path) throws Exception;

	OutputStream createOutputStream(String path) throws Exception;

	long fileLength(String path);

	long lastModified2(String path);

	/**
	 * Lists the entries of a directory as rows with NAME (and SIZE and DATE for files).
	 */
	RowSet listEntries(boolean dirsOnly, String path, int offset, int limit, String filterStr) throws Exception;

	void makeDirectory(String path) throws Exception;

}
