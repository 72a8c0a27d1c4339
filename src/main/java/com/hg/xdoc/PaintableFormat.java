package com.hg.xdoc;

/**
 * A format plug-in that outputs documents as graphics; registered as a writable format.
 */
public interface PaintableFormat extends NamableFormat {
}
