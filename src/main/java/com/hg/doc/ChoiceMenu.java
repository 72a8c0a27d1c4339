package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * A tool bar combo box shown in the overflow menu of an OverflowToolBar: one item per choice,
 * choosing one selects it in the combo box.
 */
public class ChoiceMenu extends JMenu {

	public ChartTypeComboBox combo;

	public ChoiceMenu(ChartTypeComboBox combo) {
		super(String.valueOf(combo.getSelectedItem()));
		this.combo = combo;
		setToolTipText(combo.getToolTipText());
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < combo.getItemCount(); i++) {
			final int index = i;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(String.valueOf(combo.getItemAt(i)), i == combo.getSelectedIndex());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ChoiceMenu.this.combo.setSelectedIndex(index);
					setText(String.valueOf(ChoiceMenu.this.combo.getSelectedItem()));
				}
			});
			group.add(item);
			add(item);
		}
	}
}
