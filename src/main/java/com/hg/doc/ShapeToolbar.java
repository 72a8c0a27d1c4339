/*
 * Toolbar extension that edits a path-data string held as the toolbar text via getText2 and
 * setText2. Its vertical button column offers picking a shape from the editor, editing it in a
 * dialog, flipping along x or y, and rotating by a preset or entered angle. Every change passes
 * through applyPath, which stores the new text and fires a change event. The static helpers parse
 * with PathDataEncoder, transform the Shape and re-encode it.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.PopupButton;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class ShapeToolbar extends com.hg.swing.LabeledToolBar {
	/**
	 * Set only by the DocBuilder constructor; the select and edit buttons read it at click time.
	 */
	DocBuilder editor;
	
	public ShapeToolbar(DocBuilder ctrl) {
		this("");
		this.editor = ctrl;
	}

	/**
	 * Toolbar extension with path select, edit, flip and rotate buttons.
	 * @param extensionLabel
	 */
	public ShapeToolbar(String extensionLabel) {
		super(extensionLabel);
		
		JToolBar t2 = new JToolBar(SwingConstants.VERTICAL);
		t2.setRollover(true);
		t2.setFloatable(false);
		t2.setBorder(null);
		
		JButton button = new JButton(Resource.getIcon("path"));
		button.setToolTipText(Messages.getText("swing.Select"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null result from findShape leaves the path unchanged.
				String path = editor.findShape(getText2());
				if (path != null) applyPath(path); 
			}
		});
		t2.add(button);
		button = new JButton("", Resource.getIcon("edit"));
		button.setToolTipText(Messages.getText("swing.Edit"));
		button.addActionListener(new com.hg.swing.ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				EditShapeDialog dlg = new EditShapeDialog(editor);
				dlg.setContent(getText2());
				// The edited content is applied only when the dialog reports it was confirmed.
				if (dlg.confirmed) {
					applyPath(dlg.getContent()); 
				}
			}
		});
		t2.add(button);

		PopupButton rotButton = new PopupButton(Messages.getText("doc.ShapeRotate"), "rotate");
		JPopupMenu p = rotButton.getPopupMenu();

		// Shared by the preset items: each item's label is its angle, parsed back with
		// NumberUtil.toInt, e.g. "90".
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyPath(
						rotateShape(getText2(),
								NumberUtil.toInt(((JMenuItem)e.getSource()).getText())));
			}
		};
		
		JMenuItem mi = new JMenuItem(Messages.getText("doc.DistortInvertX"), Resource.getIcon("invertx"));
		mi.addActionListener(new com.hg.swing.ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				applyPath(flipPath(getText2(), true));
			}
		});
		p.add(mi);
		mi = new JMenuItem(Messages.getText("doc.DistortInvertY"), Resource.getIcon("inverty"));
		mi.addActionListener(new com.hg.swing.ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				applyPath(flipPath(getText2(), false));
			}
		});
		p.add(mi);
		p.addSeparator();
		
		// Presets run 45 to 315 degrees in 45-degree steps; other angles go through the "..."
		// item.
		for (int i = 1; i < 8; i++) {
			mi = p.add(new JMenuItem(String.valueOf(i * 45), createRotateIcon(i * 45)));
			mi.addActionListener(al);
		}				
		mi = p.add(new JMenuItem("...", createRotateIcon(360)));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int angle = ErrorReporter.askInt(ShapeToolbar.this,
						Messages.getText("doc.ShapeRotate"), 0);
				// Integer.MIN_VALUE from askInt is treated as no answer.
				if (angle > Integer.MIN_VALUE)
					applyPath(rotateShape(getText2(), angle));
			}
		});
		
		t2.add(rotButton);
		
		// The inherited button is swapped for the vertical toolbar on the east side.
		remove(this.button);
		add(t2, BorderLayout.EAST);
	}
	
	private Icon createRotateIcon(int i) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = (Graphics2D)img.getGraphics();
		ImageUtil.applyRenderingHints(g);
		g.setColor(Color.black);
		g.drawArc(1, 1, 14, 14, 0, 360);
		// Pie starts at 12 o'clock and sweeps clockwise by i degrees; 360 fills the whole circle
		// for the "..." item.
		g.fillArc(1, 1, 14, 14, 90 - i, i);
		g.dispose();
		return new ImageIcon(img);
	}
	
	protected static String rotateShape(String s, int i) {
		// Angle is in degrees and the rotation is about the integer bounds' centre; 0 returns the
		// input unparsed.
		if (i != 0) {
			Shape d = PathDataEncoder.parsePath(s);
			AffineTransform tx = new AffineTransform();
			Rectangle2D r = d.getBounds();
			tx.rotate(i * Math.PI / 180, r.getCenterX(), r.getCenterY());
			return PathDataEncoder.encode(tx.createTransformedShape(d));
		}
		return s;
	}
	
	protected void applyPath(String p) {
		setText2(p);
		fireChanged();
	}
	
	/**
	 * Negates every x (or y) coordinate, mirroring about the axis through the origin rather than
	 * the shape centre, so the shape changes side. Example: "M 10 5" flipped in x becomes "M -10.0
	 * 5.0".
	 */
	public static String flipPath(String s, boolean x) {
		Shape c = PathDataEncoder.parsePath(s);
		StringBuffer p = new StringBuffer();
		PathIterator itr = c.getPathIterator(null);
		while (!itr.isDone()) {
	        if (p.length() > 0) p.append(" ");
			// A fresh array per segment; unused slots are negated but never printed.
			double[] coords = new double[6];
            int type = itr.currentSegment(coords);
            for (int j = 0; j < coords.length; j++) {
            	if (j % 2 == 0 && x || j % 2 == 1 && !x) coords[j] *= -1;
            }
            switch (type) {
            case PathIterator.SEG_MOVETO:
                p.append("M "+coords[0]+" "+coords[1]);
                break;
            case PathIterator.SEG_LINETO:
                p.append("L "+coords[0]+" "+coords[1]);
                break;
            case PathIterator.SEG_QUADTO:
                p.append("Q "+coords[0]+" "+coords[1]+" "+
                            coords[2]+" "+coords[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                p.append("C "+coords[0]+" "+coords[1]+" "+
                        coords[2]+" "+coords[3]+" "+
                        coords[4]+" "+coords[5]);
                break;
            case PathIterator.SEG_CLOSE:
                p.append("Z");
                break;
            }
            itr.next();
        }
		return p.toString();
	}
}
