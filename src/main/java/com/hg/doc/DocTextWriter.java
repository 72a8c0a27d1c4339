/*
 * Renders a document tree as plain text by walking its elements recursively. writeDocument feeds
 * the paragraphs and then the other top-level elements to writeNode. writeNode prints text runs,
 * ends each paragraph with a line break, uses toString for page documents and tables, and descends
 * into cells. toText runs the same walk into a string.
 */
package com.hg.doc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public class DocTextWriter {
    public void writeDocument(Document2 doc, PrintWriter out) throws
            UnsupportedEncodingException {

        for (int i = 0; i < doc.paragraphs.size(); i++) {
            Element3 elm = (Element3)doc.paragraphs.get(i);
            writeNode(out, elm, true);
        }
        for (int i = 0; i < doc.elements.size(); i++) {
            Element3 elm = (Element3)doc.elements.get(i);
            writeNode(out, elm, true);
        }
        out.flush();
        // The writer passed in is closed here, so callers cannot write to it afterwards.
        out.close();
    }

    /**
     * Element types that match none of the branches produce no output.
     */
    private static void writeNode(PrintWriter out, Element3 cell, boolean display) {
        Paragraph2 par;
        if (cell instanceof Paragraph2) {
            par = (Paragraph2) cell;
            for (int i = 0; i < par.children.size(); i++) {
                writeNode(out, (Element3) par.children.get(i), display);
            }
            out.println();
        } else if (cell instanceof TextRun2) {
            // display chooses getDisplayText over the raw text field; writeDocument always passes
            // true.
            if (display)
                out.print(((TextRun2) cell).getDisplayText());
            else
                out.print(((TextRun2) cell).text);
        } else if (cell instanceof PageDocument) {
            out.print(((PageDocument) cell).toString());
        } else if (cell instanceof TableElement) {
            out.print(cell.toString());

        } else if (cell instanceof Cell2) {
            // A DataCell whose resolveInner returns another element is printed as that element
            // instead of through its own children.
            if (!(cell instanceof DataCell) || ((DataCell) cell)
                    .resolveInner() == cell) {
                Cell2 elm = (Cell2) cell;
                // A checkbox's label or an input's value is printed before the cell's children.
                if (cell instanceof CheckboxCell) {
                    out.print(((CheckboxCell)cell).label);
                }
                else if (cell instanceof InputElement) {
                    out.print(((InputElement)cell).value);
                }
                for (int i = 0; i < elm.children.size(); i++) {
                    writeNode(out, (Element3) elm.children.get(i), display);
                }
            } else {
                writeNode(out, ((DataCell) cell).resolveInner(), display);
            }
        }
    }

    public static String toText(Element3 cell, boolean display) {
        StringWriter out=new StringWriter();
        writeNode(new PrintWriter(out),cell,display);
        return out.toString();
    }
}
