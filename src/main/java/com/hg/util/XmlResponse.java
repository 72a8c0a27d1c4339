/*
 * Extends ParamMap with a success flag and two messages, read from or written to the attributes of
 * a <response> root element. The parsing constructor reads those attributes and then passes the
 * whole text to fromXml. toXml2 writes either the success form or the failure form, and each form
 * wraps the element returned by toXml.
 */
package com.hg.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * xml返回类，用于解析和生成xml格式的响应字符串
 */
public class XmlResponse extends ParamMap {
	public boolean success = false;
	public String errorMessage;
	public String causeMessage;
	
	public XmlResponse(){
	}
	
	public XmlResponse(String content) throws HgException{
		Document doc;
		try {
			doc = XmlUtil.parseText(content);
			Element rootElement = doc.getRootElement();
			
			success = NumberUtil.toBoolean(rootElement.attributeValue("success"));
			errorMessage = rootElement.attributeValue("errmsg");
			causeMessage = rootElement.attributeValue("causemsg");
			
			// fromXml receives the raw text, not the parsed document. A malformed document raises
			// DocumentException, which becomes an HgException.
			fromXml(content);
		} catch (DocumentException e) {
			throw new HgException("XML文本格式错误");
		}
	}
	
	public String toXml2() throws HgException{
		if(success)
			return buildSuccessXml();
		else
			return buildFailureXml();
	}

	private String buildSuccessXml() throws HgException{
		Document doc = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("response");
		doc.add(root);
		
		root.addAttribute("success", "true");
		// The success form always writes empty messages, whatever errorMessage and causeMessage
		// hold.
		root.addAttribute("errmsg", "");
		root.addAttribute("causemsg", "");		
		
		root.add(toXml());
		return doc.asXML();
	}
	
	public String buildFailureXml() throws HgException {
		Document doc = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("response");
		doc.add(root);

		root.addAttribute("success", "false");
		root.addAttribute("errmsg", errorMessage);
		root.addAttribute("causemsg", causeMessage);
		
		root.add(toXml());
		return doc.asXML();
	}

}
