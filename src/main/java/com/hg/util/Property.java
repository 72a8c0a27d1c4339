package com.hg.util;

/** 
 * Value class to hold a number of property settings.
 */
public class Property {
  
  /** Property name */
  public String name = "";
  
  /** Property value */
  public Object value;
  
  /** Size property */
  public int size = 12;
  
  
  /**
   * Constructor for Property instances.
   * 
   * @param name
   * The property name.
   * @param size
   * The size property.
   * @param value
   * The property value.
   */
  public Property(String name, int size, Object value) {
    this.name=name;
    this.size=size;
    this.value=value;
  }


}
