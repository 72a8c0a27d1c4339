package com.hg.doc.tree;

import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * 对XML元素的节点包装。
 */
public class XmlElementNode extends DocTreeNode
{
	// XML元素
	private Element element;

	// 值
	public String value;

	/**
	 * 构造函数。
	 * 
	 * @param element
	 *            XML元素
	 * @param aLabel
	 *            节点标签
	 * @param aValue
	 *            节点的值
	 * @param aLeaf
	 *            是否终节点
	 */
	public XmlElementNode(Element element, String aLabel, String aValue,
			boolean aLeaf)
	{
		this.element = element;
		label = aLabel;
		value = aValue;
		// In languages other than Chinese the value is shown instead of the name. A "{%f()%}"
		// value shows as "f". A null value keeps the name as the label.
		if (!Messages.isChinese() && value != null)
		{
			label = value;
			if (label.indexOf("()") > 0)
			{
				label = StringUtil.replace(label, "{%", "");
				label = StringUtil.replace(label, "()%}", "");
			}
		}
		// The caller decides leafness, as true when the element has no child elements.
		leaf = aLeaf;
	}

	/**
	 * 取得子元素。
	 * 
	 * @return 子元素
	 * @throws HgException
	 *             异常
	 */
	public ArrayList getChildren() throws HgException
	{
		ArrayList items = new ArrayList();
		try
		{
			// Exceptions are swallowed, so a failure returns only the nodes built so far.
			for (Iterator i = element.elementIterator(); i.hasNext();)
			{
				Element child = (Element) i.next();
				child.attributeValue("name");
				XmlElementNode node = new XmlElementNode(child, child.attributeValue("name"), child.attributeValue("value"), 
						child.elementIterator().hasNext() ? false : true);
				items.add(new LazyTreeNode(node));
			}
			return items;
		} catch (Exception e)
		{
		}
		return items;
	}

	public String getValue()
	{
		// Null for elements without a value attribute, and the drag then uses the label.
		return value;
	}
}
