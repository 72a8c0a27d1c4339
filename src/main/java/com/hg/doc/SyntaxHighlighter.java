/*
 * Converts source code into document paragraphs, one per line, with text runs colored by token
 * type using RSyntaxTextArea's tokenizer. highlightTokens inserts the code into a syntax document
 * and walks each line's linked token list; for each token with a non-zero type it calls
 * styleToken, which adds a run to that line's paragraph. createHighlightedEditor builds a separate
 * editable view: a folding text area in a scroll pane, themed from an inline XML theme.
 */
package com.hg.doc;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.swing.JScrollPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Convert code with context coloring to document elements
 *
 * with RSyntaxTextArea
 */
public class SyntaxHighlighter {
       /**
       * Highlight tokens in code
       *
       * @param doc           document used to build document elements
       * @param code          source code to highlight
       * @param syntaxEditingStyle syntax highlighting style, e.g. SyntaxConstants.SYNTAX_STYLE_JAVA
       */
      public static ArrayList highlightTokens(Document2 doc, String code, String syntaxEditingStyle, String defaultFontName, int defaultFontSize) {
            ArrayList pp = new ArrayList();

            // The tokenizer is chosen by the style string, for example
            // SyntaxConstants.SYNTAX_STYLE_JAVA.
            RSyntaxDocument sdoc = new RSyntaxDocument(syntaxEditingStyle);

            try {
                  // The whole code is inserted at offset 0; tokens are then read per line from
                  // this document.
                  sdoc.insertString(0, code, null);

                  if(sdoc.getLength() > 0) {
                        Token token;
                        Paragraph2 paragraph;
                        // Line index; the loop ends when getTokenListForLine returns null.
                        int i = 0;
                        token = sdoc.getTokenListForLine(i);
                        while(token != null) {
                              // Each line gets its own paragraph, even when it produces no runs.
                              paragraph = new Paragraph2(doc);
                              // Every line paragraph gets the same lineSpacing, whatever its tokens.
                              paragraph.lineSpacing = 4;
                              pp.add(paragraph);

                              // Only tokens with a non-zero type become runs; text of type 0 is
                              // not added to the paragraph.
                              if(token != null && token.getType() != 0) {
                                    styleToken(paragraph, token);
                              }

                              // Follows the linked list to the end of the line's tokens.
                              while(token != null) {
                                    token = token.getNextToken();

                                    if(token != null && token.getType() != 0) {
                                          styleToken(paragraph, token);
                                    }
                              }

                              i++;
                              token = sdoc.getTokenListForLine(i);
                        }
                  }
            }
            catch(Exception e) {}

            // Paragraphs built before any exception are still returned, because the catch above
            // only ends the scan.
            return pp;
      }

      /**
       * Empty lexemes and a lone newline are dropped. Every other lexeme becomes a run, colored
       * only when its type is among those tested. These run colors and the bold flag match hex
       * values used in the editor theme below.
       */
      private static void styleToken(Paragraph2 paragraph, Token token) {
            String s = token.getLexeme();

            if(s.length() == 0 || (s.length() == 1 && s.charAt(0) == '\n')) {
                  return;
            }

            TextRun2 rr = paragraph.createRun();
            rr.setText(s);

            // apply coloring by token type
            if(token.getType() == 6 || token.getType() == 16 || token.getType() == 9) {
                  rr.color = new Color(0x7f0055);
                  rr.bold = true;
            }
            else if(token.getType() == 4) {
                  rr.color = new Color(0x7f9fbf);
                  rr.bold = true;
            }
            else if(token.getType() == 1 || token.getType() == 2 || token.getType() == 3 || token.getType() == 26 || token.getType() == 25
                  || token.getType() == 27 || token.getType() == 29) {
                  // Same color as the COMMENT_EOL and COMMENT_MULTILINE styles in the theme.
                  rr.color = new Color(0x3f7f5f);
            }
            else if(token.getType() == 13 || token.getType() == 14 || token.getType() == 28) {
                  // Slightly differs from the 2900ff used for strings in the theme.
                  rr.color = new Color(0x2a00ff);
            }

      }

      /**
       * Highlight tokens in code
       *
       * @param doc           document used to build document elements
       * @param code          source code to highlight
       * @param syntaxEditingStyle syntax highlighting style, e.g. SyntaxConstants.SYNTAX_STYLE_JAVA
       */
      public static ArrayList highlightTokens(Document2 doc, String code, String syntaxEditingStyle) {
            // Uses XFont's default font name and size.
            return highlightTokens(doc, code, syntaxEditingStyle, XFont.defaultFontName, XFont.defaultFontSize);
      }

