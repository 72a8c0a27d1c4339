/*
 * Combines a toolbar for line color, width and dash style with a SketchCanvas below it. getColor
 * and getStroke turn the current toolbar choices into a Color and a BasicStroke. The clear button
 * empties the canvas.
 */
package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ColorButton;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * 由线条颜色、宽度、样式工具条和绘图画布组成的面板。
 * 
 */
public class LineStylePanel extends JPanel
{
	private ColorButton colorChooser;
	private ChartTypeComboBox lineWeightBox, lineStyleBox;
	public SketchCanvas canvas;
	
	/**
	 * 返回当前选择的线条颜色，未选择时为白色
	 * @return Color 线条颜色
	 */
	public Color getColor()
	{
		Color c = colorChooser.getColor();
		if (c == null) {
			c = Color.WHITE;
		}
		return c;
	}
	
	/**
	 * 根据当前选择的线条宽度和线条样式，创建相应的线条样式对象
	 * @return Stroke 线条样式
	 */
	public Stroke getStroke()
	{
		double weight = NumberUtil.parseDouble(lineWeightBox.getSelectedItem());
		String style = lineStyleBox.getSelectedItem().toString();
		
		// A style of 0 or an empty style draws a solid line with round caps. Any other style is a
		// comma-separated dash list; for example, 5,2 gives dashes of 5 and gaps of 2 with square
		// caps.
		if (style.length() > 0 && ! style.equals("0")) {
			String[] ss = style.split(",");
			float[] dash = new float[ss.length];
			for (int i = 0; i < ss.length; i++) {
				try {
					dash[i] = (float)Double.parseDouble(ss[i]);
					// Dash lengths under 1 are raised to 1, and text that is not a number becomes
					// 0.
					if (dash[i] < 1f) {
						dash[i] = 1f;
					}
				} catch (Exception e) {
					dash[i] = 0f;
				}
			}
			try {
				return new BasicStroke((float)weight, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER, 20.0f, dash, 1.0f);
			} catch (Exception e) {
				// BasicStroke rejects a dash array whose lengths are all zero, so a style such as
				// x falls back to a solid square-capped line.
				return new BasicStroke((float)weight, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER, 20.0f);
			}
		} else {
			return new BasicStroke((float)weight, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_MITER, 20.0f);
		}
	}
	
	public LineStylePanel()
	{
		super(new BorderLayout());
		OverflowToolBar toolBar = new OverflowToolBar();
		
		colorChooser = new ColorButton("color", 
			Messages.getText("doc.LineColor"), "cline", Color.BLACK);
		toolBar.add(colorChooser);
		
		lineWeightBox= new ChartTypeComboBox();
		SwingUtil.setFlatComboIcon(lineWeightBox, Resource.getIcon("lineweight"));
		lineWeightBox.setToolTipText(Messages.getText("doc.LineWeight"));
		lineWeightBox.addItem("0.5");
		lineWeightBox.addItem("0.8");
		for (int i = 1; i <= 10; i++) {
			lineWeightBox.addItem(String.valueOf(i));
		}
		lineWeightBox.addItem("20");
		// Index 2 is the third item added, so the default width is 1.
		lineWeightBox.setSelectedIndex(2);
		lineWeightBox.setRenderer(new LineRenderers.WidthRenderer());
		lineWeightBox.setPreferredSize(new Dimension(68, SwingUtil.getButtonHeight()));
    	lineWeightBox.setMaximumSize(lineWeightBox.getPreferredSize());
		toolBar.add(lineWeightBox);
		
		lineStyleBox= new ChartTypeComboBox();
		SwingUtil.setFlatComboIcon(lineStyleBox, Resource.getIcon("linestyle"));
		lineStyleBox.setToolTipText(Messages.getText("doc.LineStyle"));
		// These style strings feed getStroke directly: 0 means solid, and the others are dash
		// lists.
		lineStyleBox.addItem("0");
		lineStyleBox.addItem("2");
		lineStyleBox.addItem("5");
		lineStyleBox.addItem("5,2");
		lineStyleBox.addItem("10");
		lineStyleBox.addItem("10,2");
		lineStyleBox.setRenderer(new LineRenderers.StyleRenderer());
		lineStyleBox.setPreferredSize(new Dimension(68, SwingUtil.getButtonHeight()));
    	lineStyleBox.setMaximumSize(lineStyleBox.getPreferredSize());
		toolBar.add(lineStyleBox);
		
		JButton btn;
		btn = new JButton(Resource.getIcon("clear"));
		btn.setToolTipText(Messages.getText("swing.Clear"));
		btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// canvas is assigned later in the constructor, but it is read only when the button
            	// is clicked, by which time it is set.
            	canvas.clear();
            }            
        });
		toolBar.add(btn);
		add(toolBar, BorderLayout.NORTH);
		
		canvas = new SketchCanvas(this);
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createEtchedBorder());
		p.add(canvas, BorderLayout.CENTER);
		add(p, BorderLayout.CENTER);
	}
}
