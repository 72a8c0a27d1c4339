/*
 * Builder component around a RepeatBlock: copies clone the underlying element, and applying
 * defaults prompts for the "to" value, prefilled from the attribute or 4, storing it only when the
 * answer is zero or more.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

public class ForBlock extends ComponentBase
{
	public ForBlock(DocBuilder par, RepeatBlock block)
	{
		super(par, block);
	}

	public ForBlock(DocBuilder par, Document2 doc)
	{
		this(par, new RepeatBlock(doc));
	}

	protected ComponentBase createCopy()
	{
		return new ForBlock(app, (RepeatBlock) element.clone());
	}

	protected String getImageName()
	{
		return "for";
	}

	protected void applyDefaults()
	{
		int tov = ErrorReporter.askInt(app, Messages.getText("doc.a.To"),
				NumberUtil.toInt(element.getAttribute("to"), 4));
		if (tov >= 0)
		{
			setAttribute("to", String.valueOf(tov));
		}
	}
}
