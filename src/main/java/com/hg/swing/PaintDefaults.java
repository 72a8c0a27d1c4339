/*
 * Turns a row set into a JFreeChart chart and draws it, then collects the clickable areas of what
 * was drawn. render builds the chart through createChart only while cache is null, then draws it
 * into the given box and returns the rendering info; getShapes reads that info's entities and
 * keeps those with link or tip text. createChart picks the dataset and plot by chart type and
 * hands RowText to JFreeChart as the link and tip generator, so each item's text is formatted from
 * its source data row. It then applies the common styling. Missing cells read as empty text or 0
 * through cell and number.
 */
package com.hg.swing;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/**
 * Default palette and the JFreeChart drawing of chart elements. The data's first column holds the
 * categories (or x values), the next columns the values; one hot spot per drawn bar, slice or point.
 */
public class PaintDefaults {

	/**
	 * Series and slices take these in turn by index modulo the length, so with nine colors the
	 * tenth series reuses the first.
	 */
	public static Paint[] DEFAULT_PAINTS = { new Color(0x4572A7), new Color(0xAA4643), new Color(0x89A54E),
			new Color(0x80699B), new Color(0x3D96AE), new Color(0xDB843D), new Color(0x92A8CD), new Color(0xA47D7C),
			new Color(0xB5CA92) };

	/**
	 * Matches a run of decimal digits between braces, capturing the digits as the column index.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

	/**
	 * The chart built by the last render; set to null when the data or the settings change.
	 */
	public JFreeChart cache;

