/*
 * Editor component for a switch field whose pages are Cell2 children. The preview paints one page
 * scaled into the component's inner area. The first openEditor call wraps each page in its own
 * paragraph of a separate Document2 and opens it in a window. From then on that sub-document,
 * reached through switchItem, is the source of the pages, and syncElement copies its page cells
 * back into the element before the base class syncs.
 */
package com.hg.doc;

import com.hg.util.Messages;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Editor component of a switch element whose pages are edited as a
 * separate sub-document.
 */

public class SwitchComponent extends ComponentBase {
    /**
     * Null until openEditor first runs; findPage and syncPages choose their source by it.
     */
    private CdocComponent switchItem;

    public SwitchComponent(DocBuilder builder, SwitchField field) {
        super(builder, field);
        setResizable(false);
    }

    /**
     * Reports false even though the element holds page cells.
     */
    protected boolean isContainer() {
        return false;
    }

    public SwitchComponent(DocBuilder builder, Document2 document) {
        this(builder, new SwitchField(document));
    }

    public Object clone() {
        // Goes through syncElement, so the copy includes edits made in the sub-document.
        return ComponentBase.forElement(app,
            (Cell2)syncElement());
    }

    protected String getImageName() {
        return "switch";
    }

    protected void paintContent(Graphics g) {
        Cell2 cell = findPage();
        if (cell != null) {
            // The clip starts one grid size in from each edge and is two grid sizes smaller plus
            // 1, e.g. grid 8 on a 100-wide component gives x 8 and width 85.
            Graphics2D g2 = (Graphics2D)g.create(app.getGridSize(), app.getGridSize(),
                getWidth() - app.getGridSize() * 2 + 1,
                getHeight() - app.getGridSize() * 2 + 1);
            g2.scale(app.getScale(), app.getScale());
            // The page is moved to the origin and sized to the element only while painting;
            // restoring the old bounds afterwards leaves the shared cell where it was.
            Rectangle oldBounds = cell.getBounds();
            cell.x = 0;
            cell.y = 0;
            cell.width = element.width;
            cell.height = element.height;
            cell.paintContent(g2);
            cell.setBounds(oldBounds);
            g2.dispose();
        }
        // The overlay is painted on the original graphics even when no page exists.
        paintOverlay(g);
    }

    /**
     * Before the editor opens, returns the element's first Cell2 child; afterwards, the Cell2 at
     * the head of the sub-document's first paragraph; otherwise null.
     */
    private Cell2 findPage() {
        if (switchItem == null) {
            for (int i = 0; i < element.children.size(); i++) {
                if (element.children.get(i) instanceof Cell2) {
                    return (Cell2)element.children.get(i);
                }
            }
            return null;
        } else {
            if (switchItem.owner.paragraphs.size() > 0) {
                Paragraph2 para = (Paragraph2)switchItem.owner.paragraphs.get(0);
                if (para.children.size() > 0 &&
                    para.children.get(0) instanceof Cell2) {
                    return (Cell2)para.children.get(0);
                }
            }
            return null;
        }
    }

    public Element3 syncElement() {
        syncPages();
        return super.syncElement();
    }

    /**
     * Rebuilds the children from the sub-document in paragraph order, taking each paragraph's
     * first child only when it is a Cell2; it does nothing before the editor has opened.
     */
    private void syncPages() {
        if (switchItem != null) {
            element.children.clear();
            for (int i = 0; i < switchItem.owner.paragraphs.size(); i++) {
                Paragraph2 para = (Paragraph2)switchItem.owner.paragraphs.get(i);
                if (para.children.size() > 0 &&
                    para.children.get(0) instanceof Cell2) {
                    element.children.add(para.children.get(0));
                }
            }
        }
    }

    protected void openEditor() {
        // on first use wrap every page into a paragraph of a new sub-document
        if (switchItem == null) {
            // The page cells are added to the new paragraphs as they are, so element and
            // sub-document share the same cell objects.
            switchItem = new CdocComponent(element.context,
                element.getAttributes());
            switchItem.owner = new Document2();
            ArrayList pages = element.getChildCells();
            for (int i = 0; i < pages.size(); i++) {
                Paragraph2 para = new Paragraph2(switchItem.owner);
                para.children.add(pages.get(i));
                switchItem.owner.paragraphs.add(para);
            }
            // Page setup runs only when the sub-document is created; later openings keep any
            // changes made in the editor window.
            PageSetup pageSetup = switchItem.owner.getPageSetup();
            pageSetup.setAllMargins(0);
            pageSetup.width = 400;
            pageSetup.height = 300;
            switchItem.owner.setType("page");
        }
        // Title, path and state are refreshed on every opening, e.g. a title of the form [switch
        // label]:name, so a renamed element shows its new name.
        switchItem.owner.title = new StringBuffer("[").
            append(Messages.getText("doc.CompSwitch")).
            append("]:").append(element.name).toString();
        switchItem.owner.path = element.context.path;
        switchItem.owner.state = element.context.state;
        app.openInWindow(switchItem.owner, switchItem);
    }
}