      /**
       * Create a code editor with folding and syntax highlighting
       *
       * @param syntaxEditingStyle syntax highlighting style, e.g. SyntaxConstants.SYNTAX_STYLE_JAVA
       */
      public static JScrollPane createHighlightedEditor(String syntaxEditingStyle) {
            // The theme is parsed from an inline XML string; if loading or applying it throws, the
            // text area keeps its default look.
            RSyntaxTextArea textArea = new RSyntaxTextArea();
            try {
                  byte[] bytes = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE RSyntaxTheme SYSTEM \"theme.dtd\">\n\n<RSyntaxTheme version=\"1.0\">\n   <baseFont size=\"14\"/>\n   <background color=\"ffffff\"/>\n   <caret color=\"000000\"/>\n   <selection bg=\"c8c8ff\"/>\n   <currentLineHighlight color=\"e8f2fe\" fade=\"false\"/>\n   <marginLine fg=\"b0b4b9\"/>\n   <markAllHighlight color=\"6b8189\"/>\n   <markOccurrencesHighlight color=\"d4d4d4\"/>\n   <matchedBracket fg=\"c0c0c0\" animate=\"false\"/>\n   <hyperlinks fg=\"0000ff\"/>\n   <gutterBorder color=\"dddddd\"/>\n   <lineNumbers fg=\"787878\"/>\n   <foldIndicator fg=\"808080\" iconBg=\"ffffff\"/>\n   <iconRowHeader activeLineRange=\"3399ff\"/>\n   <tokenStyles>\n      <style token=\"IDENTIFIER\" fg=\"000000\"/>\n      <style token=\"RESERVED_WORD\" fg=\"7f0055\" bold=\"true\"/>\n      <style token=\"RESERVED_WORD_2\" fg=\"7f0055\" bold=\"true\"/>\n      <style token=\"ANNOTATION\" fg=\"808080\"/>\n      <style token=\"COMMENT_DOCUMENTATION\" fg=\"3f5fbf\"/>\n      <style token=\"COMMENT_EOL\" fg=\"3f7f5f\"/>\n      <style token=\"COMMENT_MULTILINE\" fg=\"3f7f5f\"/>\n      <style token=\"COMMENT_KEYWORD\" fg=\"7F9FBF\" bold=\"true\"/>\n      <style token=\"COMMENT_MARKUP\" fg=\"7f7f9f\"/>\n      <style token=\"DATA_TYPE\" fg=\"7f0055\" bold=\"true\"/>\n      <style token=\"FUNCTION\" fg=\"000000\"/>\n      <style token=\"LITERAL_BOOLEAN\" fg=\"7f0055\" bold=\"true\"/>\n      <style token=\"LITERAL_NUMBER_DECIMAL_INT\" fg=\"000000\"/>\n      <style token=\"LITERAL_NUMBER_FLOAT\" fg=\"000000\"/>\n      <style token=\"LITERAL_NUMBER_HEXADECIMAL\" fg=\"000000\"/>\n      <style token=\"LITERAL_STRING_DOUBLE_QUOTE\" fg=\"2900ff\"/>\n      <style token=\"LITERAL_CHAR\" fg=\"2900ff\"/>\n      <style token=\"LITERAL_BACKQUOTE\" fg=\"2900ff\"/>\n      <style token=\"MARKUP_TAG_DELIMITER\" fg=\"808080\"/>\n      <style token=\"MARKUP_TAG_NAME\" fg=\"3f7f7f\"/>\n      <style token=\"MARKUP_TAG_ATTRIBUTE\" fg=\"7f7f7f\"/>\n      <style token=\"MARKUP_TAG_ATTRIBUTE_VALUE\" fg=\"2900ff\"/>\n      <style token=\"MARKUP_PROCESSING_INSTRUCTION\" fg=\"808080\"/>\n      <style token=\"MARKUP_CDATA\" fg=\"cc6600\"/>\n      <style token=\"OPERATOR\" fg=\"000000\"/>\n      <style token=\"PREPROCESSOR\" fg=\"808080\"/>\n      <style token=\"REGEX\" fg=\"008040\"/>\n      <style token=\"SEPARATOR\" fg=\"000000\"/>\n      <style token=\"VARIABLE\" fg=\"ff9900\" bold=\"true\"/>\n      <style token=\"WHITESPACE\" fg=\"000000\"/>\n      <style token=\"ERROR_IDENTIFIER\" fg=\"000000\" bg=\"ffcccc\"/>\n      <style token=\"ERROR_NUMBER_FORMAT\" fg=\"000000\" bg=\"ffcccc\"/>\n      <style token=\"ERROR_STRING_DOUBLE\" fg=\"000000\" bg=\"ffcccc\"/>\n      <style token=\"ERROR_CHAR\" fg=\"000000\" bg=\"ffcccc\"/>\n   </tokenStyles>\n</RSyntaxTheme>".getBytes();
                  Theme theme = Theme.load(new ByteArrayInputStream(bytes));
                  theme.apply(textArea);
            } catch(Exception e) {}

            textArea.setSyntaxEditingStyle(syntaxEditingStyle);
            textArea.setCodeFoldingEnabled(true);
            // RTextScrollPane wraps the area in a scroll pane with a gutter for line numbers and
            // fold indicators.
            JScrollPane scrollPane = new RTextScrollPane(textArea);
            return scrollPane;
      }

}
