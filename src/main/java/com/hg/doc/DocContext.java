package com.hg.doc;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The editor's view of one paragraph: its items are TextRun3 views of the runs and ComponentBase
 * views of the inline cells. Line breaking is the model's (Paragraph2.layout); the lines come back
 * as DocLines in pixels.
 */
public class DocContext implements Cloneable {
	public DocBuilder app;
	public Paragraph2 paragraph;
	// TextRun3 and ComponentBase, in paragraph order
	public ArrayList items = new ArrayList();
	// width of the last layout, in pixels
	public int width;

	/**
	 * A view of an existing paragraph: a TextRun3 per run and a ComponentBase per cell.
	 */
	public DocContext(DocBuilder app, Paragraph2 paragraph) {
		this.app = app;
		this.paragraph = paragraph;
		for (int i = 0; i < paragraph.children.size(); i++) {
			Object child = paragraph.children.get(i);
			if (child instanceof TextRun2) {
				items.add(new TextRun3(this, (TextRun2) child));
			} else if (child instanceof Cell2) {
				ComponentBase view = ComponentBase.forElement(app, (Cell2) child);
				if (view != null)
					items.add(view);
			}
		}
	}

	/**
	 * A new empty paragraph of the document; the caller adds the items.
	 */
	public DocContext(DocBuilder app, Document2 document) {
		this.app = app;
		this.paragraph = new Paragraph2(document);
	}

