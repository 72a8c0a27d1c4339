/*
 * Adds editing conveniences to text components through one shared key listener: typing an opening
 * quote or bracket inserts its closing partner, and certain keys open an ExpressionCompletionPopup
 * near the caret. keyTyped handles the pairs, the doubled % marker and completion after ${, $[ or
 * a dot, while keyPressed opens the function list on Ctrl+1. Because there is a single instance,
 * every attachTo or getInstance call rebinds the editor used by all components it is attached to.
 */
package com.hg.doc;

import com.hg.util.HgLogger;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
	A KeyListener class which provides function-name auto completion and auto 
	char adding feature.
*/
public class CompletionKeyListener implements KeyListener {
	
	private static CompletionKeyListener instance;
	private DocBuilder editor;
	
	public static CompletionKeyListener getInstance(DocBuilder editor) {
		if ( instance == null ) {
			instance = new CompletionKeyListener();
		}
		instance.editor = editor;
		return instance;
	}
	
	public void keyTyped(KeyEvent e) {
		try {
			if ( !(e.getSource() instanceof JTextComponent) ) return;
			
			JTextComponent tc = (JTextComponent)e.getSource();
			char ch = e.getKeyChar();
			// Key listeners run before the text component inserts the typed character, so start is
			// still the position where that character will go.
			int start = tc.getCaretPosition();
			// The two strings are parallel: each closing character sits at the same index as its
			// opening one, e.g. index 2 of each gives < and >.
			String str = "'\"<{([【〖《（";
			String str2 = "'\">})]】〗》）";
			
			if ( str.indexOf(ch) >= 0 ) {
				// Add a matched char after the caret.
				
				if ( tc.getSelectedText() != null && 
						 tc.getSelectedText().length() > 0 ) {
					// A selection is deleted first, so the pair replaces it instead of wrapping
					// it.
					start = tc.getSelectionStart();
					tc.replaceSelection("");
					tc.setCaretPosition(start);
				}
				
				if ( tc instanceof JTextArea ) {
					((JTextArea)tc).insert(
							String.valueOf(str2.charAt(str.indexOf(ch))), start);
				} else {
					// Other components have no insert, so the whole text is rebuilt around start.
					String txt = tc.getText();
					tc.setText(txt.substring(0, start)
							+ str2.charAt(str.indexOf(ch))
							+ txt.substring(start));
				}
				// Resetting the caret to start makes the typed opening character land before the
				// inserted closing one, leaving the caret between them, e.g. typing ( gives (|).
				tc.setCaretPosition(start);
				
				// Open completion after ${ or $[
				
				if ( ch == '{' && start > 0 && tc.getText().charAt(start-1) == '$' ) {
					// When no magic caret position is set, the popup opens at 0,0, shifted down by
					// one font size like the other cases.
					Point loc = tc.getCaret().getMagicCaretPosition();
					if ( loc == null ) {
						loc = new Point(0, 0);
					}
					
					ExpressionCompletionPopup popup = new ExpressionCompletionPopup(editor);
					popup.complete(tc, "${", 
							(int)loc.getX(), 
							(int)loc.getY() + tc.getFont().getSize() );
				}
				
				if ( ch == '[' && start > 0 && tc.getText().charAt(start-1) == '$' ) {
					Point loc = tc.getCaret().getMagicCaretPosition();
					if ( loc == null ) {
						loc = new Point(0, 0);
					}
					
					ExpressionCompletionPopup popup = new ExpressionCompletionPopup(editor);
					popup.complete(tc, "$[", 
							(int)loc.getX(), 
							(int)loc.getY() + tc.getFont().getSize() );
				}
			} else if ( ch == '%' ) {
				// Add a matched char after the caret.
				
				if ( tc.getSelectedText() != null && 
						 tc.getSelectedText().length() > 0 ) {
					start = tc.getSelectionStart();
					tc.replaceSelection("");
					tc.setCaretPosition(start);
				}
				
				// A second % is added only right after {, so typing % inside ${|} yields ${%|%}.
				if ( start > 0 && tc.getText().charAt(start-1) == '{' ) {  // ${%}
					if ( tc instanceof JTextArea ) {
						((JTextArea)tc).insert(String.valueOf(ch), start);
					} else {
						String txt = tc.getText();
						tc.setText(txt.substring(0, start)
								+ ch
								+ txt.substring(start));
					}
					tc.setCaretPosition(start);
				}
			} else if ( ch == '.' ) {
				// Do completion.
				
				Point loc = tc.getCaret().getMagicCaretPosition();
				if ( loc == null ) {
					loc = new Point(0, 0);
				}
				
				ExpressionCompletionPopup popup = new ExpressionCompletionPopup(editor);
				// The text before the caret is passed as the prefix to complete; getText can
				// throw, and the catch below logs any such error.
				popup.complete(tc, tc.getText(0, start), 
						(int)loc.getX(), 
						(int)loc.getY() + tc.getFont().getSize() );
			}
		} catch (Exception err) {
			HgLogger.error(err);
		}
	}
	
	public void keyPressed(KeyEvent e) {
		if ( !(e.getSource() instanceof JTextComponent) ) return;
		
		JTextComponent tc = (JTextComponent)e.getSource();
		// Passes the __FUNC_LIST__ marker instead of typed text to ask the popup for the function
		// list.
		if ( e.isControlDown() && e.getKeyChar() == '1' ) {
			Point loc = tc.getCaret().getMagicCaretPosition();
			if ( loc == null ) {
				loc = new Point(0, 0);
			}
			
			ExpressionCompletionPopup popup = new ExpressionCompletionPopup(editor);
			popup.complete(tc, "__FUNC_LIST__", 
					(int)loc.getX(), 
					(int)loc.getY() + tc.getFont().getSize() );
		}
	}
	
	public void keyReleased(KeyEvent e) {
	}
	
	public static void attachTo(DocBuilder editor, JTextComponent tc) {
		tc.addKeyListener(getInstance(editor));
	}
	
}
