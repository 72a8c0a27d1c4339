package com.hg.util;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Request to sql/Server: &lt;request command=".." connectionName=".."&gt; with its parameters
 * in the ParamMap form.
 */
public class XmlRequest extends ParamMap {
	public String command;
	public String connectionName;

	public XmlRequest(String xml) throws HgException {
		Element root;
		try {
			root = XmlUtil.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new HgException(e);
		}
		command = root.attributeValue("command", "");
		connectionName = root.attributeValue("connectionName");
		fromXml(xml);
	}
}
