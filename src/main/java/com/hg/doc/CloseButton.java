/*
 * Paints a small square button as an X that sits on a filled circle while hovered; clicks go to
 * the listener passed to the constructor.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

import com.hg.util.Messages;

public class CloseButton extends JButton {
	
	public CloseButton(ActionListener listener) {
		
		// Height copies width, giving an 18 by 18 square that paintComponent relies on.
		int width = 18;
		int height = width;
		setPreferredSize(new Dimension(width, height));
		setToolTipText( Messages.getText("swing.Remove") );
		setUI(new BasicButtonUI());
		setContentAreaFilled(false);
		setFocusable(false);
		setBorder(BorderFactory.createEmptyBorder());
		setRolloverEnabled(true);
		addActionListener(listener);
	}
	
	/**
	 * Left empty so look-and-feel changes never swap out the BasicButtonUI installed in the
	 * constructor.
	 */
	public void updateUI() {

	}
	
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g.create();
		
		// Inset of the X from each edge; at width 18 the strokes run from 6 to 12, and the circle
		// starts at 3 with a diameter of 13.
		int s = 6;
		// Shifting everything by one pixel while pressed makes the button look pushed in.
		if ( getModel().isPressed() ) {
			g2.translate(1, 1);
		}
		
		int w = getWidth();
		int h = w;
		
		if ( getModel().isRollover() ) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
																					RenderingHints.VALUE_ANTIALIAS_ON);
			if ( getModel().isPressed() ) {
				g2.setColor(Color.GRAY);
			} else {
				g2.setColor( new Color(200, 0, 0) );
			}
			g2.fillOval(s / 2, s / 2, w - s + 1, h - s + 1);
			
			g2.setColor(Color.WHITE);
		} else {
			g2.setColor( Color.DARK_GRAY );
		}
		g2.setStroke(new BasicStroke(1f,
						BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.drawLine(s, s, w - s, h - s);
		g2.drawLine(s, h - s, w - s, s);
		
		g2.dispose();
	}
	
}
