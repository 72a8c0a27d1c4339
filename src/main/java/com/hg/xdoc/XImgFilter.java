package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * An image filter plug-in named in the doc.xImgFilter setting.
 */
public interface XImgFilter {
  String getName();

  String getDescription();

  BufferedImage filter(BufferedImage image, String param);

  /**
   * The editor of the filter parameter, or null for the built-in one.
   */
  XImgFilterEditor createEditor();
}
