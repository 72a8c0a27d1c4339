/*
 * Tree node listing predefined constants read from conf/docConst.xml. The parsed document is
 * cached in a static field on first use. getChildren wraps each top-level element as an
 * XmlElementNode. getConstants builds a sorted, cached item list from the third-level const
 * elements. A read failure leaves an empty document with no root element, so both methods then
 * give empty results.
 */
package com.hg.doc.tree;

import com.hg.doc.Res;
import com.hg.swing.ChartTypeItem;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConstantsNode extends DocTreeNode
{
    private static Document constantsDocument;
	
	//预定义常量
	private static List constants = null;
	
	private static Document loadDocument()
	{
		// Only the first call reads the resource; later calls return the cached document, even
		// when it is the empty fallback.
		if (constantsDocument == null)
		{
	        try
	        {
	            constantsDocument = XmlUtil.createSAXReader().read(Res.getResStream("conf/docConst.xml"));
	        } catch (DocumentException e)
	        {
	            constantsDocument = DocumentHelper.createDocument();
	        } 
		}
		return constantsDocument;
	}
	
	public ConstantsNode()
	{
		label = Messages.getText("doc.Predefined");
	}
	
	/**
	 * 取得子节点。
	 * 
	 * @return 子节点
	 * @throws HgException 异常
	 */
	public ArrayList getChildren() throws HgException
	{
        ArrayList items = new ArrayList();
        Document document = loadDocument();
        Element root = document.getRootElement();

        if (root != null)
        {
            // 遍历所有子元素
            for (Iterator i = root.elementIterator(); i.hasNext();)
            {
                Element item = (Element) i.next();
                item.attributeValue("name");
                XmlElementNode node = new XmlElementNode(item, item
                        .attributeValue("name"), item.attributeValue("value"),
                        item.elementIterator().hasNext() ? false : true);
                items.add(new LazyTreeNode(node));
            }
            return items;
        }
        return items;
	}
	
	/**
	 * 取得预定义常量的列表。
	 * 
	 * @return 预定义常量的列表
	 */
	public static List getConstants()
	{
		// Built once; every later call returns this same list, already sorted.
		if (constants == null)
		{
			constants = new ArrayList();
			Document document = loadDocument();
			Element root = document.getRootElement();
			if (root != null)
			{
				// Only elements three levels down, each named const, become entries.
				List nodes = root.selectNodes("const/const/const");
				for (int i = 0; i < nodes.size(); i++)
				{
					Element node = (Element) nodes.get(i);
					// The function wrapper is stripped, e.g. "{%f()%}" gives "f", which is stored
					// as the item value "f()".
					String v = StringUtil.replace(node.attributeValue("value"), "{%", "");
					v = StringUtil.replace(v, "()%}", "");
					// Outside Chinese the label is the stripped value; in Chinese it is the
					// element's name attribute.
					if (!Messages.isChinese())
					{
						constants.add(new com.hg.swing.ChartTypeItem(v + "()", v 
								));
					}
					else
					{
						constants.add(new com.hg.swing.ChartTypeItem(v + "()", 
								node.attributeValue("name")
								));
					}
				}
				
		        // Sorted by label with String.compareTo, so the order follows character codes, not
		        // locale rules.
		        Collections.sort(constants, new Comparator() {
		            public int compare(Object a, Object b) {
		                String aName = ((ChartTypeItem) a).label;
		                String bName = ((ChartTypeItem) b).label;
		                return aName.compareTo(bName);
		            }
		        });
			}
		}
		return constants;
	}
}
