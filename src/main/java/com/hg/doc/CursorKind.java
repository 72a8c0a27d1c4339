/*
 * Wraps the standard AWT cursors for the eight compass resize directions, move and default in
 * shared constants; callers pick a kind and read its AWT cursor through getCursor.
 */
package com.hg.doc;

import java.awt.Cursor;

class CursorKind {
	static CursorKind cursorNW = new CursorKind(new Cursor(
			Cursor.NW_RESIZE_CURSOR));
	static CursorKind cursorN = new CursorKind(new Cursor(Cursor.N_RESIZE_CURSOR));
	static CursorKind cursorNE = new CursorKind(new Cursor(
			Cursor.NE_RESIZE_CURSOR));
	static CursorKind cursorE = new CursorKind(new Cursor(Cursor.E_RESIZE_CURSOR));
	static CursorKind cursorSE = new CursorKind(new Cursor(
			Cursor.SE_RESIZE_CURSOR));
	static CursorKind cursorS = new CursorKind(new Cursor(Cursor.S_RESIZE_CURSOR));
	static CursorKind cursorSW = new CursorKind(new Cursor(
			Cursor.SW_RESIZE_CURSOR));
	static CursorKind cursorW = new CursorKind(new Cursor(Cursor.W_RESIZE_CURSOR));
	static CursorKind cursorMove = new CursorKind(new Cursor(
			Cursor.MOVE_CURSOR));
	static CursorKind cursorDefault = new CursorKind(new Cursor(
			Cursor.DEFAULT_CURSOR));
	/**
	 * Set once in the constructor; the class has no setter.
	 */
	private Cursor cursor;

	public CursorKind(Cursor cursor) {
		this.cursor = cursor;
	}

	public Cursor getCursor() {
		return cursor;
	}
}
