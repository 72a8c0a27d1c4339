package com.hg.doc.tree;

/**
 * 带有值的叶节点。
 */
public class ValueNode extends DocTreeNode
{
	// 值
	private String value;

	/**
	 * 构造函数。
	 * 
	 * @param aLabel 节点标签
	 * @param aValue 节点的值
	 */
	public ValueNode(String aLabel, String aValue)
	{
		super(aLabel);
		value = aValue;
		leaf = true;
	}

	public String getValue()
	{
		return value;
	}
}
