package com.hg.xdoc;

/**
 * A document format plug-in named in the doc.xFormat setting; doc/FormatRegistry keys it by its
 * name in lower case.
 */
public interface NamableFormat {
  String getName();
}
