/*
 * Tree node for one field, whose value is a variable reference to it and whose children are
 * aggregate expressions over it. getChildren builds a state expression for the name passed as
 * aField. It joins that expression with the field expression and emits a count node followed by
 * sum, avg, max, min and link value nodes.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.Features;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * 对字段或参数的节点进行包装。
 */
public class AggregateNode extends DocTreeNode
{
    // 表达式
    public String expression;
	// 字段名称
	private String fieldName;
    // 使用raw表示使用原字段
    private boolean raw;
	
	/**
	 * 构造函数。
	 * 
	 * @param aDoc 文档扫描器
	 * @param aLabel 节点标签
	 * @param aField 字段名称
	 * @param anExpression 表达式
	 */
	public AggregateNode(DocBuilder aDoc, String aLabel, String aField, String anExpression)
	{
		this(aDoc, aLabel, aField, anExpression, false);
	}

	/**
	 * 构造函数。
	 * 
	 * @param aDoc 文档扫描器
	 * @param aLabel 节点标签
	 * @param aField 字段名称
	 * @param anExpression 表达式
	 * @param aRaw 是否原始字段
	 */
	public AggregateNode(DocBuilder aDoc, String aLabel, String aField, String anExpression, boolean aRaw)
	{
		super(aDoc, aLabel);
		// An empty label falls back to localized text.
		if (label.length() == 0) {
			label = Messages.getText("swing.Text");
		}
		fieldName = aField;
		expression = anExpression;
        raw = aRaw;
	}
	
	/**
	 * 取得值。
	 * 
	 * @return 值
	 */
	public String getValue()
	{
		return Features.buildVarRef(doc, fieldName, expression, true);
	}

	/**
	 * 取得子元素。
	 * 
	 * @return 子元素
	 * @throws HgException 异常
	 */
	public ArrayList getChildren() throws HgException
	{
		ArrayList items;
		// This prefix is the first argument of every aggregate call; the comma separates it from
		// the field part.
		String order = Features.buildStateExpr(doc, fieldName, false, false) + ",";
		String expr ;
		// Non-raw expressions that do not start with "./" are used as given. Raw or "./" ones are
		// wrapped in "${...}", with a leading "__xpath__" dropped first, e.g. "__xpath__@id" gives
		// order + "${@id}".
		if (!raw && !expression.startsWith("./"))
			expr = order + expression;
		else
		{
			if (expression.startsWith("__xpath__"))
			{
				expr = order + "${" + expression.substring("__xpath__".length()) + "}";
			}
			else
			{
				expr = order + "${" + expression + "}";
			}
		}
		String[][] aggregates = {
				{"sum", Messages.getText("doc.sum")},
				{"avg", Messages.getText("doc.avg")},
				{"max", Messages.getText("doc.max")},
				{"min", Messages.getText("doc.min")},
				{"link", Messages.getText("doc.link")},
		};
		items = new ArrayList();
		
		// Count takes only the state expression, not the field.
		items.add(new LazyTreeNode(new ValueNode(Messages.getText("doc.count"), "{%count(" + Features.buildStateExpr(doc, fieldName, false, false) + ")%}")));
		
		for (int i = 0; i < aggregates.length; i++)
		{
			// Only link gets the extra "','" separator argument, e.g. "{%link(" + expr +
			// ",',')%}", while sum gives "{%sum(" + expr + ")%}".
			items.add(new LazyTreeNode(new ValueNode(aggregates[i][1], "{%" + aggregates[i][0] + "(" + expr + (aggregates[i][0].indexOf("link") >= 0? ",','" : "") + ")%}")));
		}

		return items;
	}
}
