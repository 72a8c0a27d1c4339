/*
 * Converts between SVG path data strings and java.awt geometry, and bends shape outlines into
 * waves. encode walks a shape's PathIterator and writes one absolute command per segment, with
 * numbers rounded by format. parsePath reads path data through the Tokens scanner. Across commands
 * it keeps the current point, the subpath start and the last control point, and it builds a
 * GeneralPath; arcs become centre-form Arc2D pieces through arcTo and angleOf. wave flattens a
 * shape and moves each point radially from the centre of its bounds through wavePoint.
 */
package com.hg.doc;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * SVG path data ("M 0 0 L 10 0 Z") to and from java.awt shapes.
 */
public class PathDataEncoder {

	/**
	 * Path data of a shape in absolute commands M, L, Q, C and Z, numbers space separated.
	 */
	public static String encode(Shape shape) {
		StringBuffer sb = new StringBuffer();
		double[] c = new double[6];
		// A null transform leaves the coordinates as they are, and curves stay whole as Q and C
		// segments, unlike the flattening iterator that wave uses.
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			// A space goes before every command except the first, which gives single separators
			// such as "M 0 0 L 10 0 Z".
			if (sb.length() > 0) sb.append(' ');
			switch (type) {
			case PathIterator.SEG_MOVETO:
				// currentSegment fills up to six slots, but only the first n belong to this
				// segment; the rest still hold values from earlier segments.
				append(sb.append('M'), c, 2);
				break;
			case PathIterator.SEG_LINETO:
				append(sb.append('L'), c, 2);
				break;
			case PathIterator.SEG_QUADTO:
				append(sb.append('Q'), c, 4);
				break;
			case PathIterator.SEG_CUBICTO:
				append(sb.append('C'), c, 6);
				break;
			// Only SEG_CLOSE is left for this branch, and it carries no coordinates.
			default:
				sb.append('Z');
			}
		}
		return sb.toString();
	}

	private static void append(StringBuffer sb, double[] c, int n) {
		for (int i = 0; i < n; i++) {
			sb.append(' ').append(format(c[i]));
		}
	}

	/** Two decimals at most, no trailing zeros: 10.0 gives "10", 0.125 gives "0.13". */
	private static String format(double d) {
		// Rounds to hundredths: 0.125 times 100 is 12.5, which rounds to 13, and -0.004 rounds to
		// 0.
		long r = Math.round(d * 100);
		// Whole numbers print as a long with no ".0": 1000 / 100 gives "10", and 0 gives "0".
		if (r % 100 == 0) return String.valueOf(r / 100);
		// Otherwise a double division gives the short decimal, for example 13 / 100.0 = 0.13.
		return String.valueOf(r / 100.0);
	}

	/**
	 * Parses SVG path data (all commands, absolute and relative, including arcs). Parsing stops at
	 * the first malformed token and the path read so far is returned.
	 */
	public static GeneralPath parsePath(String data) {
		GeneralPath path = new GeneralPath();
		Tokens t = new Tokens(data);
		// cmd is the command in force. It is zero before any letter and again after Z, and bare
		// numbers then end parsing.
		char cmd = 0;
		// x, y is the current point; startX, startY is the start of the subpath, for Z; ctrlX,
		// ctrlY is the last control point, which S and T reflect.
		double x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
		char last = 0;
		try {
			while (t.skip()) {
				if (t.isCommand()) {
					cmd = t.command();
				} else if (cmd == 0) {
					break;
				} else if (cmd == 'M') {
					cmd = 'L';
				} else if (cmd == 'm') {
					cmd = 'l';
				}
				// Lower-case commands are relative. The offset ox, oy is the current point taken
				// before this command's numbers are read, so every pair of one command shares the
				// same origin.
				boolean rel = Character.isLowerCase(cmd);
				double ox = rel ? x : 0, oy = rel ? y : 0;
				switch (Character.toUpperCase(cmd)) {
				case 'M':
					x = ox + t.number();
					y = oy + t.number();
					path.moveTo((float) x, (float) y);
					startX = x;
					startY = y;
					break;
				case 'L':
					x = ox + t.number();
					y = oy + t.number();
					lineTo(path, x, y);
					break;
				case 'H':
					x = ox + t.number();
					lineTo(path, x, y);
					break;
				case 'V':
					y = (rel ? y : 0) + t.number();
					lineTo(path, x, y);
					break;
				case 'C': {
					double x1 = ox + t.number(), y1 = oy + t.number();
					ctrlX = ox + t.number();
					ctrlY = oy + t.number();
					x = ox + t.number();
					y = oy + t.number();
					// A curve needs a current point. If the path has none, it starts at the offset
					// point (0,0 for absolute commands).
					ensureStart(path, ox, oy);
					path.curveTo((float) x1, (float) y1, (float) ctrlX, (float) ctrlY, (float) x, (float) y);
					break;
				}
				case 'S': {
					// The first control point is the previous control point reflected through the
					// current point, but only right after C or S; otherwise it is the current
					// point itself. With control 8,2 and current 10,0 it is 12,-2.
					double x1 = "CS".indexOf(Character.toUpperCase(last)) >= 0 ? 2 * x - ctrlX : x;
					double y1 = "CS".indexOf(Character.toUpperCase(last)) >= 0 ? 2 * y - ctrlY : y;
					ctrlX = ox + t.number();
					ctrlY = oy + t.number();
					x = ox + t.number();
					y = oy + t.number();
					ensureStart(path, ox, oy);
					path.curveTo((float) x1, (float) y1, (float) ctrlX, (float) ctrlY, (float) x, (float) y);
					break;
				}
				case 'Q':
					ctrlX = ox + t.number();
					ctrlY = oy + t.number();
					x = ox + t.number();
					y = oy + t.number();
					ensureStart(path, ox, oy);
					path.quadTo((float) ctrlX, (float) ctrlY, (float) x, (float) y);
					break;
				case 'T':
					// Reflection works the same way for T, but only after Q or T; any other
					// previous command makes the control point the current point.
					if ("QT".indexOf(Character.toUpperCase(last)) >= 0) {
						ctrlX = 2 * x - ctrlX;
						ctrlY = 2 * y - ctrlY;
					} else {
						ctrlX = x;
						ctrlY = y;
					}
					x = ox + t.number();
					y = oy + t.number();
					ensureStart(path, ox, oy);
					path.quadTo((float) ctrlX, (float) ctrlY, (float) x, (float) y);
					break;
				case 'A': {
					// Radii and rotation are never offset; only the end point of a relative arc
					// is.
					double rx = t.number(), ry = t.number(), angle = t.number();
					// Each flag is read as a full number, and any nonzero value means true.
					boolean large = t.number() != 0, sweep = t.number() != 0;
					double x2 = ox + t.number(), y2 = oy + t.number();
					ensureStart(path, x, y);
					arcTo(path, x, y, rx, ry, angle, large, sweep, x2, y2);
					// arcTo ends the path at x2, y2, so the current point moves there.
					x = x2;
					y = y2;
					break;
				}
				case 'Z':
					// A close is written only when a subpath exists.
					if (path.getCurrentPoint() != null) path.closePath();
					x = startX;
					y = startY;
					// Z brings the current point back to the subpath start. Because cmd is reset,
					// numbers right after Z end parsing instead of repeating a command.
					cmd = 0;
					break;
				default:
					// An unknown command letter ends parsing and keeps the path read so far.
					return path;
				}
				// last is the command just handled, which S and T check. After Z it is 'Z', which
				// allows no reflection.
				last = cmd == 0 ? 'Z' : cmd;
			}
		} catch (IllegalArgumentException e) {
			// malformed rest: keep what was read
		}
		return path;
	}

	private static void lineTo(GeneralPath path, double x, double y) {
		// A line with no current point, such as an L before any M, starts the path at its end
		// point instead.
		if (path.getCurrentPoint() == null) path.moveTo((float) x, (float) y);
		else path.lineTo((float) x, (float) y);
	}

	private static void ensureStart(GeneralPath path, double x, double y) {
		if (path.getCurrentPoint() == null) path.moveTo((float) x, (float) y);
	}

	/** SVG endpoint arc, converted to centre form (SVG 1.1 implementation notes F.6.5). */
	private static void arcTo(GeneralPath path, double x1, double y1, double rx, double ry, double angle,
			boolean large, boolean sweep, double x2, double y2) {
		// Equal end points draw nothing.
		if (x1 == x2 && y1 == y2) return;
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		// A zero radius turns the arc into a straight line to the end point.
		if (rx == 0 || ry == 0) {
			path.lineTo((float) x2, (float) y2);
			return;
		}
		double phi = Math.toRadians(angle % 360);
		double cos = Math.cos(phi), sin = Math.sin(phi);
		double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
		// px, py is half the chord, rotated by -phi into the axes of the ellipse.
		double px = cos * dx + sin * dy, py = -sin * dx + cos * dy;
		double lambda = px * px / (rx * rx) + py * py / (ry * ry);
		// A lambda above 1 means the radii cannot reach both end points, so both are scaled by
		// sqrt(lambda) until the ellipse just spans them. For rx = ry = 1 between 0,0 and 4,0: px
		// = -2, lambda = 4, and the radii become 2.
		if (lambda > 1) {
			rx *= Math.sqrt(lambda);
			ry *= Math.sqrt(lambda);
		}
		double num = rx * rx * ry * ry - rx * rx * py * py - ry * ry * px * px;
		double den = rx * rx * py * py + ry * ry * px * px;
		// After scaling, num can fall slightly below zero, so it is clamped. The sign picks the
		// centre on one side of the chord and is negative when the large-arc and sweep flags
		// agree.
		double coef = Math.sqrt(Math.max(num / den, 0)) * (large == sweep ? -1 : 1);
		double cxp = coef * rx * py / ry, cyp = -coef * ry * px / rx;
		// The centre is rotated back by phi and moved to the midpoint of the chord.
		double cx = cos * cxp - sin * cyp + (x1 + x2) / 2, cy = sin * cxp + cos * cyp + (y1 + y2) / 2;
		double start = angleOf(1, 0, (px - cxp) / rx, (py - cyp) / ry);
		// start is the angle from the x axis to the start vector. extent runs from the start
		// vector to the end vector, within -180..180.
		double extent = angleOf((px - cxp) / rx, (py - cyp) / ry, (-px - cxp) / rx, (-py - cyp) / ry);
		// The extent is made positive when sweep is set and negative otherwise; for example, -90
		// with sweep becomes 270.
		if (!sweep && extent > 0) extent -= 360;
		else if (sweep && extent < 0) extent += 360;
		// Arc2D angles run counter-clockwise with y up, so both are negated for y-down coordinates.
		Arc2D arc = new Arc2D.Double(cx - rx, cy - ry, rx * 2, ry * 2, -start, -extent, Arc2D.OPEN);
		// The arc is built unrotated around cx, cy and then rotated by phi about that centre.
		Shape s = AffineTransform.getRotateInstance(phi, cx, cy).createTransformedShape(arc);
		// Connecting joins the arc's first point to the current point with a line instead of
		// starting a new subpath.
		path.append(s, true);
	}

	private static double angleOf(double ux, double uy, double vx, double vy) {
		// Gives the signed angle in degrees from u to v, folded into -180..180. With u at 170 and
		// v at -170, d is -340, which becomes 20.
		double a = Math.toDegrees(Math.atan2(uy, ux));
		double b = Math.toDegrees(Math.atan2(vy, vx));
		double d = b - a;
		if (d > 180) d -= 360;
		else if (d < -180) d += 360;
		return d;
	}

	/**
	 * Waves the outline of a shape around its centre: the distance of every point from the centre
	 * is changed by a sine of the angle with density waves round the shape. The height of a wave is
	 * amplitude times half its length (0.5: round scallops), times centerOffset[i % length] for
	 * wave i.
	 */
	public static Shape wave(Shape shape, double amplitude, int density, double[] centerOffset) {
		Rectangle2D b = shape.getBounds2D();
		double cx = b.getCenterX(), cy = b.getCenterY();
		GeneralPath p = new GeneralPath();
		double[] c = new double[6];
		Point2D last = null, start = null;
		// A flatness of 0.5 turns curves into line segments, so only moveto, lineto and close
		// segments reach this loop.
		for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			// A close before any moveto has no start point, so it is copied as it is.
			if (type == PathIterator.SEG_CLOSE && start == null) {
				p.closePath();
				continue;
			}
			Point2D pt = type == PathIterator.SEG_CLOSE ? start : new Point2D.Double(c[0], c[1]);
			if ((type == PathIterator.SEG_LINETO || type == PathIterator.SEG_CLOSE) && last != null) {
				// long straight edges are split so the wave shows along them
				double len = last.distance(pt);
				// Each edge is cut into pieces about 2 units long, with at least one piece; a
				// 10-unit edge gives n = 5 waved points.
				int n = Math.max(1, (int) (len / 2));
				for (int i = 1; i <= n; i++) {
					double x = last.getX() + (pt.getX() - last.getX()) * i / n;
					double y = last.getY() + (pt.getY() - last.getY()) * i / n;
					Point2D w = wavePoint(x, y, cx, cy, amplitude, density, centerOffset);
					p.lineTo((float) w.getX(), (float) w.getY());
				}
			} else {
				Point2D w = wavePoint(pt.getX(), pt.getY(), cx, cy, amplitude, density, centerOffset);
				p.moveTo((float) w.getX(), (float) w.getY());
				// start keeps the unwaved point, so the closing edge is split and waved like the
				// others.
				start = pt;
			}
			if (type == PathIterator.SEG_CLOSE) p.closePath();
			last = pt;
		}
		return p;
	}

	private static Point2D wavePoint(double x, double y, double cx, double cy, double amplitude, int density,
			double[] centerOffset) {
		// a is the point's angle around the centre, from -PI to PI.
		double a = Math.atan2(y - cy, x - cx);
		if (density <= 0) density = 1;
		// i numbers the wave sector that holds a. With density 4 and a = 0, (0 + PI) / (2 PI) * 4
		// gives i = 2.
		int i = (int) Math.floor((a + Math.PI) / (2 * Math.PI) * density);
		// An empty centerOffset scales every wave by 1.
		double k = centerOffset.length > 0 ? centerOffset[Math.abs(i) % centerOffset.length] : 1;
		// f scales the point's distance from the centre. With amplitude 0.5, density 8 and k = 1,
		// the peak is 1 + 0.5 * PI / 8, about 1.196.
		double f = 1 + amplitude * Math.PI / density * k * Math.sin(a * density);
		return new Point2D.Double(cx + (x - cx) * f, cy + (y - cy) * f);
	}

	/**
	 * Scanner over the path data. pos only moves forward and is shared by skip, isCommand, command
	 * and number.
	 */
	private static class Tokens {
		private final String s;
		private int pos;

		Tokens(String s) {
			// Null data scans as empty, so parsePath returns an empty path.
			this.s = s == null ? "" : s;
		}

		/** Skips separators; false at the end. */
		boolean skip() {
			while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) pos++;
			return pos < s.length();
		}

		boolean isCommand() {
			char c = s.charAt(pos);
			// e and E belong to number exponents, so they are never taken as commands.
			return Character.isLetter(c) && c != 'e' && c != 'E';
		}

		char command() {
			return s.charAt(pos++);
		}

		double number() {
			// A missing number, at the end or at a command letter, throws
			// IllegalArgumentException, which parsePath catches to stop.
			if (!skip() || isCommand()) throw new IllegalArgumentException("number expected at " + pos);
			int start = pos;
			// Reads the longest number prefix: one sign, digits, one dot and an exponent. "1.5.5"
			// reads as 1.5 and then .5, and "-3-4" reads as -3 and then -4.
			if (s.charAt(pos) == '+' || s.charAt(pos) == '-') pos++;
			boolean dot = false;
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (Character.isDigit(c)) pos++;
				else if (c == '.' && !dot) {
					dot = true;
					pos++;
				} else if ((c == 'e' || c == 'E') && pos + 1 < s.length()) {
					pos++;
					if (s.charAt(pos) == '+' || s.charAt(pos) == '-') pos++;
				} else break;
			}
			try {
				return Double.parseDouble(s.substring(start, pos));
			} catch (NumberFormatException e) {
				// A prefix such as a lone "-" fails to parse and is reported as an
				// IllegalArgumentException, like a missing number.
				throw new IllegalArgumentException("bad number at " + start);
			}
		}
	}
}
