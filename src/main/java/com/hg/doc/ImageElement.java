package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import com.hg.util.MapUtil;

/**
 * An image: imageData holds its source, a path or URL, or the encoded picture itself
 * ("BASE64:..."); scaleMode says how it is drawn into the box.
 */
public class ImageElement extends Cell2 {
	public static final String DRAW_ZOOM = "zoom";
	public static final String DRAW_REPEAT = "repeat";
	public static final String DRAW_9GRID = "9grid";
	public static final String DRAW_4CORNER = "4corner";
	public static final String DRAW_FACT = "fact";
	public static final String DRAW_CENTER = "center";
	// followed by "left", "right", "top" or "bottom" for the side the picture keeps to
	public static final String DRAW_ADJUST = "adjust";
	public static final String DEFAULT_SIZE_MODE = "normal";

	public String imageData;
	public String scaleMode;
	public String effects;

	public ImageElement(Document2 document) {
		super(document);
	}

	public ImageElement(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "img";
		sizeMode = DEFAULT_SIZE_MODE;
		imageData = "";
		scaleMode = DRAW_ZOOM;
		effects = "";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		imageData = MapUtil.getString(map, "src", imageData);
		scaleMode = MapUtil.getString(map, "drawType", scaleMode);
		effects = MapUtil.getString(map, "effect", effects);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("src", imageData);
		map.put("drawType", scaleMode);
		map.put("effect", effects);
		return map;
	}

	public BufferedImage getImage() {
		return ImageUtil.loadImage(context, imageData, null, null, false);
	}

	/**
	 * An "autosize" picture takes the picture's own size (BindingHelper: images size to their content).
	 */
	public void autoSize() {
		BufferedImage img = sizeMode.equals("autosize") && !isSizeFixed(this) ? getImage() : null;
		if (img == null) {
			super.autoSize();
			return;
		}
		width = img.getWidth();
		height = img.getHeight();
	}

	/**
	 * The "shape" (ShapeToolbar): path data scaled to the box, which picture, fill and frame follow.
	 */
	protected Shape getOutlineShape() {
		String path = MapUtil.getString(attributes, "shape", "");
		return path.length() == 0 ? super.getOutlineShape() : ModuleShape.create(width, height, path);
	}

	/**
	 * The picture drawn into the box as scaleMode says, cut to the outline.
	 */
	protected void paintContent(Graphics2D g, Shape shape) {
		BufferedImage img = ImageUtil.loadImage(imageData, scaleMode, width, height);
		if (img != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.clip(shape);
			g2.drawImage(img, 0, 0, null);
			g2.dispose();
		}
	}
}
