/*
 * Modal dialog that traces the outline of an image at a threshold chosen on a slider and previews
 * the traced shape. showDialog is the only way to build it: it sets the image, which draws the
 * first preview, shows the dialog, and on confirmation returns the shape traced again at the final
 * threshold and encoded as a path string, or null otherwise.
 */
package com.hg.doc;

import java.awt.BorderLayout;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
	Dialog for trace an image contour in order to create a shape path.
*/
public class ImageToShapeDialog extends DialogBase {
	private JSlider thresholdSlider;
	private ImageViewer preview;
	private BufferedImage sourceImage = null;

	protected JPanel buildFormPanel() {
		JPanel result = new JPanel(new BorderLayout());
		// Threshold range is 0 to 256, starting at 128; the tooltip set before any change has to
		// match that start.
		thresholdSlider = new JSlider(JSlider.HORIZONTAL, 0, 256, 128);
		thresholdSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				thresholdSlider.setToolTipText(String.valueOf(thresholdSlider.getValue()));
				// Retracing is skipped while the knob is dragged, so the preview updates once on
				// release.
				if (!thresholdSlider.getValueIsAdjusting()) updatePreview();
			}
		});
		thresholdSlider.setToolTipText("128");
		thresholdSlider.setMajorTickSpacing(32);
		thresholdSlider.setMinorTickSpacing(8);
		thresholdSlider.setPaintTicks(true);
		thresholdSlider.setPaintLabels(true);
		result.add(thresholdSlider, BorderLayout.SOUTH);
		
		preview = new ImageViewer();
		preview.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		result.add(preview, BorderLayout.CENTER);
		return result;
	}
	
	protected void updatePreview() {
		// Nothing can be traced until setImage has supplied an image.
		if (sourceImage != null) {
			preview.setShape(toShape(sourceImage, thresholdSlider.getValue()));
		}
	}
	
	public void setImage(BufferedImage im) {
		this.sourceImage = im;
		updatePreview();
	}
	
	private ImageToShapeDialog(DocBuilder parent) {
		super(parent);
		setTitle("图片转图形");

		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(600, 400);
		centerOnScreen();
		setModal(true);
	}

	public int getThreshold() {
		return thresholdSlider.getValue();
	}
	
	/**
		Traces the outline of the specified image using the given threshold.
	*/
	public static Shape toShape(BufferedImage im, int threshold) {
		return ImageUtil.traceOutline(im, threshold);
	}
	
	public static String toPathString(BufferedImage im, int threshold) {
		return PathDataEncoder.encode(toShape(im, threshold));
	}
	
	public static boolean isAvailable() {
		return true; 
	}

	public static String showDialog(DocBuilder parent, BufferedImage im) {
		ImageToShapeDialog dlg = new ImageToShapeDialog(parent);
		dlg.setImage(im);
		dlg.setVisible(true);
		if (dlg.confirmed) {
			return toPathString(im, dlg.getThreshold());
		}
		return null;
	}

}
