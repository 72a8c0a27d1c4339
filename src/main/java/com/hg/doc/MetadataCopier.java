/*
 * Copies title, author, description, creation time and keywords from POI summary information into
 * a document's property map, doing nothing when the source is null.
 */
package com.hg.doc;

import com.hg.util.DateUtil;

import org.apache.poi.hpsf.SummaryInformation;

/**
 * Tool class for copy metadata.
 */
public class MetadataCopier {
    
    public static void copyMetadata (final Document2 dst, final SummaryInformation src) {
        if (src != null) {
            // The subject wins over the title when it is non-empty; for example, an empty subject
            // with title "Q" stores "Q".
            if ((src.getSubject() != null) && (src.getSubject().length() > 0)) {
                dst.properties.put("title", src.getSubject());
            } else if ((src.getTitle() != null) && (src.getTitle().length() > 0)) {
                dst.properties.put("title", src.getTitle());
            }
            // Unlike the title, these fields are copied whenever they are non-null, even when they
            // are empty strings.
            if (src.getAuthor() != null) {
                dst.properties.put("author", src.getAuthor());
            }
            if (src.getComments() != null) {
                dst.properties.put("desc", src.getComments());
            }
            if (src.getCreateDateTime() != null) {
                dst.properties.put("createDate", DateUtil.formatDateTime(src.getCreateDateTime()));
            }
            if (src.getKeywords() != null) {
                dst.properties.put("keywords", src.getKeywords());
            }
        }
    }
}
