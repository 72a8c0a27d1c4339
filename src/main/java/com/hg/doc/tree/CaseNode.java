package com.hg.doc.tree;

import com.hg.doc.RowSetDef;
import com.hg.sql.SqlEscaper;

/**
 * 对环境变量的节点包装。
 */
public class CaseNode extends DocTreeNode
{
    // 变量定义
	public RowSetDef variable;
	
	/**
	 * 构造函数。
	 * 
	 * @param aVariable 变量定义
	 */
	public CaseNode(RowSetDef aVariable)
	{
		label = aVariable.name;
        variable = aVariable;
		leaf = true;
	}
	
	/**
	 * 取得值。
	 * 
	 * @return 值
	 */
	public String getValue()
	{
		// The variable name is passed through SqlEscaper.quote and wrapped in s(...).
		return "s(" + SqlEscaper.quote(variable.name) + ")";
	}
}
