package com.hg.swing;

import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart types a chart element draws (see doc/ChartItem and PaintDefaults) and the combo to pick one.
 */
public class ComponentFactory {

	// type value, message key suffix
	private static final String[][] CHART_TYPES = { { "bar", "Bar" }, { "bar3d", "Bar3D" }, { "pie", "Pie" },
			{ "scatter", "Scatter" }, { "bubble", "Bubble" }, { "gant", "Gantt" }, { "meter", "Meter" },
			{ "word", "WordCloud" }, { "map", "Map" } };

	/**
	 * @return ChartTypeItems of the chart types
	 */
	public static List getChartTypes() {
		List list = new ArrayList();
		for (int i = 0; i < CHART_TYPES.length; i++) {
			list.add(new ChartTypeItem(CHART_TYPES[i][0], Messages.getText("doc.chart." + CHART_TYPES[i][1])));
		}
		return list;
	}

	public static ChartTypeComboBox createChartTypeCombo() {
		ChartTypeComboBox combo = new ChartTypeComboBox();
		List types = getChartTypes();
		for (int i = 0; i < types.size(); i++) {
			combo.addItem(types.get(i));
		}
		return combo;
	}

}
