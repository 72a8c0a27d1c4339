/*
 * Checks that a LabeledToolBar's button runs the overridable onButton hook, that value text set on
 * the bar appears in the editor's text area, and that losing focus notifies changeListener once.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;

import java.awt.event.FocusEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class LabeledToolBarTest {

	@Test
	public void buttonRunsSubclassHookAndFocusLossNotifies() {
		// calls[0] counts onButton runs and calls[1] counts change notifications.
		final int[] calls = new int[2];
		final LabeledToolBar bar = new LabeledToolBar("a") {
			protected void onButton() {
				calls[0]++;
				setText2(getText2() + "b");
			}
		};
		bar.changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				calls[1]++;
			}
		};
		bar.button.doClick();
		assertEquals(1, calls[0]);
		// onButton appended b to the starting text a.
		assertEquals("ab", bar.getValueText());
		bar.setValueText("x");
		assertEquals("x", bar.getEditor().textArea.getText());
		bar.focusLost(new FocusEvent(bar.getEditor().textArea, FocusEvent.FOCUS_LOST));
		assertEquals(1, calls[1]);
	}
}
