/*
 * Names the event strings a viewer can use to tell listeners which state changed: paging buttons,
 * current page, zoom, printing, the file or the page count.
 */
package org.lormevik.pdf;

public interface PDFViewerEvents {
	
	public static final String PREV_BUTTON_ENABLED 		= "PREV_BUTTON_ENABLED";
	public static final String NEXT_BUTTON_ENABLED 		= "NEXT_PAGE_ENABLED";
	public static final String CURRENT_PAGE_CHANGED 	= "CURRENT_PAGE_CHANGED";
	public static final String ZOOM_LEVEL_CHANGED 		= "ZOOM_LEVEL_CHANGED";
	public static final String PRINT_BUTTON_ENABLED 	= "PRINT_BUTTON_ENABLED";
	public static final String FILE_CHANGED				= "FILE_CHANGED";
	public static final String PAGE_COUNT_CHANGED		= "PAGE_COUNT_CHANGED";

}
