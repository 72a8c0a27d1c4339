/*
 * Swing panel that shows a document's outline as a tree under a fixed toolbar. It starts with an
 * empty model. showDocument replaces that model with one titled by the document and built from its
 * outline nodes, then expands the rows.
 */
package com.hg.doc.outline;

import com.hg.doc.Document2;
import com.hg.doc.OutlineNode;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;

/**
 * 显示文档目录的面板。
 */
public class OutlinePanel extends JPanel
{
	//工具栏
    public JToolBar toolBar = new JToolBar(
			Messages.getText("doc.Outline"));
    //树
    public JTree tree;
    //当前文档
    public Document2 document;

    /**
     * 构造函数。
     */
    public OutlinePanel()
    {
        super(new BorderLayout());

        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.setLayout(new BorderLayout());
        add(toolBar, BorderLayout.NORTH);

        // An empty title and an empty list give the tree a model before any document is shown.
        tree = new JTree(new OutlineTreeModel("", new ArrayList()));
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /**
     * 显示文档。
     * 
     * @param aDocument 文档
     */
    public void showDocument(Document2 aDocument)
    {
        document = aDocument;
        tree.setModel(new OutlineTreeModel(document.getTitle(), OutlineNode.build(
                document)));
        // getRowCount is read on every pass, so rows revealed by expanding an earlier row are also
        // reached and expanded, and nested levels open fully.
        for (int i = 0; i < tree.getRowCount(); i++)
        {
            tree.expandRow(i);
        }
    }

    /**
     * 是否存在目录。
     * 
     * @return 是否存在目录
     */
    public boolean hasRows()
    {
        // One row is the root alone, so an outline exists only when a second row shows.
        if (tree.getRowCount() > 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

}
