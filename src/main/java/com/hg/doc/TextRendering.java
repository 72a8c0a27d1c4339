package com.hg.doc;

import java.awt.font.FontRenderContext;

/**
 * The one FontRenderContext text is measured and outlined with (antialiased, fractional metrics),
 * so measures do not depend on the device drawn on.
 */
public class TextRendering {
	public static final FontRenderContext R = new FontRenderContext(null, true, true);
}
