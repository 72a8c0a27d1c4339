package com.hg.swing.paint;

import java.awt.MultipleGradientPaint;

/**
 * Gradient settings shared by the paints of this package.
 */
public final class MultiGradientPaint {

	/**
	 * Repeats the gradient back and forth past its end, like a cyclic GradientPaint.
	 */
	public static final MultipleGradientPaint.CycleMethod CYCLE_MODE = MultipleGradientPaint.CycleMethod.REFLECT;

	private MultiGradientPaint() {
	}

}
