package com.hg.jpd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes Jpd documents to a .jpd stream (a zip; the entries are described at Jpd). Pages are
 * written as they are finished, the metadata when a document or this stream is closed.
 */
public class JpdGraphics {

	private ZipOutputStream zip;
	private ArrayList jpds = new ArrayList();
	private int viewerType;
	private boolean withViewer;

	public JpdGraphics(OutputStream out) {
		zip = new ZipOutputStream(out);
	}

	public Jpd addJpd(double width, double height) {
		Jpd jpd = new Jpd(width, height);
		jpd.writer = this;
		jpd.index = jpds.size();
		jpd.viewerType = viewerType;
		jpd.withViewer = withViewer;
		jpds.add(jpd);
		return jpd;
	}

	/**
	 * 0 shows the pages one below the other, 1 one page at a time (slides).
	 */
	public void setViewerType(int viewerType) {
		this.viewerType = viewerType;
		for (int i = 0; i < jpds.size(); i++) {
			((Jpd) jpds.get(i)).viewerType = viewerType;
		}
	}

	/**
	 * Recorded in the metadata; the stream itself holds no viewer.
	 */
	public void setWithViewer(boolean withViewer) {
		this.withViewer = withViewer;
		for (int i = 0; i < jpds.size(); i++) {
			((Jpd) jpds.get(i)).withViewer = withViewer;
		}
	}

	void writeEntry(int index, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry("com/hg/jpd/" + index + "/" + name));
		zip.write(data);
		zip.closeEntry();
	}

	/**
	 * Closes every document and ends the zip; the underlying stream stays open.
	 */
	public void close() throws IOException {
		for (int i = 0; i < jpds.size(); i++) {
			((Jpd) jpds.get(i)).close();
		}
		zip.finish();
		zip.flush();
	}
}
