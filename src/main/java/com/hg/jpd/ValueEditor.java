package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.hg.util.DateUtil;

/**
 * Date input: the date as "yyyy-MM-dd" text, typed or set with the spinner the button opens.
 * Empty text is no date.
 */
public class ValueEditor extends JPanel {

	private JTextField textField = new JTextField();

	public ValueEditor() {
		super(new BorderLayout());
		JButton button = new JButton("...");
		button.setMargin(new Insets(0, 2, 0, 2));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPicker();
			}
		});
		add(textField, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	public String getValue() {
		return textField.getText().trim();
	}

	public void setValue(String value) {
		textField.setText(value == null ? "" : value);
	}

	/**
	 * The spinner starts at the typed date, or today; each step writes the date into the text.
	 */
	private void showPicker() {
		Date date = DateUtil.parseDateAuto(getValue(), new Date());
		final JSpinner spinner = new JSpinner(new SpinnerDateModel(date, null, null, Calendar.DAY_OF_MONTH));
		spinner.setEditor(new JSpinner.DateEditor(spinner, DateUtil.datePattern));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setValue(DateUtil.format2((Date) spinner.getValue(), DateUtil.datePattern));
			}
		});
		JPopupMenu popup = new JPopupMenu();
		popup.add(spinner);
		popup.show(this, 0, getHeight());
	}
}
