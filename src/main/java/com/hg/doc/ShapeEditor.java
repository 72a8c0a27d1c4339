package com.hg.doc;

import com.hg.swing.InputField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Vector editor of a shape of the shape library. The shape is kept as parts, one per subpath of
 * its path data (a drawn part stays whole until the shape is loaded again), in model units shown
 * at a zoom. Tools as EditShapeDialog numbers them: 0 select, 1 line, 2 ellipse, 3 rectangle, 4
 * polygon, 5 text, 6 path, 7 image.
 */
public class ShapeEditor extends JComponent {
	/** Shows the pointer position and the count of selected parts; set by the dialog. */
	public InputField statusField;

	private static final int GRID = 10;
	/** Points of a segment by its PathIterator type: move, line, quad, cubic, close. */
	private static final int[] POINTS = { 1, 1, 2, 3, 0 };
	private DocBuilder document;
	private ArrayList parts = new ArrayList();
	private ArrayList selected = new ArrayList();
	private ArrayList undoList = new ArrayList();
	private ArrayList redoList = new ArrayList();
	/** The model area shown: 600 x 600 from 0, 0, grown to hold the loaded shape. */
	private Rectangle2D area;
	private double scale = 1;
	private int tool;
	private boolean snap;
	private Point2D start, last, grabbed;
	private GeneralPath grabbedPart, draft;
	private boolean recorded;

	public ShapeEditor(DocBuilder document) {
		this.document = document;
		setBackground(Color.WHITE);
		setShape("");
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pressed(toModel(e), e);
			}
			public void mouseDragged(MouseEvent e) {
				dragged(toModel(e));
			}
			public void mouseReleased(MouseEvent e) {
				released();
			}
			public void mouseMoved(MouseEvent e) {
				last = toModel(e);
				showStatus();
				if (draft != null) repaint();
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	/** Loads path data; an empty text starts an empty shape. Undo starts afresh. */
	public void setShape(String data) {
		Shape s = PathDataEncoder.parsePath(data);
		parts = split(s);
		selected.clear();
		undoList.clear();
		redoList.clear();
		area = new Rectangle2D.Double(0, 0, 600, 600);
		Rectangle2D b = s.getBounds2D();
		if (!b.isEmpty()) area.add(new Rectangle2D.Double(b.getX() - 20, b.getY() - 20, b.getWidth() + 40, b.getHeight() + 40));
		scale = 600 / Math.max(area.getWidth(), area.getHeight());
		zoom(1);
	}

	public String getShape() {
		return PathDataEncoder.encode(join(parts));
	}

	public void setTool(int tool) {
		this.tool = tool;
		draft = null;
		start = null;
		setCursor(Cursor.getPredefinedCursor(tool == 0 ? Cursor.DEFAULT_CURSOR : Cursor.CROSSHAIR_CURSOR));
		repaint();
	}

	public void setSnapToGrid(boolean snap) {
		this.snap = snap;
		repaint();
	}

	public void zoomIn() {
		zoom(1.25);
	}

	public void zoomOut() {
		zoom(0.8);
	}

	private void zoom(double f) {
		scale *= f;
		setPreferredSize(new Dimension((int) (area.getWidth() * scale), (int) (area.getHeight() * scale)));
		revalidate();
		repaint();
	}

	public void selectAll() {
		selected = new ArrayList(parts);
		changed();
	}

	public void delete() {
		if (selected.isEmpty()) return;
		record();
		parts.removeAll(selected);
		selected.clear();
		changed();
	}

	/** Puts the selected parts on the clipboard as path data. */
	public void copy() {
		if (!selected.isEmpty()) {
			Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new StringSelection(PathDataEncoder.encode(join(selected))), null);
		}
	}

	/** Adds the path data on the clipboard, one grid step down and right, and selects it. */
	public void paste() {
		String data;
		try {
			data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return;
		}
		ArrayList added = split(AffineTransform.getTranslateInstance(GRID, GRID)
				.createTransformedShape(PathDataEncoder.parsePath(data)));
		if (added.isEmpty()) return;
		record();
		parts.addAll(added);
		selected = added;
		changed();
	}

	public void undo() {
		step(undoList, redoList);
	}

	public void redo() {
		step(redoList, undoList);
	}

	private void step(ArrayList from, ArrayList to) {
		if (from.isEmpty()) return;
		to.add(copyParts());
		parts = (ArrayList) from.remove(from.size() - 1);
		selected.clear();
		changed();
	}

