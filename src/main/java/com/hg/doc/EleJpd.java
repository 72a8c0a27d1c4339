/*
 * Paints one page of the document at the url attribute through a lazily created JpdViewer,
 * reopening it only when the url changes.
 */
package com.hg.doc;

import com.hg.jpd.Item;
import com.hg.jpd.JpdViewer;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;

// 插入一个jpd
public class EleJpd extends ExtEle {
	private String lastUrl = "";
	private JpdViewer jpdViewer;
	
	public void paint(Graphics2D g) {
		String url = getAttribute("url", "");
		int page = 0;
		try {
			// The 1-based attribute becomes a 0-based page, and values below 1 become 0.
			page = Integer.parseInt(getAttribute("page", "1")) - 1;
			if (page < 0) page = 0;
		} catch (Exception e) {
		}
		// 读取url参数并渲染
		
		if (url.length() > 0) {
			if (jpdViewer == null) {
				jpdViewer = new JpdViewer();
				Item.xdocRender = new XDocRenderer();
			}
			if (!url.equals(lastUrl)) {
				lastUrl = url;
				jpdViewer.open(url);
			}
			
			jpdViewer.print(g, page, 0, 0, this.getWidth(), this.getHeight());
		}
	}

}
