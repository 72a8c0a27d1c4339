/*
 * Builds a tree of a document's heading paragraphs from their heading levels and finds a node in
 * it by a path of child indexes.
 */
package com.hg.doc;

import java.util.ArrayList;
import java.util.List;

public class OutlineNode {
	public Paragraph2 item;
	
	public ArrayList children = new ArrayList();
	
	public OutlineNode(Paragraph2 item) {
		this.item = item;
	}
	
	/**
	 * Each path entry indexes one level, e.g. {0, 2} gives the third child of the first top node;
	 * an empty path or an index out of range throws.
	 */
	public static OutlineNode find(List topList, int[] indexPaths) {
		return findAt(topList, indexPaths, 0);
	}
	
	private static OutlineNode findAt(List list, int[] indexPaths, int level) {
		OutlineNode item = (OutlineNode) list.get(indexPaths[level]);
		if (level + 1 < indexPaths.length) {
			return findAt(item.children, indexPaths, level + 1);
		}
		
		else {
			return item;
		}
	}
	
	public static ArrayList build(Document2 doc) {
		ArrayList topList = new ArrayList();
		ArrayList storedParList = new ArrayList();
		
		for (int i = 0; i < doc.paragraphs.size(); i++) {
			Paragraph2 par = (Paragraph2) doc.paragraphs.get(i);
			if (par.headingLevel != 0) {
				OutlineNode node = new OutlineNode(par);
				attach(topList, storedParList, node);
			}
		}
		
		return topList;
	}
	
	/**
	 * Walks back through the headings seen so far and nests the node under the latest one with a
	 * lower level, else at top level; e.g. levels 1, 2, 3, 2 put the second 2 under the 1.
	 */
	private static void attach(ArrayList topList, ArrayList storedParList, OutlineNode node) {
		OutlineNode father;
		boolean attached = false;
		
		for (int j = storedParList.size() - 1; j >= 0; j--) {
			father = (OutlineNode) storedParList.get(j);
			if (father.item.headingLevel < node.item.headingLevel) {
				father.children.add(node);
				
				attached = true;
				
				break;
			}
		}
		
		if (!attached) {
			topList.add(node);
		}
		
		storedParList.add(node);
	}
}