	/** Keeps the parts for undo before a change. */
	private void record() {
		undoList.add(copyParts());
		redoList.clear();
	}

	private ArrayList copyParts() {
		ArrayList l = new ArrayList();
		for (int i = 0; i < parts.size(); i++) l.add(((GeneralPath) parts.get(i)).clone());
		return l;
	}

	/**
	 * true turns the points of the selected parts into arc points: each segment becomes a curve
	 * running smoothly through the points; false turns every curve into a straight line.
	 */
	public void convertPoints(boolean arc) {
		edit(arc ? 1 : 2);
	}

	/** Reverses the selected parts, which turns a part inside a part into a hole or back. */
	public void changeDirection() {
		edit(3);
	}

	/** Replaces the selected parts by one part outlining the area they fill together. */
	public void merge() {
		if (selected.size() < 2) return;
		record();
		GeneralPath merged = new GeneralPath(new Area(join(selected)));
		parts.add(parts.indexOf(selected.get(0)), merged);
		parts.removeAll(selected);
		selected.clear();
		selected.add(merged);
		changed();
	}

	/** Rebuilds every subpath of the selected parts: 1 to curves, 2 to lines, 3 reversed. */
	private void edit(int how) {
		if (selected.isEmpty()) return;
		record();
		for (int i = 0; i < selected.size(); i++) {
			GeneralPath p = (GeneralPath) selected.get(i);
			ArrayList subs = subpaths(p);
			GeneralPath out = new GeneralPath(p.getWindingRule());
			for (int j = 0; j < subs.size(); j++) {
				ArrayList sub = (ArrayList) subs.get(j);
				if (how == 1) curves(out, sub);
				else if (how == 2) lines(out, sub);
				else reverse(out, sub);
			}
			p.reset();
			p.append(out, false);
		}
		changed();
	}

	// ---- mouse

	private Point2D toModel(MouseEvent e) {
		double x = e.getX() / scale + area.getX(), y = e.getY() / scale + area.getY();
		if (snap) {
			x = Math.round(x / GRID) * GRID;
			y = Math.round(y / GRID) * GRID;
		}
		return new Point2D.Double(x, y);
	}

	private AffineTransform view() {
		AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
		t.translate(-area.getX(), -area.getY());
		return t;
	}

	private void pressed(Point2D p, MouseEvent e) {
		start = last = p;
		recorded = false;
		if (tool == 0) {
			// on a point of a selected part it drags that point, on a part it picks and moves the
			// parts, elsewhere it drags out a rubber band
			grabbed = findPoint(p);
			GeneralPath hit = grabbed == null ? findPart(p) : grabbedPart;
			if (hit == null) {
				if (!e.isShiftDown()) selected.clear();
			} else {
				start = null;
				if (grabbed == null && e.isShiftDown() && selected.contains(hit)) selected.remove(hit);
				else if (!selected.contains(hit)) {
					if (!e.isShiftDown()) selected.clear();
					selected.add(hit);
				}
			}
			changed();
		} else if (tool == 4) {
			// a double click, or a click on the first point, closes the polygon
			if (draft == null) {
				draft = new GeneralPath();
				draft.moveTo(p.getX(), p.getY());
			} else if (e.getClickCount() > 1 || ((Point2D) points(draft).get(0)).distance(p) < 5 / scale) {
				if (points(draft).size() > 2) {
					draft.closePath();
					add(draft);
				}
			} else draft.lineTo(p.getX(), p.getY());
		} else if (tool == 6) {
			draft = new GeneralPath();
			draft.moveTo(p.getX(), p.getY());
		}
	}

	private void dragged(Point2D p) {
		double dx = p.getX() - last.getX(), dy = p.getY() - last.getY();
		if (tool == 0 && start == null && (dx != 0 || dy != 0)) {
			if (!recorded) record();
			recorded = true;
			if (grabbed != null) {
				movePoint(grabbedPart, grabbed, dx, dy);
				grabbed = new Point2D.Double((float) (grabbed.getX() + dx), (float) (grabbed.getY() + dy));
			} else {
				AffineTransform t = AffineTransform.getTranslateInstance(dx, dy);
				for (int i = 0; i < selected.size(); i++) ((GeneralPath) selected.get(i)).transform(t);
			}
		} else if (tool == 6 && draft != null) {
			if (p.distance(last) < 3 / scale) return;
			// a quad through the middle of each step keeps the free-hand path smooth
			draft.quadTo(last.getX(), last.getY(), (last.getX() + p.getX()) / 2, (last.getY() + p.getY()) / 2);
		}
		last = p;
		showStatus();
		repaint();
	}

