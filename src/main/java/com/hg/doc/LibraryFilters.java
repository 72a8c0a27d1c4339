/*
 * Turns a filter name and a comma-separated parameter string into a configured com.jhlabs.image
 * operation and runs it on the image, returning the filtered copy. apply picks the operation by
 * name, reads each position through arg and converts it with NumberUtil.toInt, so a blank position
 * gives that setter's fallback value.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;
import com.jhlabs.image.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

/**
 * The image filters taken from filters.jar (com.jhlabs.image). The parameter is the comma list
 * that FilterDialog builds for the filter (p0, p1, ...); missing values take the dialog's defaults.
 */
public class LibraryFilters
{
	public static BufferedImage apply(BufferedImage image, String name, String param)
	{
		// A null param gives an empty array, so every arg call returns "" and each setter gets its
		// fallback value.
		String[] p = param == null ? new String[0] : param.split(",");
		BufferedImageOp op = null;
		if (name.equals("gray")) {
			op = new GrayscaleFilter();
		} else if (name.equals("quantize")) {
			QuantizeFilter f = new QuantizeFilter();
			f.setNumColors(NumberUtil.toInt(arg(p, 0), 256));
			op = f;
		} else if (name.equals("contrast")) {
			ContrastFilter f = new ContrastFilter();
			// The parameter is a percentage change: 25 gives a factor of 1.25, -50 gives 0.5, and
			// blank gives 1, which leaves contrast as it is.
			f.setContrast(1f + NumberUtil.toInt(arg(p, 0), 0) / 100f);
			op = f;
		} else if (name.equals("invert")) {
			op = new InvertFilter();
		} else if (name.equals("fliph")) {
			op = new FlipFilter(FlipFilter.FLIP_H);
		} else if (name.equals("flipv")) {
			op = new FlipFilter(FlipFilter.FLIP_V);
		} else if (name.equals("fliphv")) {
			op = new FlipFilter(FlipFilter.FLIP_HV);
		} else if (name.equals("perspective")) {
			// The top edge narrowed to the middle 80 percent.
			int w = image.getWidth(), h = image.getHeight();
			// Corners run top-left, top-right, bottom-right, bottom-left; for a 200-pixel-wide
			// image the top corners land at x 20 and x 180.
			op = new PerspectiveFilter(w * 0.1f, 0, w * 0.9f, 0, w, h, 0, h);
		} else if (name.equals("mirror")) {
			op = new MirrorFilter();
		} else if (name.equals("twirl")) {
			TwirlFilter f = new TwirlFilter();
			// Degrees are converted to radians, and the radius is half the shorter side, so a
			// 300x200 image twirls within a radius of 100.
			f.setAngle((float) Math.toRadians(NumberUtil.toInt(arg(p, 0), 90)));
			f.setRadius(Math.min(image.getWidth(), image.getHeight()) / 2f);
			op = f;
		} else if (name.equals("circle")) {
			op = new CircleFilter();
		} else if (name.equals("kaleidoscope")) {
			op = new KaleidoscopeFilter();
		} else if (name.equals("glow")) {
			GlowFilter f = new GlowFilter();
			f.setRadius(NumberUtil.toInt(arg(p, 0), 5));
			op = f;
		} else if (name.equals("light")) {
			LightFilter f = new LightFilter();
			float azimuth = (float) Math.toRadians(NumberUtil.toInt(arg(p, 0), 150));
			// The same azimuth goes to each light the filter already holds; no light is added or
			// removed.
			for (int i = 0; i < f.getLights().size(); i++)
				((LightFilter.Light) f.getLights().get(i)).setAzimuth(azimuth);
			op = f;
		} else if (name.equals("glint")) {
			GlintFilter f = new GlintFilter();
			// Percent becomes a fraction: 40 gives a threshold of 0.4.
			f.setThreshold(NumberUtil.toInt(arg(p, 0), 0) / 100f);
			op = f;
		} else if (name.equals("shadow")) {
			ShadowFilter f = new ShadowFilter();
			// Positions are distance, angle in degrees, blur radius and colour; the colour falls
			// back to black.
			f.setDistance(NumberUtil.toInt(arg(p, 0), 5));
			f.setAngle((float) Math.toRadians(NumberUtil.toInt(arg(p, 1), 315)));
			f.setRadius(NumberUtil.toInt(arg(p, 2), 5));
			f.setShadowColor(ColorUtil.parseColor(arg(p, 3), Color.BLACK).getRGB());
			f.setAddMargins(false);
			op = f;
		} else if (name.equals("blur")) {
			op = new GaussianFilter(NumberUtil.toInt(arg(p, 0), 5));
		} else if (name.equals("chrome")) {
			op = new ChromeFilter();
		} else if (name.equals("sharpen")) {
			op = new SharpenFilter();
		} else if (name.equals("emboss")) {
			EmbossFilter f = new EmbossFilter();
			f.setAzimuth((float) Math.toRadians(NumberUtil.toInt(arg(p, 0), 90)));
			f.setEmboss(true);
			op = f;
		} else if (name.equals("feedback")) {
			op = new FeedbackFilter();
		} else if (name.equals("weave")) {
			op = new WeaveFilter();
		} else if (name.equals("crystallize")) {
			op = new CrystallizeFilter();
		} else if (name.equals("oil")) {
			op = new OilFilter();
		} else if (name.equals("dissolve")) {
			DissolveFilter f = new DissolveFilter();
			// The parameter is the percentage dissolved: 30 gives a density of 0.7, and blank
			// gives 1.
			f.setDensity(1f - NumberUtil.toInt(arg(p, 0), 0) / 100f);
			op = f;
		}
		// An unknown name leaves the image as it is.
		return op == null ? image : op.filter(image, null);
	}

	/**
	 * Returns the trimmed value at position i, or "" past the end, so a short list takes fallbacks
	 * for the rest.
	 */
	private static String arg(String[] p, int i)
	{
		return i < p.length ? p[i].trim() : "";
	}
}
