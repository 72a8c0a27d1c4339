/*
 * Flattens an element tree into plain text by depth-first recursion, taking text only from
 * TextRun2 leaves.
 */
package com.hg.doc;

/**
 * 要素からテキストを抽出するクラス。
 */
public class TextExtractor
{
	/**
	 * 要素からテキストを取得する。
	 * @param el 要素
	 * @return テキスト
	 */
	public static String extractText(Element3 el)
	{
		StringBuffer buf = new StringBuffer();
		appendText(el, buf);
		return buf.toString();
	}
	
	private static void appendText(Element3 el, StringBuffer buf)
	{
		if(!(el instanceof TextRun2))
		{
			// Siblings are joined with newlines, so an element holding runs "a" and "b" yields
			// "a\nb"; an element without children adds nothing.
			for(int i = 0; i < el.children.size(); ++i)
			{
				if(i > 0)
				{
					buf.append("\n");
				}
				buf.append(extractText((Element3) el.children.get(i)));
			}
		}
		else
		{
			buf.append(((TextRun2) el).text);
		}
	}
}
