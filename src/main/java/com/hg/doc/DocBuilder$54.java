/*
 * Background task that rebuilds TemplateCache from the comma-separated doc.dbConns environment
 * property, with one QueryRunner for each non-empty connection name.
 */
package com.hg.doc;

import java.util.Map;

class DocBuilder$54 extends com.hg.swing.BackgroundTask {
   final DocBuilder outer;

   DocBuilder$54(DocBuilder builder) {
      this.outer = builder;
   }

   public void doInBackground() throws Exception {
      String[] names = BuildInfo.client.loadEnv().getProperty("doc.dbConns", "").split(",");
      Map cache = TemplateCache.getCache();
      // The cache is cleared first, so an empty property leaves it empty.
      cache.clear();

      for(int i = 0; i < names.length; ++i) {
         if (names[i].length() > 0) {
            cache.put(names[i], new QueryRunner(new QueryConnection(BuildInfo.client, names[i]), false));
         }
      }

   }
}
