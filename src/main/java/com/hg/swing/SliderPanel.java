/*
 * Popup button whose menu holds a slider above a label showing the slider's current value, kept
 * current by the change listener.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderPanel extends PopupButton implements ChangeListener {

	public JSlider slider;
	private JLabel valueLabel = new JLabel();
	public JPanel labelPanel;

	public SliderPanel(String tip, String icon, int min, int max,
			int minorTicks, int majorTicks) {

		super(tip, icon);

		valueLabel.setHorizontalAlignment(JLabel.CENTER);
		valueLabel.setBorder(SwingUtil.getTextFieldBorder());

		slider = new JSlider();
		slider.setPreferredSize(new Dimension(200, 60));
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setMinimum(min);
		slider.setMaximum(max);
		// The listener is registered before setValue(0), so that call can already fill the label.
		slider.addChangeListener(this);
		slider.setMinorTickSpacing(minorTicks);
		slider.setMajorTickSpacing(majorTicks);
		// JSlider clamps this into min..max, so with min 10 the start value is 10.
		slider.setValue(0);

		popupMenu.setLayout(new BorderLayout());
		popupMenu.add(slider, BorderLayout.CENTER);
		labelPanel = new JPanel(new BorderLayout());
		labelPanel.add(valueLabel, BorderLayout.CENTER);
		popupMenu.add(labelPanel, BorderLayout.SOUTH);

	}

	public void stateChanged(ChangeEvent e) {
		valueLabel.setText(String.valueOf(slider.getValue()));
	}

	public void setValue(int value) {
		slider.setValue(value);
		// The label is set directly because no change event fires when the value is unchanged.
		valueLabel.setText(String.valueOf(slider.getValue()));
	}

	public int getValue() {
		return slider.getValue();
	}

}
