/*
 * Shows a component that embeds a document, held either in memory as the state's owner or in a
 * file named by the state's src path. The run mode picks the view name that serves as the image
 * name. Painting has two paths: for run "__comp" with an owner, the embedded document is drawn
 * live; otherwise a thumbnail is rendered once and drawn scaled into the clip bounds. openEditor
 * and getItems follow the same split: with an empty src they work on the owner, creating an empty
 * one when needed, and otherwise they open or load the file.
 */
package com.hg.doc;

import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class DocView extends ComponentBase {

    private List cachedItems = null;

    /**
     * Source path of the last document that getItems loaded without an exception; it starts empty.
     */
    private String cachedSource = "";

    public DocView(DocBuilder builder, CdocComponent state) {
        super(builder, state);
    }

    /**
     * Wraps the document in a new CdocComponent, so the view's state starts with that document as
     * its owner.
     */
    public DocView(DocBuilder builder, Document2 document) {
        this(builder, new CdocComponent(document));
    }

    /**
     * Builds a new view for the same builder over a clone of the current state element.
     */
    protected ComponentBase createCopy() {
        return new DocView(app, (CdocComponent) this.element.clone());
    }

    /** The embedded document (owner) is the component's content here, so the sync keeps it. */
    public Element3 syncElement() {
        // Captured before the base sync and written back after it, so whatever the base sync does
        // to owner is undone.
        Document2 embedded = element.owner;
        super.syncElement();
        element.owner = embedded;
        return element;
    }

    /**
     * Maps state.run to a view name, and any unknown run value gives "xdoc"; run must not be null.
     * For "__param" the name depends on the owner's lists: no params with one rowSet gives
     * "table&database", params with no rowSets but one connection gives "xparam&database", params
     * with nothing else stays "xparam", and a null owner also stays "xparam".
     */
    public static String getViewType(CdocComponent state) {
        String run = state.run;
        String view = "xdoc";
        if (run.equals("__template")) {
            view = "new";
        } else if (run.equals("__back")) {
            view = "back";
        } else if (run.equals("__front")) {
            view = "front";
        } else if (run.equals("__param")) {
            view = "xparam";
            if (state.owner != null) {
                if (state.owner.params.size() == 0) {
                    if (state.owner.rowSets.size() > 0) {
                        view = "table&database";
                    } else if (state.owner.connections.size() > 0) {
                        view = "database";
                    }
                } else if (state.owner.rowSets.size() > 0) {
                    view = "xparam&table&database";
                } else if (state.owner.connections.size() > 0) {
                    view = "xparam&database";
                }
            }
        } else if (run.equals("__xdata")) {
            view = "tree&xdoc";
        } else if (run.equals("__app")) {
            view = "run";
        } else if (run.equals("__comp")) {
            view = "gen&xdoc";
        }
        return view;
    }

    protected String getImageName() {
        return getViewType((CdocComponent) element);
    }

    protected void paintContent(Graphics g) {
        CdocComponent thumbState = (CdocComponent) element;
        // Live drawing needs both an owner and run "__comp"; every other case goes through the
        // thumbnail branch.
        if (thumbState.owner != null && thumbState.run.equals("__comp")) {
            Cell2 element = thumbState.getDocument();
            // The document is drawn at the application's current scale, which is set again before
            // each paint.
            element.context.scale = app.getScale();
            // In content mode, the built document is dropped after each draw, so the next one builds it again.
            if (thumbState.tarType.equals("content")) {
                thumbState.cachedDoc = null;
            }
            // The derived graphics is shifted by the grid size on both axes and clipped to the
            // component size; the finally block disposes it even when painting throws.
            Graphics2D contentGraphics = (Graphics2D) g.create(app.getGridSize(), app.getGridSize(), getWidth(), getHeight());
            try {
                element.paint(contentGraphics);
            } finally {
                contentGraphics.dispose();
            }
        } else {
            BufferedImage image = null;
            // The thumbnail is rendered only once and reused; if it is still null after
            // renderImage, only the children are drawn.
            if (thumbState.thumbnail == null) {
                thumbState.renderImage();
            }
            image = thumbState.thumbnail;
            if (image != null) {
                Rectangle bounds = getClipShape((Graphics2D) g).getBounds();
                // The target area is the clip bounds times the scale, truncated to int: a 100 by
                // 50 clip at scale 1.5 gives 150 by 75.
                Graphics imageGraphics = g.create(bounds.x, bounds.y, (int) (bounds.width * app.getScale()), (int) (bounds.height * app.getScale()));
                try {
                    ImageUtil.drawScaled(imageGraphics, image, (int) (bounds.width * app.getScale()), (int) (bounds.height * app.getScale()));
                } finally {
                    imageGraphics.dispose();
                }
            }
        }
        // Children are drawn after the content in both branches, so they appear on top of it.
        paintChildren(g);
    }

    protected void openEditor() {
        CdocComponent state = (CdocComponent) this.element;
        // An empty src means the document is embedded and is edited in a window under the title
        // "[<component text>]:<name>".
        if (state.src.length() == 0) {
            if (state.owner == null) {
                state.owner = new Document2();
            }
            state.owner.title = new StringBuffer("[").append(Messages.getText("doc.CompCDoc")).append("]:").append(state.name).toString();
            app.openInWindow(state.owner, state);
        } else {
            // In a read-only application the source opens through Features.openFrame instead of
            // app.openPath.
            if (!app.isReadOnly()) {
                app.openPath(state.src, state.format);
            } else {
                Features.openFrame(state.src, state.format);
            }
        }
    }

    /**
     * Returns the parameter list from the owner when src is empty, or from the document loaded
     * from src. A load exception is swallowed, which leaves items null, so the result is then an
     * empty list.
     */
    public List getItems() {
        List items = null;
        CdocComponent state = (CdocComponent) this.element;
        if (state.src.length() == 0) {
            if (state.owner != null) {
                items = state.owner.params;
            }
        } else {
            if (cachedItems != null && state.src.equals(cachedSource)) {
                items = cachedItems;
            } else {
                try {
                    Document2 document = ZipPageWriter.loadDocument(state.src, "");
                    items = document.params;
                    // The loaded document's "thumb" attribute is copied only when the state has no
                    // thumb value yet, so an existing thumb is kept.
                    if (state.thumbValue.length() == 0) {
                        state.setAttribute("thumb", (Object) document.getAttribute("thumb"));
                    }
                    cachedSource = state.src;
                } catch (Exception ex) {}
            }
        }
        if (items == null) {
            items = new ArrayList();
        }
        // The "key=value" lines with encoded values are built only when paramString is still
        // empty, so existing text is kept. The method never returns null.
        if (items.size() > 0 && state.paramString.length() == 0) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < items.size(); i++) {
                ExtAttribute item = (ExtAttribute) items.get(i);
                if (i > 0) {
                    buf.append("\n");
                }
                // Items are joined with newlines and no trailing newline, so two items give
                // "name1=value1\nname2=value2" with each value passed through attEncode.
                buf.append(item.name).append("=").append(XmlUtil.attEncode(item.value));
            }
            state.paramString = buf.toString();
        }
        return items;
    }

}
