/*
 * Builds documents out of heading paragraphs and checks the tree OutlinePanel shows. The title
 * becomes the root, headings nest by level, paragraphs at level 0 are left out, and a document
 * with no headings gives no rows.
 */
package com.hg.doc.outline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.doc.Document2;
import com.hg.doc.Paragraph2;
import com.hg.doc.TextRun2;

import javax.swing.tree.TreeModel;

import org.junit.Test;

public class OutlinePanelTest {

	/**
	 * Level 0 stands for body text, which the outline does not show.
	 */
	private static void heading(Document2 doc, int level, String text) {
		Paragraph2 p = new Paragraph2(doc);
		p.headingLevel = level;
		TextRun2 run = new TextRun2(doc);
		run.text = text;
		p.children.add(run);
		doc.paragraphs.add(p);
	}

	@Test
	public void showsHeadingsNestedUnderTheTitle() {
		Document2 doc = new Document2();
		doc.properties.put("title", "Book");
		heading(doc, 1, "Intro ");
		heading(doc, 2, "Scope");
		heading(doc, 0, "body text");
		heading(doc, 1, "End");
		OutlinePanel panel = new OutlinePanel();
		panel.showDocument(doc);

		TreeModel model = panel.tree.getModel();
		Object root = model.getRoot();
		assertEquals("Book", root.toString());
		// The level 0 paragraph is skipped, so only Intro and End sit under the root.
		assertEquals(2, model.getChildCount(root));
		Object intro = model.getChild(root, 0);
		// The heading was stored as "Intro " with a trailing space, which the node's label drops.
		assertEquals("Intro", intro.toString());
		assertEquals("Scope", model.getChild(intro, 0).toString());
		assertTrue(model.isLeaf(model.getChild(intro, 0)));
		assertFalse(model.isLeaf(intro));
		assertTrue(panel.hasRows());
	}

	@Test
	public void documentWithoutHeadingsHasNoRows() {
		OutlinePanel panel = new OutlinePanel();
		panel.showDocument(new Document2());
		assertEquals(0, panel.tree.getModel().getChildCount(panel.tree.getModel().getRoot()));
		assertFalse(panel.hasRows());
	}
}
