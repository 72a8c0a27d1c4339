/*
 * Wraps a DictionaryElement as an editor component; a copy holds a clone of the element, and the
 * component's image name is "dic".
 */
package com.hg.doc;

/**
 * <p>Description: 数据字典编辑框</p>
 */
public class DictionaryField extends ComponentBase
{
  public DictionaryField(DocBuilder doc, DictionaryElement para)
  {
    super(doc, para);
  }

  public DictionaryField(DocBuilder builder, Document2 doc)
  {
    this(builder, new DictionaryElement(doc));
  }

  @Override
protected ComponentBase createCopy()
  {
    return new DictionaryField(app, (DictionaryElement) this.element.clone());
  }

  @Override
protected String getImageName()
  {
    return "dic";
  }
}
