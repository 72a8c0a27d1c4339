/*
 * Builds the sample tables that seed the chart data editor, and lets the user pick a chart type
 * from a toolbar combo box. createSampleData chooses a table layout from the type string: scatter,
 * bubble, gant and meter each get their own layout, and any other type gets a category/quantity
 * table. showChart fills the editor, falling back to sample data when none is given, selects the
 * matching combo entry and shows the dialog. getData and getSelectedType then read back the edited
 * table as formatted text and the chosen type.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ComponentFactory;
import com.hg.swing.SwingUtil;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;

import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JToolBar;

public class ChartSamplePanel extends DataEditDialog {
	/**
	 * Assigned only in addToolBarItems, so createDemoData, showChart and getSelectedType depend on
	 * that having run first.
	 */
	private com.hg.swing.ChartTypeComboBox chartTypeBox;

	@Override
	protected void addToolBarItems (final JToolBar toolbar) {
		SwingUtil.addToolBarSeparator(toolbar);
		// Adds a separator before the combo so that it sits apart from the toolbar items already
		// present.
		chartTypeBox = ComponentFactory.createChartTypeCombo();
		toolbar.add(chartTypeBox);
	}
	
	public ChartSamplePanel (final DocBuilder app) {
		super(app);
	}
	
	public RowSet createDemoData () {
		// Uses whatever type is currently selected in the combo box, so the demo table follows the
		// user's latest choice.
		return createSampleData(((com.hg.swing.ChartTypeItem)chartTypeBox.getSelectedItem()).value);
	}
	
	public void showChart (RowSet data, final String type) {
		// Clears the confirmation flag before each showing, so a confirmation from an earlier
		// session does not carry over.
		confirmed = false;
		if (data == null) {
			data = createSampleData(type);
		}
		// select type
		for (int i = 0 ; i < chartTypeBox.getItemCount(); i++) {
			if (((com.hg.swing.ChartTypeItem)chartTypeBox.getItemAt(i)).value.equals(type)) {
				chartTypeBox.setSelectedIndex(i);
				break;
			}
		}
		// show
		super.loadTable(data);
		setVisible(true);
	}
	
	/** The edited table as the chart's "data" text. */
	public String getData () {
		try {
			return RowSetUtil.format(getTableData());
		} catch (HgException e) {
			// A formatting failure is reported as empty text rather than as an exception.
			return "";
		}
	}

	public String getSelectedType () {
		return ((com.hg.swing.ChartTypeItem)chartTypeBox.getSelectedItem()).value;
	}
	
	public static RowSet createSampleData (final String type) {
		RowSet data = null;
		// The type must not be null, because each branch calls equals on it.
		if (type.equals("scatter")) {
			data = createScatterSample();
		} else if (type.equals("bubble")) {
			data = createBubbleSample();
		} else if (type.equals("gant")) {
			data = createGanttSample();
		} else if (type.equals("meter")) {
			data = createMeterSample();
		} else {
			// category chart
			ArrayList fields = new ArrayList();
			fields.add(new Field(Messages.getText("doc.d.Category")));
			fields.add(new Field(Messages.getText("doc.d.Quantity")));
			data = new RowSet(fields);
			// Five rows by default, so the table holds A..E with quantities 10..50; the "word"
			// type gets 26 rows, A..Z with quantities 10..260.
			int samples = 5;
			if (type.equals("word")) {
				samples = 26;
			}
			for (int i = 0 ; i < samples; i++) {
				Row row = data.add();
				// Adding i to 'A' gives the letter label: i=2 yields "C".
				row.set(0, String.valueOf((char)('A' + i)));
				row.set(1, String.valueOf((i + 1) * 10));
			}
		}
		return data;
	}
	
	public static String getPieSampleText (final String languageCode) {
		try {
			// Always returns the category table, because "pie" matches none of the special
			// branches.
			return RowSetUtil.format(createSampleData("pie"));
		} catch (HgException e) {
			return "";
		}
	}
	
	public static RowSet createScatterSample () {
		// scatter chart
		ArrayList fields = new ArrayList();
		fields.add(new Field(Messages.getText("doc.d.AxisX")));
		fields.add(new Field(Messages.getText("doc.d.AxisY")));
		RowSet data = new RowSet(fields);
		for (int i = 0 ; i < 5; i++) {
			Row row = data.add();
			// Both columns get the same value, so the five points run along a diagonal from
			// (10,10) to (50,50).
			row.set(0, String.valueOf((i + 1) * 10));
			row.set(1, String.valueOf((i + 1) * 10));
		}
		return data;
	}
	
	public static RowSet createBubbleSample () {
		// bubble chart
		ArrayList fields = new ArrayList();
		fields.add(new Field(Messages.getText("doc.d.AxisX")));
		fields.add(new Field(Messages.getText("doc.d.AxisY")));
		fields.add(new Field(Messages.getText("doc.d.AxisZ")));
		RowSet data = new RowSet(fields);
		for (int i = 0 ; i < 5; i++) {
			Row row = data.add();
			row.set(0, String.valueOf((i + 1) * 10));
			row.set(1, String.valueOf((i + 1) * 10));
			// The third column runs 1..5 while X and Y run 10..50.
			row.set(2, String.valueOf(i + 1));
		}
		return data;
	}
	
	public static RowSet createGanttSample () {
		// gantt chart
		java.util.ArrayList fields = new java.util.ArrayList();
		fields.add(new Field(Messages.getText("doc.d.Project")));
		fields.add(new Field(Messages.getText("doc.d.StartDate")));
		fields.add(new Field(Messages.getText("doc.d.EndDate")));
		fields.add(new Field(Messages.getText("doc.d.Progress")));
		RowSet data = new RowSet(fields);
		// A single calendar is shared across all rows and only moves forward, so each row starts
		// where the previous row's gap ends.
		Calendar cal = Calendar.getInstance();
		for (int i = 0 ; i < 5; i++) {
			Row row = data.add();
			row.set(0, String.valueOf((char)('A' + i)));
			row.set(1, DateUtil.formatDate(cal.getTime()));
			// Each task lasts 10 days, and the second add leaves a 10-day gap; row i therefore
			// starts 20*i days after today.
			cal.add(Calendar.DATE, 10);
			row.set(2, DateUtil.formatDate(cal.getTime()));
			cal.add(Calendar.DATE, 10);
			// The progress fraction grows by 0.2 per row: i=0 gives 0.2 and i=4 gives 1.0.
			row.set(3, String.valueOf((i + 1) * 2 / 10d));
		}
		return data;
	}
	
	public static RowSet createMeterSample () {
		// meter
		java.util.ArrayList fields = new java.util.ArrayList();
		fields.add(new Field(Messages.getText("doc.d.Value")));
		fields.add(new Field(Messages.getText("doc.d.Start")));
		fields.add(new Field(Messages.getText("doc.d.End")));
		fields.add(new Field(Messages.getText("doc.d.Unit")));
		fields.add(new Field(Messages.getText("doc.d.Tick")));
		RowSet data = new RowSet(fields);
		// A meter needs only one row: value 20 on a 0..100 scale.
		Row row = data.add();
		row.set(0, "20");
		row.set(1, "0");
		row.set(2, "100");
		row.set(3, "km/h");
		StringBuffer buf = new StringBuffer();
		// The tick column is a semicolon-separated list of entries; each entry holds a bound, a
		// colour code and a localized label, with bounds 70, 90 and 100.
		buf.append("70,#00ff00,").append(Messages.getText("doc.d.Normal")).append(";");
		buf.append("90,#ffff00,").append(Messages.getText("doc.d.Warning")).append(";");
		buf.append("100,#ff0000,").append(Messages.getText("doc.d.Danger"));
		row.set(4, buf.toString());
		return data;
	}
}
