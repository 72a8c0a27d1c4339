package com.hg.doc;

import com.hg.swing.LabeledToolBar;
import com.hg.util.FileUtil;
import com.hg.util.StringUtil;

/**
 * Fills ${value} in a template with the current text and opens the result
 */
public class TemplateCommand extends LabeledToolBar {
      private String template;

      public TemplateCommand(String template) {
            this.template = template;
      }
      
      protected void onButton() {
            // The current text is encoded before it replaces ${value} in the template.
            FileUtil.openInBrowser(StringUtil.replace(template, "${value}", StringUtil.encode(getText2())));
      }

  
}
