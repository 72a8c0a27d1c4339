package com.hg.xdoc;

/**
 * An image library plug-in named in the doc.xImgLib setting.
 */
public interface XImgLib {
  String getName();

  /**
   * The names of the images in the library.
   */
  String[] getImgs();

  /**
   * The image of that name (one of getImgs()), or null.
   */
  java.awt.image.BufferedImage getImg(String name);
}
