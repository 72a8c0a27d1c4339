/*
 * Represents one emoji character as both its UTF-16 text and its code point, and draws it with an
 * emoji font that is loaded on first use. replaceEmojis rewrites a document so each emoji in plain
 * text runs becomes its own inline element. It walks the paragraphs, the elements and the back and
 * front elements, and replaceEmojisIn recurses through paragraphs and cells. emojiAt decides what
 * counts as an emoji.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

public class Emoji {

  private String text;
  private int codePoint;

  private static Font emojiFont = null;

  /**
   * Code points from 0x1F000 up are split into a surrogate pair. For example, 0x1F600 gives code
   * 0xF600, a high char of 0xD83D and a low char of 0xDE00; smaller values become a single char.
   */
  public Emoji(int codePointNum) {
    codePoint = codePointNum;
    if (codePointNum >= 0x1f000) {
      int code = codePointNum - 0x10000;
      text = new StringBuffer()
        .append((char)(0xd800 | 0x3ff & (code >> 10)))
        .append((char)(0xdc00 | 0x3ff & code)).toString();
    } else {
      text = String.valueOf((char)codePoint);
    }
  }

  /**
   * The reverse of the code-point constructor: a first char at or above 0xD800 is combined with
   * the second, so D83D, DE00 gives 0x1F600. In that case s must hold at least two chars.
   */
  public Emoji(String s) {
    text = s;
    char c = s.charAt(0);
    if (c >= 0xd800) {
      codePoint = 0x10000 | (c - 0xd800) << 10 | s.charAt(1) - 0xdc00;
    } else {
      codePoint = (int)c;
    }
  }

  /**
   * Counts only pairs that decode to 0x1F000 through 0x1F6FF, or single chars from 0x2600 to
   * 0x27FF that the emoji font can draw. Anything else returns null, including an index past the
   * end or a high char in last place.
   */
  public static Emoji emojiAt(String s, int i) {
    if (i < s.length()) {
      char c = s.charAt(i);
      if (c >= 0xd800) {
        if (i < s.length() - 1) {
          char c2 = s.charAt(i + 1);
          int ep = 0x10000 | (c - 0xd800) << 10 | c2 - 0xdc00;
          if (ep >= 0x1f000 && ep <= 0x1f6ff) {
            return new Emoji(new StringBuffer().append(c).append(c2).toString());
          }
        }
      } else if (c >= 0x2600 && c <= 0x27ff && getFont().canDisplay(c)) {
        return new Emoji(String.valueOf(c));
      }
    }
    return null;
  }

  public String toString() {
    return text;
  }

  public int getCodePoint() {
    return codePoint;
  }

  public String hexCode() {
    return Integer.toHexString(codePoint);
  }

  /**
   * Loaded once at 1000 pt and then shared; if the bundled font fails to load, the default font at
   * the same size is used.
   */
  public static Font getFont() {
    if (emojiFont == null) {
      try {
        emojiFont = Font.createFont(Font.TRUETYPE_FONT, Res.getResStream("conf/emoji.ttf")).deriveFont(1000f);
      }
      catch (Exception e) {
        emojiFont = XFont.createDefaultFont().deriveFont(1000f);
      }
    }
    return emojiFont;
  }

  public Shape getOutline2() {
    return new TextLayout(text, getFont(), TextRendering.R).getOutline(null);
  }

  public Rectangle2D getBounds() {
    return getFont().getStringBounds(text, TextRendering.R);
  }

  public static void replaceEmojis(Document2 doc) {
    for (int i = 0; i < doc.paragraphs.size(); i++) {
      replaceEmojisIn((Element3)doc.paragraphs.get(i));
    }
    for (int i = 0; i < doc.elements.size(); i++) {
      replaceEmojisIn((Element3)doc.elements.get(i));
    }
    replaceEmojisIn(doc.backElement);
    replaceEmojisIn(doc.frontElement);
  }

  /**
   * Only paragraphs and cells are walked; other element kinds are left as they are. ShapeText runs
   * are skipped, and non-text children of a paragraph are searched recursively.
   */
  public static void replaceEmojisIn(Element3 e) {
    if (e instanceof Paragraph2) {
      for (int i = 0; i < e.children.size(); i++) {
        Element3 e2 = (Element3)e.children.get(i);
        if (e2 instanceof TextRun2) {
          if (e2 instanceof ShapeText) continue;
          TextRun2 tr = (TextRun2)e2;
          for (int j = 0; j < tr.text.length(); j++) {
            Emoji em = Emoji.emojiAt(tr.text, j);
            if (em != null) {
              PageDocument pd = new PageDocument(tr.context, tr.getAttributes());
              pd.pageLayout.color = Color.red;
              pd.pageLayout.background = Color.yellow;
              pd.pageLayout.useBackground = true;
              pd.pageLayout.text = em.toString();
              pd.pageLayout.setShape(new StringBuffer().append("emoji:").append(em.hexCode()).toString());
              TextRun2 tr2 = null;
              // A tail run is created only when text follows the emoji. For example, "ab", an
              // emoji and "c" (length 5, j 2) keeps "ab", adds the emoji element, then adds a run
              // "c".
              if (j < tr.text.length() - em.toString().length()) {
                tr2 = new TextRun2(tr.context, tr.getAttributes());
                tr2.text = tr.text.substring(j + em.toString().length());
              }
              if (j > 0) {
                tr.text = tr.text.substring(0, j);
              } else {
                // An emoji at the start leaves no head text, so the run is removed and i is
                // stepped back so the inserts below take its place.
                e.children.remove(i);
                i--;
              }
              e.children.add(i + 1, pd);
              i++;
              if (tr2 != null) {
                e.children.add(i + 1, tr2);
              }
              // Only the first emoji of a run is handled here. The tail run sits at i+1 and is
              // scanned on the next pass of the outer loop, which catches any further emojis.
              break;
            }
          }
        } else {
          replaceEmojisIn(e2);
        }
      }
    } else if (e instanceof Cell2) {
      for (int i = 0; i < e.children.size(); i++) {
        replaceEmojisIn((Element3)e.children.get(i));
      }
    }
  }

}
