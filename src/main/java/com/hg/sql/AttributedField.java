/*
 * Field subclass with a public attribute map; getAttribute looks a name up in it through
 * MapUtil.getString, passing an empty string as the default.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class AttributedField extends Field {
  public AttributedField() {
  }

  public AttributedField(String name, int type) {
    super(name, type);
  }

  public HashMap attributes = new HashMap();

  public String getAttribute(String name) {
    return MapUtil.getString(attributes, name, "");
  }
}
