/*
 * Provides a zoom choice that sizes a page as a fixed multiple of its bounding box; toString gives
 * the label shown for the choice.
 */
package org.lormevik.pdf;

import com.sun.pdfview.PDFPage;

import java.awt.Dimension;

/**
 *  Scale zoom function
 *
 */
public class BasicScaleFunction implements IScaleFunction {

	private final String description;
	private final double scaleFactor;
	private final String tooltip;

	public BasicScaleFunction(String descr, double scaleFactor) {
		this.description = descr;
		this.scaleFactor = scaleFactor;
		// The tooltip text is built once from the description, so it stays fixed for the object's
		// life.
		this.tooltip = "Aumenta para " + descr + " do tamanho";
	}

	@Override
	public String getToolTip() {
		return tooltip;
	}

	@Override
	public boolean isSeparator() {
		return false;
	}

	@Override
	public Dimension scalePage(PDFPage page) {
		double w = page.getBBox().getWidth();
		double h = page.getBBox().getHeight();
		// Each side is multiplied and then truncated toward zero, e.g. a 612 by 792 box at factor
		// 0.333 gives 203 by 263.
		return new Dimension((int) (w * scaleFactor), (int) (h * scaleFactor));
	}

	@Override
	public String toString() {
		return description;
	}

}
