package com.hg.doc;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import com.hg.util.FileHandle;
import com.hg.util.HgLogger;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.xdoc.XImgLib;

/**
 * Images of the documents: loading them from their source text, encoding them as data URLs,
 * scaling, tracing and the rendering hints.
 *
 * A source is a data URL ("data:image/png;base64,..."), "BASE64:" and the base64 of the bytes, an
 * SVG text, "@" and the name of a library image, or a path or URL. A leading "$" marks an image
 * used as a two-colour pattern, tiled; "#" or "#(...)" before it is the tile spec of TilePattern.
 */
public class ImageUtil {

	private static ArrayList imgLibs;

	/** Antialiasing and quality rendering for text, shapes and scaled images. */
	public static void applyRenderingHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/**
	 * The image of a source, or null when it is empty or does not load. A "$" pattern image is
	 * redrawn in fore (its dark pixels) and back (the others) where both are given. doc and cached
	 * are the callers' arguments; no source here needs them.
	 */
	public static BufferedImage loadImage(Document2 doc, String source, Color fore, Color back, boolean cached) {
		if (source == null) return null;
		String s = source.trim();
		boolean pattern = isTiledImage(s);
		if (pattern) s = s.substring(1);
		if (s.startsWith("#")) {
			s = s.startsWith("#(") && s.indexOf(')') > 0 ? s.substring(s.indexOf(')') + 1) : s.substring(1);
		}
		if (s.length() == 0) return null;
		BufferedImage img;
		try {
			if (s.startsWith("@")) {
				img = getImage(s.substring(1));
			} else if (s.startsWith("<") && s.indexOf("<svg") >= 0) {
				// like SvgImageLoader.svgDimension: drawn here unless a server is set
				img = SysMgr.getProperty("serverUrl").length() == 0 ? SvgImageLoader.renderSvgImage(s)
						: SvgImageLoader.fetchServerSvg(s);
			} else if (s.startsWith("<") || s.startsWith("[")) {
				// an element (XML or JSON), as DocGraphics fills with it, drawn into an image
				Cell2 e = BuildInfo.parseElement(doc, s);
				img = e == null ? null : Cell2.toImage(e);
			} else {
				img = ImageIO.read(new ByteArrayInputStream(toBytes(s)));
			}
		} catch (Exception e) {
			return null;
		}
		if (img != null && pattern && fore != null && back != null) {
			img = twoTone(img, fore, back);
		}
		return img;
	}

	private static byte[] toBytes(String s) throws Exception {
		if (s.startsWith("data:")) return StreamUtils.decodeDataUri(s);
		if (s.startsWith("BASE64:")) return StringUtil.decodeBase64(s.substring(7));
		return new FileHandle(s).getContent();
	}

	/**
	 * The image of a source (a source as above, or plain base64) drawn into width x height as
	 * drawType says ("center", "repeat", else as ImagePreview.drawScaled; stretched without one); the image as
	 * it is when width or height is not positive. Null when it does not load.
	 */
	public static BufferedImage loadImage(String source, String drawType, int width, int height) {
		BufferedImage img = loadImage(null, source, null, null, false);
		if (img == null) {
			try {
				img = ImageIO.read(new ByteArrayInputStream(StringUtil.decodeBase64(source)));
			} catch (Exception e) {
				return null;
			}
		}
		if (img == null || width <= 0 || height <= 0) return img;
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		applyRenderingHints(g);
		if ("repeat".equals(drawType)) {
			for (int y = 0; y < height; y += img.getHeight()) {
				for (int x = 0; x < width; x += img.getWidth()) {
					g.drawImage(img, x, y, null);
				}
			}
		} else if ("center".equals(drawType)) {
			g.drawImage(img, (width - img.getWidth()) / 2, (height - img.getHeight()) / 2, null);
		} else if (drawType != null) {
			ImagePreview.drawScaled(g, img, drawType, width, height);
		} else {
			g.drawImage(img, 0, 0, width, height, null);
		}
		g.dispose();
		return out;
	}