	private void released() {
		Rectangle2D r = start == null ? null : rect();
		if (tool == 0 && r != null) {
			// rubber band: selects the parts inside it
			for (int i = 0; i < parts.size(); i++) {
				if (r.contains(((Shape) parts.get(i)).getBounds2D()) && !selected.contains(parts.get(i))) selected.add(parts.get(i));
			}
		} else if (tool == 6 && draft != null) {
			draft.lineTo(last.getX(), last.getY());
			Rectangle2D b = draft.getBounds2D();
			if (b.getWidth() + b.getHeight() > 0) add(draft);
			draft = null;
		} else if (r != null && tool != 4
				&& (tool == 1 ? start.distance(last) > 0 : tool == 5 || tool == 7 || r.getWidth() > 0 && r.getHeight() > 0)) {
			Shape s = preview(r);
			if (tool == 5) {
				String text = document.promptInput("");
				s = text == null || text.length() == 0 ? null
						: fit(DocGraphics.getTextOutline(text, XFont.createFont("", Font.PLAIN, 100, text)), r);
			} else if (tool == 7) {
				// the chosen image, drawn into the dragged rectangle, traced at the threshold asked for
				String source = new ImageChooser(document).openChooser();
				BufferedImage img = source == null ? null
						: ImageUtil.loadImage(source, null, (int) r.getWidth(), (int) r.getHeight());
				String path = img == null ? null : ImageToShapeDialog.showDialog(document, img);
				s = path == null ? null : fit(PathDataEncoder.parsePath(path), r);
			}
			if (s != null) add(s);
		}
		start = null;
		grabbed = null;
		changed();
	}

	private Rectangle2D rect() {
		Rectangle2D r = new Rectangle2D.Double(start.getX(), start.getY(), 0, 0);
		r.add(last);
		return r;
	}

