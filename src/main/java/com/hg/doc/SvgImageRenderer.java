package com.hg.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;

/**
 * Renderer for SVG images.
 */
public class SvgImageRenderer extends SVGAbstractTranscoder
{

/*
 * constructor
 */
public SvgImageRenderer(String svgStr) throws Exception
{
	// The whole SVG string is read here, so parse errors surface from the constructor.
	TranscoderInput ti = new TranscoderInput(new StringReader(svgStr));
	// Transcoding with no output only builds the graphics tree in root and sets width and height,
	// which the other methods use.
	transcode(ti, null);
}


/**
 * Paint the image into a graphics of given size.
 * The size may be greater or smaller than the original size.
 */
public void paintScaled(Graphics2D g, String fit, int w, int h)
{
	// get the rectangle of the image
	Rectangle2D rectDst = new Rectangle2D.Double(0, 0, width, height);
	
	// create new graphics
	Graphics2D use = (Graphics2D)g.create(0, 0, w, h);
	
	// scale to content
	if (fit.startsWith("adjust"))
	{
		// Scale to fit whole; e.g. 200x100 into 100x100: ratio 2 > 1, so scale 0.5, drawn 100x50,
		// dy 25 centers it.
		double scale;
		if (rectDst.getWidth()/rectDst.getHeight() > ((double)w)/h)
			scale = w/rectDst.getWidth();
		else scale = h/rectDst.getHeight();
		double dx = (w-rectDst.getWidth()*scale)/2;
		double dy = (h-rectDst.getHeight()*scale)/2;
		// Only the first matching suffix applies; "right" and "bottom" double the centering gap to
		// push to that edge.
		if (fit.endsWith("left")) dx = 0;
		else if (fit.endsWith("top")) dy = 0;
		else if (fit.endsWith("right")) dx *= 2;
		else if (fit.endsWith("bottom")) dy *= 2;
		AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
		// The translation is divided by scale because it is applied in scaled units, so it moves
		// by dx pixels.
		t.translate(dx/scale, dy/scale);
 		use.transform(t);
	}
	// keep image size
	else if (fit.equals("fact"))
	{
		 // nothing to do here
	}
	// scale to target regardless aspect ratio
	else use.transform(AffineTransform.getScaleInstance(w/rectDst.getWidth(), h/rectDst.getHeight()));

	// paint
	root.paint(use);
	// Only the copy is disposed; the caller's graphics keeps its state.
	use.dispose();
}


public Dimension getImageSize()
{
	// Fractional sizes are truncated.
	return new Dimension((int)width, (int)height);
}


}