	/** Dark pixels (luminance below 128) in fore, the others in back; alpha is kept. */
	private static BufferedImage twoTone(BufferedImage img, Color fore, Color back) {
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				Color c = luminance(rgb) < 128 ? fore : back;
				int alpha = ((rgb >>> 24) * c.getAlpha()) / 255;
				out.setRGB(x, y, (alpha << 24) | (c.getRGB() & 0xFFFFFF));
			}
		}
		return out;
	}

	private static int luminance(int rgb) {
		return (((rgb >> 16) & 0xFF) * 77 + ((rgb >> 8) & 0xFF) * 151 + (rgb & 0xFF) * 28) >> 8;
	}

	/** A "$" source: an image used as a pattern and tiled. */
	public static boolean isTiledImage(String source) {
		return source.startsWith("$");
	}

	/**
	 * The image as a data URL: PNG, or JPEG for an opaque image where that is shorter.
	 */
	public static String encode(Image image) {
		BufferedImage img = toBufferedImage(image);
		String png = "data:image/png;base64," + StringUtil.encodeBase64(toBytes(img, "png"));
		if (img.getColorModel().hasAlpha()) return png;
		String jpg = "data:image/jpeg;base64," + StringUtil.encodeBase64(toBytes(img, "jpg"));
		return jpg.length() < png.length() ? jpg : png;
	}

	private static byte[] toBytes(BufferedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (format.equals("jpg") && img.getType() != BufferedImage.TYPE_INT_RGB) {
				// the JPEG writer takes RGB without alpha only
				BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = rgb.createGraphics();
				g.drawImage(img, 0, 0, null);
				g.dispose();
				img = rgb;
			}
			ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			// writing to memory does not fail
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The shortest form of an image source: an embedded image is encoded anew where that is
	 * shorter; any other source is returned as it is.
	 */
	public static String compact(String source) {
		if (!(source.startsWith("data:image/") || source.startsWith("BASE64:"))) return source;
		BufferedImage img = loadImage(null, source, null, null, false);
		if (img == null) return source;
		String encoded = encode(img);
		return encoded.length() < source.length() ? encoded : source;
	}

	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) return (BufferedImage) image;
		// ImageIcon waits until the image is loaded, so its size is known
		image = new ImageIcon(image).getImage();
		BufferedImage img = new BufferedImage(Math.max(image.getWidth(null), 1), Math.max(image.getHeight(null), 1),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return img;
	}

	/** An existing local file as a file URL; anything else as it is. */
	public static String toImageUrl(String path) {
		if (path == null) return null;
		File f = new File(path);
		return path.indexOf(':') > 1 || !f.isFile() ? path : f.toURI().toString();
	}

	/**
	 * The outline of the dark pixels of an image: alpha of 128 and more, luminance below threshold.
	 */
	public static Shape traceOutline(BufferedImage image, int threshold) {
		GeneralPath runs = new GeneralPath();
		int w = image.getWidth(), h = image.getHeight();
		for (int y = 0; y < h; y++) {
			int start = -1;
			for (int x = 0; x <= w; x++) {
				boolean dark = false;
				if (x < w) {
					int rgb = image.getRGB(x, y);
					dark = (rgb >>> 24) >= 128 && luminance(rgb) < threshold;
				}
				if (dark && start < 0) {
					start = x;
				} else if (!dark && start >= 0) {
					runs.append(new Rectangle(start, y, x - start, 1), false);
					start = -1;
				}
			}
		}
		return new Area(runs);
	}

	/** The mean colour of the dark pixels (as traceOutline at 128), black when there are none. */
	public static Color toPaint(BufferedImage image) {
		long r = 0, g = 0, b = 0, n = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				if ((rgb >>> 24) >= 128 && luminance(rgb) < 128) {
					r += (rgb >> 16) & 0xFF;
					g += (rgb >> 8) & 0xFF;
					b += rgb & 0xFF;
					n++;
				}
			}
		}
		return n == 0 ? Color.BLACK : new Color((int) (r / n), (int) (g / n), (int) (b / n));
	}

	/** The image scaled to fit width x height, aspect kept, centred. */
	public static void drawScaled(Graphics g, BufferedImage image, int width, int height) {
		double f = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		int w = (int) Math.round(image.getWidth() * f), h = (int) Math.round(image.getHeight() * f);
		if (g instanceof Graphics2D) applyRenderingHints((Graphics2D) g);
		g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
	}

	/** The image scaled so that its longer side is size, aspect kept. */
	public static BufferedImage scale(BufferedImage image, int size) {
		double f = (double) size / Math.max(image.getWidth(), image.getHeight());
		return resize(image, Math.max((int) Math.round(image.getWidth() * f), 1),
				Math.max((int) Math.round(image.getHeight() * f), 1));
	}

	/** The shape filled black, scaled so that the longer side of its bounds is size. */
	public static BufferedImage scale(Shape shape, int size) {
		Rectangle2D b = shape.getBounds2D();
		double f = Math.max(b.getWidth(), b.getHeight()) > 0 ? size / Math.max(b.getWidth(), b.getHeight()) : 1;
		return toImage(AffineTransform.getScaleInstance(f, f).createTransformedShape(shape));
	}

	/** The image scaled to the width, aspect kept. */
	public static BufferedImage scaleToWidth(BufferedImage image, int width) {
		return resize(image, width, Math.max((int) Math.round((double) image.getHeight() * width / image.getWidth()), 1));
	}

	private static BufferedImage resize(BufferedImage image, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		applyRenderingHints(g);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** The shape filled black on transparent, in an image the size of its bounds (1 x 1 at least). */
	public static BufferedImage toImage(Shape shape) {
		Rectangle b = shape.getBounds();
		BufferedImage img = new BufferedImage(Math.max(b.width, 1), Math.max(b.height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		applyRenderingHints(g);
		g.translate(-b.x, -b.y);
		g.setColor(Color.BLACK);
		g.fill(shape);
		g.dispose();
		return img;
	}

	/** The image in one colour, its alpha kept. */
	public static BufferedImage tintImage(BufferedImage image, Color color) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.setComposite(AlphaComposite.SrcIn);
		g.setColor(color);
		g.fillRect(0, 0, out.getWidth(), out.getHeight());
		g.dispose();
		return out;
	}

	/**
	 * Pixels with a luminance below threshold become outlineColor, the others fillColor.
	 */
	public static BufferedImage replaceColor(BufferedImage image, Color outlineColor, Color fillColor, int threshold) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				out.setRGB(x, y, (rgb >>> 24) == 0 ? 0 : (luminance(rgb) < threshold ? outlineColor : fillColor).getRGB());
			}
		}
		return out;
	}

	/**
	 * Pixels whose luminance differs from a right or lower neighbour by more than threshold become
	 * outlineColor, the others fillColor.
	 */
	public static BufferedImage detectEdges(BufferedImage image, int threshold, Color outlineColor, Color fillColor) {
		int w = image.getWidth(), h = image.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int l = luminance(image.getRGB(x, y));
				boolean edge = (x + 1 < w && Math.abs(l - luminance(image.getRGB(x + 1, y))) > threshold)
						|| (y + 1 < h && Math.abs(l - luminance(image.getRGB(x, y + 1))) > threshold);
				out.setRGB(x, y, (edge ? outlineColor : fillColor).getRGB());
			}
		}
		return out;
	}

	/**
	 * The names of the built-in library images (textures "t...", patterns "p...", borders "f...",
	 * icons "b..."): the blank placeholders img/NAME.png beside this class.
	 */
	public static String[] getImageNames() {
		return new String[] {"t1", "t2", "p1", "p2", "f1", "f2", "b1", "b2"};
	}

	/**
	 * A library image by name: "x" + library name + "_" + image name is an image of an image
	 * library plug-in (getImgLibs); any other name is a built-in image (getImageNames), or null.
	 */
	public static BufferedImage getImage(String name) {
		if (name.startsWith("x")) {
			ArrayList libs = getImgLibs();
			for (int i = 0; i < libs.size(); i++) {
				XImgLib lib = (XImgLib) libs.get(i);
				String prefix = "x" + lib.getName() + "_";
				if (name.startsWith(prefix)) {
					return lib.getImg(name.substring(prefix.length()));
				}
			}
		}
		try {
			InputStream in = Res.getResStream("img/" + name + ".png");
			if (in == null) return null;
			try {
				return ImageIO.read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The image library plug-ins (com.hg.xdoc.XImgLib) named in the setting doc.xImgLib, comma
	 * separated; loaded once, until reset.
	 */
	public static synchronized ArrayList getImgLibs() {
		if (imgLibs == null) {
			imgLibs = new ArrayList();
			String[] names = SysMgr.getProperty("doc.xImgLib", "").split(",");
			for (int i = 0; i < names.length; i++) {
				if (names[i].trim().length() == 0) continue;
				try {
					imgLibs.add((XImgLib) Class.forName(names[i].trim()).newInstance());
				} catch (Throwable e) {
					HgLogger.error("image library " + names[i], e);
				}
			}
		}
		return imgLibs;
	}

	/** Drops the loaded image libraries, so the settings are read again. */
	public static synchronized void reset() {
		imgLibs = null;
	}
}