	/**
	 * A copy with its own paragraph attributes, runs and cell views.
	 */
	public Object clone() {
		DocContext copy;
		try {
			copy = (DocContext) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		copy.paragraph = new Paragraph2(paragraph.context, paragraph.getAttributes());
		copy.items = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof TextRun3) {
				TextRun3 run = new TextRun3((TextRun3) item);
				run.context = copy;
				copy.items.add(run);
			} else {
				copy.items.add(((ComponentBase) item).clone());
			}
		}
		return copy;
	}

	/**
	 * Writes the items back into the paragraph's children (neighbouring runs of one style joined)
	 * and returns the paragraph.
	 */
	public Paragraph2 getParagraphData() {
		paragraph.children.clear();
		TextRun2 last = null;
		// a run joined with the next ones is a copy, so the items keep their own text
		boolean copied = false;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof TextRun3) {
				TextRun2 run = ((TextRun3) item).run;
				if (last != null && last.canMerge(run)) {
					if (!copied) {
						last = new TextRun2(last, last.text);
						paragraph.children.set(paragraph.children.size() - 1, last);
						copied = true;
					}
					last.text += run.text;
					continue;
				}
				run.context = paragraph.context;
				paragraph.children.add(run);
				last = run;
				copied = false;
			} else {
				paragraph.children.add(((ComponentBase) item).syncElement());
				last = null;
			}
		}
		return paragraph;
	}

	/**
	 * Lays the paragraph out into DocLines for a width in pixels. The line items are the runs cut
	 * at the line ends, and they become the items of this paragraph, so editing a line edits the
	 * paragraph. The prefix (bullet, image, first-line indent) starts the first line.
	 */
	public ArrayList layout(int width) {
		this.width = width;
		Paragraph2 p = getParagraphData();
		IdentityHashMap views = new IdentityHashMap();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof ComponentBase)
				views.put(((ComponentBase) items.get(i)).element, items.get(i));
		}
		// the prefix is laid out apart, as the leading item of the first line; a text (bullet, number,
		// first-line tab) goes into a cell of its own, so it is no item the caret could stop in
		Cell2 leading = null;
		Cell2 head = null;
		int prefixWidth = 0;
		ArrayList prefix = p.getPrefixItems();
		if (prefix.size() > 0) {
			Object o = prefix.get(0);
			if (o instanceof Cell2) {
				leading = (Cell2) o;
				prefixWidth = leading.width;
			} else {
				prefixWidth = (int) Math.ceil(((TextRun2) o).getBounds().getWidth());
				head = new Cell2(p.context);
				head.verticalAlign = "bottom";
				head.width = prefixWidth;
				head.children.add(new Paragraph2(p.context));
				((Paragraph2) head.children.get(0)).children.add(o);
			}
		}
		String savedPrefix = p.prefix;
		int savedIndent = p.indent;
		// a bullet or image hangs: all lines start after it; the first-line indent moves the first line only
		boolean hanging = prefix.size() > 0 && !p.isFirstLineIndent();
		p.prefix = "";
		if (hanging)
			p.indent += prefixWidth;
		ArrayList textLines;
		p.context.asTyped = true;
		try {
			textLines = p.layout(app.toUnits(width));
		} finally {
			p.prefix = savedPrefix;
			p.indent = savedIndent;
			p.context.asTyped = false;
		}
		ArrayList lines = new ArrayList();
		ArrayList pieces = new ArrayList();
		for (int i = 0; i < textLines.size(); i++) {
			TextLine tl = (TextLine) textLines.get(i);
			ArrayList lineItems = new ArrayList();
			for (int j = 0; j < tl.items.size(); j++) {
				Object o = tl.items.get(j);
				if (o instanceof TabItem) {
					// a justification gap: shown, not part of the paragraph
					lineItems.add(new TextRun3(this, (TextRun2) o));
				} else if (o instanceof TextRun2) {
					TextRun3 run = new TextRun3(this, (TextRun2) o);
					lineItems.add(run);
					pieces.add(run);
				} else if (views.containsKey(o)) {
					lineItems.add(views.get(o));
					pieces.add(views.get(o));
				} else if (o instanceof Cell2) {
					// a justification gap between cells
					lineItems.add(new TextRun3(this, new TabItem(new TextRun2(p.context), "", ((Cell2) o).width)));
				}
			}
			DocLine line = new DocLine(this, lineItems, app.toPixels((double) tl.lineHeight));
			line.top = app.toPixels((double) tl.top);
			line.indent = app.toPixels((double) tl.start);
			if (i == 0) {
				if (leading != null)
					line.setLeadingItem(leading);
				if (head != null) {
					head.height = tl.lineHeight;
					line.setLeadingItem(head);
				}
				if (hanging)
					line.indent -= app.toPixels((double) prefixWidth);
			}
			lines.add(line);
		}
		if (pieces.size() > 0) {
			restoreDropped(pieces);
			items = pieces;
		} else if (items.size() > 0) {
			// an empty paragraph keeps its empty run for the caret
			((DocLine) lines.get(0)).items.addAll(items);
		}
		return lines;
	}

	/**
	 * Line breaking drops the line feeds and the spaces at the end of wrapped lines; they go back
	 * onto the piece before them, so the paragraph keeps its text.
	 */
	private void restoreDropped(ArrayList pieces) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof TextRun3)
				sb.append(((TextRun3) items.get(i)).run.text);
			else
				sb.append('\ufffc');
		}
		String full = sb.toString();
		int pos = 0;
		TextRun3 prev = null;
		for (int i = 0; i < pieces.size(); i++) {
			Object o = pieces.get(i);
			String t = o instanceof TextRun3 ? ((TextRun3) o).run.text : "\ufffc";
			int k = t.length() > 0 ? full.indexOf(t, pos) : pos;
			if (k < 0)
				k = pos;
			if (k > pos) {
				String dropped = full.substring(pos, k);
				if (prev != null)
					prev.run.text += dropped;
				else if (o instanceof TextRun3)
					((TextRun3) o).run.text = dropped + t;
				else
					pieces.add(i++, droppedPiece(pos, dropped));
			}
			pos = k + t.length();
			prev = o instanceof TextRun3 ? (TextRun3) o : null;
		}
		if (pos < full.length()) {
			if (prev != null)
				prev.run.text += full.substring(pos);
			else
				pieces.add(droppedPiece(pos, full.substring(pos)));
		}
	}

	/**
	 * A text piece for dropped text with no text piece before or after it, styled as the item
	 * holding the text at the given offset.
	 */
	private TextRun3 droppedPiece(int at, String text) {
		int start = 0;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			int len = item instanceof TextRun3 ? ((TextRun3) item).run.text.length() : 1;
			if (item instanceof TextRun3 && at < start + len)
				return new TextRun3(this, new TextRun2(((TextRun3) item).run, text));
			start += len;
		}
		TextRun2 run = new TextRun2(paragraph.context);
		run.text = text;
		return new TextRun3(this, run);
	}

	public String getAlign() {
		return paragraph.align;
	}

	public void setAlignment(String align) {
		paragraph.align = align;
	}

	public int getIndentLeft() {
		return paragraph.indent;
	}

	public void setIndentLeft(int indent) {
		paragraph.indent = indent;
	}

	public int getIndentRight() {
		return paragraph.rightIndent;
	}

	public void setIndentRight(int indent) {
		paragraph.rightIndent = indent;
	}

	public int getLineSpacing() {
		return paragraph.lineSpacing;
	}

	public void setLineSpacing(int spacing) {
		paragraph.lineSpacing = spacing;
	}

	public boolean isBreakPage() {
		return paragraph.pageBreak;
	}

	public void setPageBreak(boolean pageBreak) {
		paragraph.pageBreak = pageBreak;
	}
}