	/**
	 * Replaces each {i} in pattern with column i of the row, e.g. "show?id={0}" with {"A", "10"} gives
	 * "show?id=A". Placeholders beyond the row stay as they are.
	 */
	public static String format(String pattern, String[] row) {
		Matcher m = PLACEHOLDER.matcher(pattern);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			int i = Integer.parseInt(m.group(1));
			// quoteReplacement keeps $ and \ in cell values literal, which appendReplacement would
			// otherwise read as group references; e.g. "{5}" with a two-column row is written back
			// as "{5}".
			m.appendReplacement(buf, Matcher.quoteReplacement(i < row.length ? row[i] : m.group()));
		}
		m.appendTail(buf);
		return buf.toString();
	}

	/**
	 * Draws the chart into the box (0, 0, width, height) of g. A font size of 0 hides the tick,
	 * slice labels and the legend; labelX or labelY "hidden" hides that axis.
	 */
	public ChartRenderingInfo render(Graphics2D g, RowSet data, String href, String toolTip, String title,
			String subTitle, String chartType, String labelX, String labelY, String legend, String fontName,
			int fontSize, Color fontColor, Paint[] paints, int width, int height) {
		// The chart is built only on the first call after cache was cleared; later calls redraw it
		// with the data and settings it was built from, whatever they pass, and only the box size
		// takes effect.
		if (cache == null) {
			cache = createChart(data == null ? new RowSet() : data, href, toolTip, title, subTitle, chartType,
					labelX, labelY, legend, fontName, fontSize, fontColor, paints == null ? DEFAULT_PAINTS : paints);
		}
		// A fresh info per draw collects the entities of this draw only, which getShapes then
		// reads.
		ChartRenderingInfo info = new ChartRenderingInfo();
		cache.draw(g, new Rectangle2D.Double(0, 0, width, height), info);
		return info;
	}

	/**
	 * The link hot spots of the drawn items, in the device space of g. The links are the formatted
	 * href as they are; reference (the element name) is not joined to them.
	 */
	public List getShapes(Graphics2D g, ChartRenderingInfo info, String reference) {
		return getShapes(g, info, true);
	}

	/**
	 * The tool tip hot spots of the drawn items, in the device space of g.
	 */
	public List getShapes(Graphics2D g, ChartRenderingInfo info) {
		return getShapes(g, info, false);
	}

	private static List getShapes(Graphics2D g, ChartRenderingInfo info, boolean links) {
		List out = new ArrayList();
		for (Iterator it = info.getEntityCollection().iterator(); it.hasNext();) {
			ChartEntity e = (ChartEntity) it.next();
			String text = links ? e.getURLText() : e.getToolTipText();
			if (text != null && text.length() > 0) {
				// Entity areas are in the chart's user space; g's current transform maps them to
				// device space, e.g. with a translation of (20, 30) an area at (0, 0) lands at
				// (20, 30).
				out.add(new BoundedItem(text, g.getTransform().createTransformedShape(e.getArea())));
			}
		}
		return out;
	}

	private static JFreeChart createChart(RowSet data, String href, String toolTip, String title,
			String subTitle, String type, String labelX, String labelY, String legend, String fontName,
			int fontSize, Color fontColor, Paint[] paints) {
		// An empty pattern installs no generator, so items carry no link or tip and getShapes
		// skips them.
		RowText links = href.length() > 0 ? new RowText(href, data) : null;
		RowText tips = toolTip.length() > 0 ? new RowText(toolTip, data) : null;
		// A size of 0 still needs a usable font for titles and meter values, so 12 is used while
		// hideText suppresses labels; a negative size also falls back to 12 but leaves the text
		// shown.
		Font font = new Font(fontName, Font.PLAIN, fontSize > 0 ? fontSize : 12);
		boolean hideText = fontSize == 0;
		// A null title makes JFreeChart create no title, which the title styling below checks for.
		String chartTitle = title.length() > 0 ? title : null;
		JFreeChart chart;

		if (type.equals("pie")) {
			DefaultPieDataset ds = new DefaultPieDataset();
			for (int i = 0; i < data.size(); i++) {
				// Column 0 names the slice and column 1 gives its size; DefaultPieDataset replaces
				// the value of a repeated key, so rows with the same name give one slice holding
				// the last value.
				ds.setValue(cell(data, i, 0), number(data, i, 1));
			}
			chart = ChartFactory.createPieChart(chartTitle, ds, true, false, false);
			PiePlot plot = (PiePlot) chart.getPlot();
			for (int i = 0; i < ds.getItemCount(); i++) {
				plot.setSectionPaint(ds.getKey(i), paints[i % paints.length]);
			}
			plot.setURLGenerator(links);
			plot.setToolTipGenerator(tips);
			plot.setShadowPaint(null);
			plot.setLabelFont(font);
			plot.setLabelPaint(fontColor);
			if (hideText) {
				// Without a label generator the pie draws no slice labels.
				plot.setLabelGenerator(null);
			}
		}
		else if (type.equals("scatter") || type.equals("bubble")) {
			XYDataset ds;
			if (type.equals("bubble")) {
				// Rows become points: column 0 is x, column 1 is y and column 2 the bubble size,
				// gathered into one series named after the size column.
				double[][] xyz = new double[3][data.size()];
				for (int i = 0; i < data.size(); i++) {
					for (int j = 0; j < 3; j++) {
						xyz[j][i] = number(data, i, j);
					}
				}
				DefaultXYZDataset xyzData = new DefaultXYZDataset();
				xyzData.addSeries(fieldName(data, 2), xyz);
				ds = xyzData;
				chart = ChartFactory.createBubbleChart(chartTitle, null, null, xyzData, PlotOrientation.VERTICAL,
						true, false, false);
			}
			else {
				// one series per value column, all against the first column
				XYSeriesCollection series = new XYSeriesCollection();
				for (int j = 1; j < data.fieldSize(); j++) {
					// Auto-sort off keeps the points in row order, so item i of a series is data
					// row i, which RowText relies on.
					XYSeries s = new XYSeries(fieldName(data, j), false);
					for (int i = 0; i < data.size(); i++) {
						s.add(number(data, i, 0), number(data, i, j));
					}
					series.addSeries(s);
				}
				ds = series;
				chart = ChartFactory.createScatterPlot(chartTitle, null, null, series, PlotOrientation.VERTICAL,
						true, false, false);
			}
			XYPlot plot = chart.getXYPlot();
			XYItemRenderer r = plot.getRenderer();
			for (int i = 0; i < ds.getSeriesCount(); i++) {
				r.setSeriesPaint(i, paints[i % paints.length]);
			}
			r.setURLGenerator(links);
			r.setBaseToolTipGenerator(tips);
			styleAxis(plot.getDomainAxis(), labelX, font, fontColor, hideText);
			styleAxis(plot.getRangeAxis(), labelY, font, fontColor, hideText);
		}
		else if (type.equals("meter")) {
			// one row: value, start, end, unit, bands "limit,color,label;..."
			MeterPlot plot = new MeterPlot(new DefaultValueDataset(number(data, 0, 0)));
			double start = number(data, 0, 1);
			// A meter with fewer than three columns runs from column 1 up to 100.
			double end = data.fieldSize() > 2 ? number(data, 0, 2) : 100;
			// Math.max keeps the range from being reversed: an end below the start gives an empty
			// range at the start.
			plot.setRange(new Range(start, Math.max(start, end)));
			plot.setUnits(cell(data, 0, 3));
			// An empty band cell gives no bands; e.g. start 0 and "50,green,ok;80,red,high" gives
			// bands 0..50 and 50..80, each starting where the previous one ended.
			String[] bands = cell(data, 0, 4).length() > 0 ? cell(data, 0, 4).split(";") : new String[0];
			double from = start;
			for (int i = 0; i < bands.length; i++) {
				String[] band = bands[i].split(",");
				// Taking the max with from keeps the bands in order, so a limit below the previous
				// one gives an empty band; end is the fallback handed to the limit parse.
				double to = Math.max(from, NumberUtil.parseDouble(band[0], end));
				// A band with no color part passes an empty string, with gray as the fallback
				// color.
				Color c = ColorUtil.parseColor(band.length > 1 ? band[1] : "", Color.GRAY);
				plot.addInterval(new MeterInterval(band.length > 2 ? band[2] : "", new Range(from, to), c,
						new BasicStroke(1f), new Color(c.getRed(), c.getGreen(), c.getBlue(), 128)));
				from = to;
			}
			plot.setTickLabelFont(font);
			plot.setTickLabelPaint(fontColor);
			plot.setTickLabelsVisible(!hideText);
			plot.setValueFont(font);
			plot.setValuePaint(fontColor);
			// Built directly around the plot; the last argument asks for a legend, which the
			// legend handling below may still remove.
			chart = new JFreeChart(chartTitle, font, plot, true);
		}
		else {
			CategoryDataset ds;
			if (type.equals("gant")) {
				// rows: task, start, end[, progress 0..1]
				TaskSeries s = new TaskSeries(fieldName(data, 0));
				for (int i = 0; i < data.size(); i++) {
					Task t = new Task(cell(data, i, 0), NumberUtil.asDate(cell(data, i, 1)),
							NumberUtil.asDate(cell(data, i, 2)));
					if (data.fieldSize() > 3) {
						// Progress is read only when a fourth column exists; otherwise the tasks
						// carry no percent complete.
						t.setPercentComplete(number(data, i, 3));
					}
					s.add(t);
				}
				TaskSeriesCollection tasks = new TaskSeriesCollection();
				tasks.add(s);
				ds = tasks;
				chart = ChartFactory.createGanttChart(chartTitle, null, null, tasks, true, false, false);
			}
			else {
				DefaultCategoryDataset values = new DefaultCategoryDataset();
				// Each value column becomes a series named by its header and each row a category
				// labelled by its column 0 text, e.g. headers (Month, Sales, Cost) over two rows
				// give two series of two bars each.
				for (int j = 1; j < data.fieldSize(); j++) {
					for (int i = 0; i < data.size(); i++) {
						values.addValue(number(data, i, j), fieldName(data, j), cell(data, i, 0));
					}
				}
				ds = values;
				if (type.equals("bar3d")) {
					chart = ChartFactory.createBarChart3D(chartTitle, null, null, values, PlotOrientation.VERTICAL,
							true, false, false);
					// The 3D chart swaps in ColoredBarRenderer3D, told whether more than one
					// series is drawn.
					chart.getCategoryPlot().setRenderer(new ColoredBarRenderer3D(paints, values.getRowCount() > 1));
				}
				else {
					chart = ChartFactory.createBarChart(chartTitle, null, null, values, PlotOrientation.VERTICAL,
							true, false, false);
				}
			}
			CategoryPlot plot = chart.getCategoryPlot();
			CategoryItemRenderer r = plot.getRenderer();
			// Other bar renderers get the texture painter without shadows; the 3D renderer keeps
			// its own painting.
			if (r instanceof BarRenderer && !(r instanceof ColoredBarRenderer3D)) {
				((BarRenderer) r).setBarPainter(new TexturePaintBarPainter(fontColor));
				((BarRenderer) r).setShadowVisible(false);
			}
			// Series paints are set after the renderer swap, so they reach the renderer actually
			// used.
			for (int i = 0; i < ds.getRowCount(); i++) {
				r.setSeriesPaint(i, paints[i % paints.length]);
			}
			r.setBaseItemURLGenerator(links);
			r.setBaseToolTipGenerator(tips);
			styleAxis(plot.getDomainAxis(), labelX, font, fontColor, hideText);
			styleAxis(plot.getRangeAxis(), labelY, font, fontColor, hideText);
		}

		// Null background paints leave the chart transparent, so whatever g already holds shows
		// through.
		chart.setBackgroundPaint(null);
		chart.getPlot().setBackgroundPaint(null);
		chart.getPlot().setOutlineVisible(false);
		if (chart.getTitle() != null) {
			// The title is bold at 1.4 times the font size, e.g. 12 gives 16.8.
			chart.getTitle().setFont(font.deriveFont(Font.BOLD, font.getSize() * 1.4f));
			chart.getTitle().setPaint(fontColor);
		}
		if (subTitle.length() > 0) {
			TextTitle t = new TextTitle(subTitle, font);
			t.setPaint(fontColor);
			// Index 0 puts the subtitle first among the subtitles, ahead of the legend, which
			// JFreeChart also keeps in that list.
			chart.addSubtitle(0, t);
		}
		LegendTitle lt = chart.getLegend();
		if (lt != null) {
			// auto: at the bottom when several series are drawn; pies name their slices in the labels
			boolean show = legend.equals("auto")
					? !(chart.getPlot() instanceof PiePlot) && chart.getPlot().getLegendItems().getItemCount() > 1
					: !legend.equals("hidden");
			// hideText removes the legend even when the setting asks for one; any setting other
			// than top, left or right puts a shown legend at the bottom.
			if (!show || hideText) {
				chart.removeLegend();
			}
			else {
				lt.setPosition(legend.equals("top") ? RectangleEdge.TOP : legend.equals("left") ? RectangleEdge.LEFT
						: legend.equals("right") ? RectangleEdge.RIGHT : RectangleEdge.BOTTOM);
				lt.setItemFont(font);
				lt.setItemPaint(fontColor);
				lt.setBackgroundPaint(null);
			}
		}
		return chart;
	}

	private static void styleAxis(Axis axis, String label, Font font, Color color, boolean hideText) {
		// "hidden" hides the whole axis, label and ticks, and skips the styling.
		if (label.equals("hidden")) {
			axis.setVisible(false);
			return;
		}
		// An empty label gives the axis no label.
		axis.setLabel(label.length() > 0 ? label : null);
		axis.setLabelFont(font);
		axis.setLabelPaint(color);
		axis.setTickLabelFont(font);
		axis.setTickLabelPaint(color);
		axis.setTickLabelsVisible(!hideText);
	}

	private static String cell(RowSet data, int row, int col) {
		// Cells outside the data read as empty text, so a chart type asking for more columns than
		// the data has gets blanks rather than an error.
		return row < data.size() && col < data.fieldSize() ? NumberUtil.asString(data.getCellValue(row, col)) : "";
	}

	private static double number(RowSet data, int row, int col) {
		// Empty or missing cells are parsed with 0 as the fallback.
		return NumberUtil.parseDouble(cell(data, row, col), 0);
	}

	private static String fieldName(RowSet data, int col) {
		return col < data.fieldSize() ? NumberUtil.asString(data.fieldAt(col).name) : "";
	}

	/**
	 * Link or tip text of an item: the pattern formatted with the data row the item is drawn from.
	 */
	private static class RowText implements CategoryURLGenerator, CategoryToolTipGenerator, PieURLGenerator,
			PieToolTipGenerator, XYURLGenerator, XYToolTipGenerator {

		private String pattern;
		private RowSet data;

		RowText(String pattern, RowSet data) {
			this.pattern = pattern;
			this.data = data;
		}

		private String text(int row) {
			// A row outside the data gives null, which getShapes skips as an item without text.
			if (row < 0 || row >= data.size()) {
				return null;
			}
			// Every column of the row is offered, so the pattern may name any of them by index.
			String[] values = new String[data.fieldSize()];
			for (int j = 0; j < values.length; j++) {
				values[j] = cell(data, row, j);
			}
			return format(pattern, values);
		}

		/**
		 * Categories are added in row order, so the category index is the data row; the series
		 * index plays no part and every series of a category shares the text.
		 */
		public String generateURL(CategoryDataset dataset, int series, int category) {
			return text(category);
		}

		public String generateToolTip(CategoryDataset dataset, int row, int column) {
			return text(column);
		}

		public String generateURL(PieDataset dataset, Comparable key, int pieIndex) {
			// The slice's position in the dataset is taken as its data row.
			return text(dataset.getIndex(key));
		}

		public String generateToolTip(PieDataset dataset, Comparable key) {
			return text(dataset.getIndex(key));
		}

		/**
		 * The item index is the data row, the same for every series of a scatter plot.
		 */
		public String generateURL(XYDataset dataset, int series, int item) {
			return text(item);
		}

		public String generateToolTip(XYDataset dataset, int series, int item) {
			return text(item);
		}
	}

}
