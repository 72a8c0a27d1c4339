/*
 * Reads an EPUB-style zip into a Document2. readEpub extracts the archive to a temporary directory
 * and loads an embedded native xdoc.xml directly when one is present. Otherwise it follows
 * META-INF/container.xml to the package file, copies metadata, collects the manifest's XHTML pages
 * and scales the cover image into a thumbnail. linkParents then ties every element to the result
 * and embeds image data. The temporary directory is deleted whether or not reading succeeds, and
 * any failure is rethrown as HgException.
 */
package com.hg.doc;

import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class EpubReader {
    public Document2 readEpub(InputStream source) throws HgException {
        String tmpDir = null;
        try {
            // extractArchive returns the directory with a trailing slash, which the path
            // concatenations below rely on.
            tmpDir = extractArchive(source);

            // check for native format document
            if (new File(tmpDir + "OPS" + "/" + "xdoc.xml").exists()) {
                // extractArchive stops right after writing either xdoc.xml entry, so these checks
                // must come before anything that needs the rest of the archive.
                return AttributeUtil.loadDocument(
                        tmpDir + "OPS" + "/" + "xdoc.xml");
            } else if (new File(tmpDir + "XDOC/xdoc.xml").exists())
                return AttributeUtil.loadDocument(tmpDir + "XDOC/xdoc.xml");

            // convert xhtml+metadata to native format
            Document2 result = new Document2();
            String opfName;

            // see where the root package can be found
            File containerXml = new File(tmpDir + "META-INF/container.xml");
            // Without container.xml, or when its full-path is missing or points outside the
            // temporary directory, an empty Document2 is returned.
            if (containerXml.exists()) {
                Document xml = XmlUtil.createSAXReader()
                        .read(containerXml);
                // Takes the first full-path attribute found anywhere in container.xml.
                Node n = xml.selectSingleNode("//@full-path");
                if (n != null && isInside(tmpDir, tmpDir + n.getText())) {
                    opfName = n.getText();
                    // This is the directory of the package file, used to resolve manifest hrefs:
                    // "OEBPS/content.opf" gives tmpDir + "OEBPS/", and a name with no slash gives
                    // tmpDir itself because lastIndexOf returns -1.
                    String includeBase = tmpDir + opfName.substring(0, opfName
                            .lastIndexOf("/") + 1);
                    Document opfXml = XmlUtil.createSAXReader()
                            .read(new File(tmpDir + opfName));

                    // metadata
                    Element elm = opfXml.getRootElement().element("metadata");
                    if (elm != null) {
                        // The two arrays are parallel: package element from[i] is stored under
                        // property key to[i], so creator becomes author. Missing elements are
                        // skipped.
                        String[] from = {"title", "description", "date", "creator", "publisher"};
                        String[] to = {"title", "desc", "createDate", "author", "org"};
                        for (int i = 0; i < from.length; i++) {
                            if (elm.element(from[i]) != null) {
                                result.properties.put(to[i], elm.element(from[i]).getText());
                            }
                        }
                    }

                    // identify cover image, if it exists
                    String coverImageId = null;
                    // Only the first meta element named cover is used; its content is the manifest
                    // id of the cover image.
                    List metas = elm != null ? elm.elements("meta") : Collections.EMPTY_LIST;
                    for (int i = 0; i < metas.size(); i++) {
                        if (((Element) metas.get(i)).attributeValue("name", "")
                                .equals("cover")) {
                            coverImageId = ((Element) metas.get(i))
                                    .attributeValue("content", "");
                            break;
                        }
                    }

                    // load the xhtml pages and the cover thumbnail from the manifest
                    elm = opfXml.getRootElement().element("manifest");
                    if (elm != null) {
                        Iterator iter = elm.elementIterator();
                        Element item;
                        while (iter.hasNext()) {
                            item = (Element) iter.next();

                            // skip manifest entries that point outside the extracted archive
                            if (!isInside(tmpDir, includeBase + item.attributeValue("href")))
                                continue;

                            // XHTML items are loaded as pages and their paragraphs appended in
                            // manifest order; every other item is only checked for being the cover
                            // image.
                            if (item.attributeValue("media-type")
                                    .equals("application/xhtml+xml")) {
                                Document2 doc2 = DocLoader.loadPage(
                                        includeBase + item.attributeValue("href"));
                                result.paragraphs.addAll(doc2.paragraphs);
                            } else {
                                if (coverImageId != null &&
                                        item.attributeValue("id").equals(coverImageId)) {
                                    // The cover image is scaled with 180 and stored, encoded,
                                    // under the thumb property.
                                    result.properties.put("thumb",
                                            ImageUtil.encode((Image) ImageUtil.scale(
                                                    ImageIO.read(new File(includeBase + item.attributeValue("href"))),
                                                    180)));
                                }
                            }
                        }
                        // Runs once after all pages are merged, so every paragraph tree gets the
                        // combined document as its context.
                        for (int i = 0; i < result.paragraphs.size(); i++) {
                            linkParents(result,
                                    (Element3) result.paragraphs.get(i));
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw new HgException(e);
        } finally {
            if (tmpDir != null)
                FileUtil.deleteRecursively(tmpDir);
        }
    }

    private static boolean isInside(String baseDir, String path) throws IOException {
        // Appending the separator makes the prefix test match whole directory names, so a sibling
        // such as /tmp/ab2 does not pass for a base of /tmp/ab.
        String root = new File(baseDir).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(root);
    }

    private void linkParents(Document2 doc, Element3 elm) {
        elm.context = doc;

        // embed external images
        if (elm instanceof ImageElement) {
            ImageElement ie = (ImageElement) elm;
            // Stores each image's encoded pixels in imageData; this runs before readEpub's finally
            // block deletes the extracted files.
            ie.imageData = ImageUtil.encode((Image) ie.getImage());

        }

        for (int i = 0; i < elm.children.size(); i++) {
            linkParents(doc, (Element3) elm.children.get(i));
        }
    }

    public static String extractArchive(InputStream zipFile) throws Exception {
        ZipInputStream zis = new ZipInputStream(zipFile);
        // Each call extracts into a fresh directory under the system temp path, named by a unique
        // id.
        String tmpDir = new File(SysMgr.getTmpPath() + StringUtil.uniqueId())
                .getAbsolutePath() + "/";
        ZipEntry ze;
        FileOutputStream os;

        while ((ze = zis.getNextEntry()) != null) {
            File nf = new File(tmpDir + ze.getName());
            // skip entries that would end up outside the extraction directory
            if (!nf.getCanonicalPath().startsWith(new File(tmpDir).getCanonicalPath() + File.separator))
                continue;
            if (ze.isDirectory()) {
                nf.mkdirs();
            } else {
                // make sure the parent directory exists
                if (!nf.getParentFile().exists())
                    nf.getParentFile().mkdirs();

                // write the entry to disk
                os = null;
                try {
                    // A failed write is swallowed and extraction moves on to the next entry, so a
                    // partly written file may remain.
                    os = new FileOutputStream(tmpDir + ze.getName());
                    StreamUtils.copy(zis, os);
                } catch (Exception exi) {
                    // ignore entries that cannot be written
                } finally {
                    if (os != null)
                        os.close();
                }
                zis.closeEntry();

                // Stopping here leaves later entries unextracted; in that case readEpub needs only
                // xdoc.xml.
                if (ze.getName().equals("OPS/xdoc.xml") || ze.getName().equals("XDOC/xdoc.xml"))
                    // don't extract rest of archive
                    break;
            }
        }
        // Closing the ZipInputStream also closes the caller's input stream.
        zis.close();
        return tmpDir;
    }
}
