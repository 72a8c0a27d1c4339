/*
 * Component that wraps an ImageElement, either an existing one or a new one created for the given
 * document, and copies itself by cloning that element.
 */
package com.hg.doc;

public class ImageTag extends ComponentBase {
   public ImageTag(DocBuilder builder, ImageElement block) {
      super(builder, block);
   }

   public ImageTag(DocBuilder builder, Document2 document) {
      this(builder, new ImageElement(document));
   }

   protected ComponentBase createCopy() {
      return new ImageTag(this.app, (ImageElement)this.element.clone());
   }

   protected String getImageName() {
      // Gives "img" only while the element has no content, and null otherwise.
      return ((ImageElement)this.element).content == null ? "img" : null;
   }

   protected void applyDefaults() {
      String src = this.app.getImageLib().result2;
      if (src != null) {
         this.applyProperty("src", src);
      }

   }
}
