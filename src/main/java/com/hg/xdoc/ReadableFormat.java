package com.hg.xdoc;

/**
 * A format plug-in that reads documents.
 */
public interface ReadableFormat extends NamableFormat {
}
