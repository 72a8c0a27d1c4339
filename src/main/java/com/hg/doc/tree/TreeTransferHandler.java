/*
 * Drag source for the document tree that turns the selected nodes into transferable text. Each
 * node contributes its value, or its label when it has none. When the panel's drag type is -6,
 * only the first node's value is sent, under the binding flavor. Otherwise each node's label from
 * the panel goes as an array under the variable-tree flavor, with the joined values as plain text.
 */
package com.hg.doc.tree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * 用于将字段代码拖入文本编辑框的处理器。
 */
class TreeTransferHandler extends TransferHandler
{
	
	private DocumentTreePanel model;
	
	public TreeTransferHandler(DocumentTreePanel aModel)
	{
		model = aModel;
	}

	/**
	 * 创建多选数据传送器。
	 * 
	 * @param c
	 *            树控件
	 * @return 数据传送器
	 */
	protected Transferable createTransferable(JComponent c)
	{
		TreePath[] paths = ((DocumentTree) c).getSelectionPaths();
		if (paths != null)
		{
			boolean single = model.getDragType() == -6;
			String[] values = new String[paths.length];
			StringBuffer dispValue = new StringBuffer();
			String srcValue = null;
			for (int i = 0; i < paths.length; i++) {
				LazyTreeNode d = (LazyTreeNode) paths[i]
						.getLastPathComponent();
				DocTreeNode itm = (DocTreeNode) d.getUserObject();
				srcValue = itm.getValue();
				if (srcValue == null) {
					srcValue = itm.toString();
				}
				dispValue.append(srcValue);
				// Stopping here leaves values unfilled, and only the first node's value is sent.
				if (single)
				{
					break;
				}
				values[i] = model.nodeLabel(itm);
			}

			return single ? new com.hg.swing.MultiTransferable(new Object[] {
					srcValue, dispValue.toString() }, new DataFlavor[] {
					com.hg.doc.BindingHelper.bindFlavor,
					DataFlavor.stringFlavor })
					: new com.hg.swing.MultiTransferable(new Object[] { values,
							dispValue.toString() },
							new DataFlavor[] {
									com.hg.doc.BindingHelper.varTreeFlavor,
									DataFlavor.stringFlavor });
		}
		// No selection gives no transferable, so no drag data is produced.
		return null;
	}

	/**
	 * 取得源。
	 * 
	 * @param c
	 *            树控件
	 * @return DnDConstants.ACTION_COPY_OR_MOVE
	 */
	public int getSourceActions(JComponent c)
	{
		return DnDConstants.ACTION_COPY_OR_MOVE;
	}
}
