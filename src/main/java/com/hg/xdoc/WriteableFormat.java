package com.hg.xdoc;

/**
 * A format plug-in that writes documents.
 */
public interface WriteableFormat extends NamableFormat {
}
