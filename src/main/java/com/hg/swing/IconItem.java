/*
 * Pairs a chart-type description and value with an icon.
 */
package com.hg.swing;

import javax.swing.Icon;

public class IconItem extends ChartTypeItem
{
  public Icon icon;
  
  public IconItem(String desc, String value, Icon icon)
  {
    super(desc, value);
    this.icon = icon;
  }

}
