package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.ExtAttribute;

/**
 * 对自定义变量的节点包装。
 */
public class VariableNode extends DocTreeNode
{
    // 变量定义
	public ExtAttribute variable;
	
	/**
	 * 构造函数。
	 * 
	 * @param aDoc 文档扫描器
	 * @param aVariable 变量定义
	 */
	public VariableNode(DocBuilder aDoc, ExtAttribute aVariable)
	{
		super(aDoc, aVariable.name);
		variable = aVariable;
		// Always a leaf, because a variable has no children.
		leaf = true;
	}
	
	/**
	 * 取得值。
	 * 
	 * @return 值
	 */
	public String getValue()
	{
		// The name is wrapped as a reference, e.g. "a" becomes "${a}".
		return "${" + variable.name + "}";
	}
}
