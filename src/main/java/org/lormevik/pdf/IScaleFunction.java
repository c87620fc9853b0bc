/*
 * Contract for a zoom choice: it may act as a separator, sizes a given page and supplies tooltip
 * text.
 */
package org.lormevik.pdf;

import com.sun.pdfview.PDFPage;

import java.awt.Dimension;

/*
 *  Escala do Zoom do documento
 */
public interface IScaleFunction {
	
	public boolean isSeparator();
	 
    public Dimension scalePage(PDFPage page);
    
    public String getToolTip();
}