	/** The part the current tool makes of the dragged rectangle; the rectangle itself for text and image. */
	private Shape preview(Rectangle2D r) {
		if (tool == 1) return new Line2D.Double(start, last);
		return tool == 2 ? new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()) : (Shape) r;
	}

	/** The shape moved to the corner of r and, when r was dragged out, stretched to fill it. */
	private Shape fit(Shape s, Rectangle2D r) {
		Rectangle2D b = s.getBounds2D();
		AffineTransform t = AffineTransform.getTranslateInstance(r.getX(), r.getY());
		if (r.getWidth() > 4 && r.getHeight() > 4 && !b.isEmpty()) t.scale(r.getWidth() / b.getWidth(), r.getHeight() / b.getHeight());
		t.translate(-b.getX(), -b.getY());
		return t.createTransformedShape(s);
	}

	private void add(Shape s) {
		record();
		GeneralPath p = new GeneralPath(s);
		parts.add(p);
		selected.clear();
		selected.add(p);
		draft = null;
		changed();
	}

	/** A point of a selected part near p, which is then the grabbed part; null when none. */
	private Point2D findPoint(Point2D p) {
		for (int i = selected.size() - 1; i >= 0; i--) {
			ArrayList pts = points((Shape) selected.get(i));
			for (int j = 0; j < pts.size(); j++) {
				if (((Point2D) pts.get(j)).distance(p) < 5 / scale) {
					grabbedPart = (GeneralPath) selected.get(i);
					return (Point2D) pts.get(j);
				}
			}
		}
		return null;
	}

	/** The topmost part that p is inside of or on the outline of. */
	private GeneralPath findPart(Point2D p) {
		BasicStroke near = new BasicStroke((float) (8 / scale));
		for (int i = parts.size() - 1; i >= 0; i--) {
			Shape s = (Shape) parts.get(i);
			if (s.contains(p) || near.createStrokedShape(s).contains(p)) return (GeneralPath) parts.get(i);
		}
		return null;
	}

	private void changed() {
		showStatus();
		repaint();
	}

	private void showStatus() {
		if (statusField == null) return;
		StringBuffer sb = new StringBuffer();
		if (last != null) sb.append(Math.round(last.getX())).append(", ").append(Math.round(last.getY())).append("    ");
		statusField.setText(sb.append(selected.size()).append(" / ").append(parts.size()).toString());
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		ImageUtil.applyRenderingHints(g2);
		AffineTransform view = view();
		int step = snap ? GRID : GRID * 5;
		if (step * scale >= 4) {
			g2.setColor(new Color(235, 235, 235));
			for (double x = Math.ceil(area.getX() / step) * step; x <= area.getMaxX(); x += step) {
				g2.draw(view.createTransformedShape(new Line2D.Double(x, area.getY(), x, area.getMaxY())));
			}
			for (double y = Math.ceil(area.getY() / step) * step; y <= area.getMaxY(); y += step) {
				g2.draw(view.createTransformedShape(new Line2D.Double(area.getX(), y, area.getMaxX(), y)));
			}
		}
		// the shape as it fills, with the outline of every part over it
		g2.setColor(new Color(200, 215, 235));
		g2.fill(view.createTransformedShape(join(parts)));
		for (int i = 0; i < parts.size(); i++) {
			g2.setColor(selected.contains(parts.get(i)) ? Color.BLUE : Color.DARK_GRAY);
			g2.draw(view.createTransformedShape((Shape) parts.get(i)));
		}
		for (int i = 0; i < selected.size(); i++) {
			ArrayList pts = points((Shape) selected.get(i));
			for (int j = 0; j < pts.size(); j++) {
				Point2D v = view.transform((Point2D) pts.get(j), null);
				g2.setColor(Color.WHITE);
				g2.fillRect((int) v.getX() - 3, (int) v.getY() - 3, 6, 6);
				g2.setColor(Color.BLUE);
				g2.drawRect((int) v.getX() - 3, (int) v.getY() - 3, 6, 6);
			}
		}
		g2.setColor(Color.RED);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4, 4 }, 0));
		if (draft != null) {
			g2.draw(view.createTransformedShape(draft));
			if (tool == 4 && last != null) g2.draw(view.createTransformedShape(new Line2D.Double(draft.getCurrentPoint(), last)));
		} else if (start != null && last != null) {
			g2.draw(view.createTransformedShape(preview(rect())));
		}
		g2.dispose();
	}

	// ---- path helpers

	private static GeneralPath join(ArrayList shapes) {
		GeneralPath p = new GeneralPath();
		for (int i = 0; i < shapes.size(); i++) p.append((Shape) shapes.get(i), false);
		return p;
	}

	/** The subpaths of a shape, each a list of segments {type, six coordinates}. */
	private static ArrayList subpaths(Shape s) {
		ArrayList subs = new ArrayList();
		ArrayList sub = null;
		double[] c = new double[6];
		for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
			double[] seg = new double[7];
			seg[0] = it.currentSegment(c);
			System.arraycopy(c, 0, seg, 1, 6);
			if (sub != null && closed(sub) && seg[0] != PathIterator.SEG_MOVETO) {
				// a segment after a close starts again at the start of the closed subpath
				double[] move = ((double[]) sub.get(0)).clone();
				subs.add(sub = new ArrayList());
				sub.add(move);
			}
			if (seg[0] == PathIterator.SEG_MOVETO || sub == null) subs.add(sub = new ArrayList());
			sub.add(seg);
		}
		return subs;
	}

	private static ArrayList split(Shape s) {
		ArrayList subs = subpaths(s), l = new ArrayList();
		for (int i = 0; i < subs.size(); i++) {
			GeneralPath p = new GeneralPath();
			ArrayList sub = (ArrayList) subs.get(i);
			for (int j = 0; j < sub.size(); j++) append(p, (double[]) sub.get(j));
			l.add(p);
		}
		return l;
	}

	/** Adds a segment {type, six coordinates}. */
	private static void append(GeneralPath p, double[] c) {
		int type = (int) c[0];
		if (type == PathIterator.SEG_MOVETO) p.moveTo(c[1], c[2]);
		else if (type == PathIterator.SEG_LINETO) p.lineTo(c[1], c[2]);
		else if (type == PathIterator.SEG_QUADTO) p.quadTo(c[1], c[2], c[3], c[4]);
		else if (type == PathIterator.SEG_CUBICTO) p.curveTo(c[1], c[2], c[3], c[4], c[5], c[6]);
		else p.closePath();
	}

	/** All points of a shape, control points too. */
	private static ArrayList points(Shape s) {
		ArrayList l = new ArrayList();
		double[] c = new double[6];
		for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
			int n = POINTS[it.currentSegment(c)];
			for (int k = 0; k < n; k++) l.add(new Point2D.Double(c[2 * k], c[2 * k + 1]));
		}
		return l;
	}

	/** Moves every point of the part lying at pt, so the start and end of a closed outline stay together. */
	private static void movePoint(GeneralPath part, Point2D pt, double dx, double dy) {
		ArrayList subs = subpaths(part);
		part.reset();
		for (int i = 0; i < subs.size(); i++) {
			ArrayList sub = (ArrayList) subs.get(i);
			for (int j = 0; j < sub.size(); j++) {
				double[] seg = (double[]) sub.get(j);
				for (int k = 1; k < 2 * POINTS[(int) seg[0]]; k += 2) {
					if (pt.distance(seg[k], seg[k + 1]) < 1e-6) {
						seg[k] += dx;
						seg[k + 1] += dy;
					}
				}
				append(part, seg);
			}
		}
	}

	/** The end point of a segment. */
	private static Point2D end(double[] seg) {
		int n = POINTS[(int) seg[0]];
		return new Point2D.Double(seg[2 * n - 1], seg[2 * n]);
	}

	private static boolean closed(ArrayList sub) {
		return ((double[]) sub.get(sub.size() - 1))[0] == PathIterator.SEG_CLOSE;
	}

	/** Curves through the end points of a subpath (Catmull-Rom as Bezier curves). */
	private static void curves(GeneralPath out, ArrayList sub) {
		ArrayList pts = new ArrayList();
		for (int i = 0; i < sub.size(); i++) {
			if (((double[]) sub.get(i))[0] != PathIterator.SEG_CLOSE) pts.add(end((double[]) sub.get(i)));
		}
		boolean closed = closed(sub);
		// a closing line back to the start point adds no point of its own
		if (closed && pts.size() > 1 && ((Point2D) pts.get(0)).distance((Point2D) pts.get(pts.size() - 1)) < 1e-6) {
			pts.remove(pts.size() - 1);
		}
		int n = pts.size();
		Point2D p0 = (Point2D) pts.get(0);
		out.moveTo(p0.getX(), p0.getY());
		for (int i = 0; i < (closed ? n : n - 1); i++) {
			Point2D a = pt(pts, i - 1, closed), b = pt(pts, i, closed), c = pt(pts, i + 1, closed), d = pt(pts, i + 2, closed);
			out.curveTo(b.getX() + (c.getX() - a.getX()) / 6, b.getY() + (c.getY() - a.getY()) / 6,
					c.getX() - (d.getX() - b.getX()) / 6, c.getY() - (d.getY() - b.getY()) / 6, c.getX(), c.getY());
		}
		if (closed) out.closePath();
	}

	/** Point i of a list, wrapped round when closed, else held at the ends. */
	private static Point2D pt(ArrayList pts, int i, boolean closed) {
		int n = pts.size();
		return (Point2D) pts.get(closed ? (i + n) % n : Math.max(0, Math.min(n - 1, i)));
	}

	private static void lines(GeneralPath out, ArrayList sub) {
		for (int i = 0; i < sub.size(); i++) {
			double[] seg = (double[]) sub.get(i);
			if (seg[0] == PathIterator.SEG_QUADTO || seg[0] == PathIterator.SEG_CUBICTO) {
				Point2D e = end(seg);
				out.lineTo(e.getX(), e.getY());
			} else append(out, seg);
		}
	}

	/** The subpath run backwards: from its end point, each segment to the start of it. */
	private static void reverse(GeneralPath out, ArrayList sub) {
		int last = closed(sub) ? sub.size() - 2 : sub.size() - 1;
		Point2D e = end((double[]) sub.get(last));
		out.moveTo(e.getX(), e.getY());
		for (int i = last; i > 0; i--) {
			double[] seg = (double[]) sub.get(i);
			Point2D s = end((double[]) sub.get(i - 1));
			if (seg[0] == PathIterator.SEG_QUADTO) out.quadTo(seg[1], seg[2], s.getX(), s.getY());
			else if (seg[0] == PathIterator.SEG_CUBICTO) out.curveTo(seg[3], seg[4], seg[1], seg[2], s.getX(), s.getY());
			else out.lineTo(s.getX(), s.getY());
		}
		if (closed(sub)) out.closePath();
	}
}
