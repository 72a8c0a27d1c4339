package com.hg.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * File chooser accessory showing the selected image scaled into its box. The caller registers it
 * as the chooser's property change listener.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {

	private Image image;

	public ImagePreview(JFileChooser chooser) {
		setPreferredSize(new Dimension(160, 120));
	}

	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
			File file = (File) e.getNewValue();
			image = file != null && file.isFile() ? new ImageIcon(file.getPath()).getImage() : null;
			repaint();
		} else if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
			image = null;
			repaint();
		}
	}

	/**
	 * Scaled down to fit, keeping the aspect ratio, and centred; never enlarged.
	 */
	protected void paintComponent(Graphics g) {
		if (image == null) {
			return;
		}
		int iw = image.getWidth(this);
		int ih = image.getHeight(this);
		if (iw <= 0 || ih <= 0) {
			return;
		}
		int w = getWidth() - 10;
		int h = getHeight() - 10;
		double scale = Math.min(1.0, Math.min((double) w / iw, (double) h / ih));
		int dw = (int) (iw * scale);
		int dh = (int) (ih * scale);
		g.drawImage(image, (getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh, this);
	}
}
