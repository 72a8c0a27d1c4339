package com.hg.swing;

/**
 * Type of doc/tree/DocTreeNode.treeComponent; nothing more is asked of it.
 */
public class TreeComponent {
}
