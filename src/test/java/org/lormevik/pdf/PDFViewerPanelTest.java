/*
 * Drives PDFViewerPanel without a window. setUp opens a three-page test PDF and records every
 * property change as "name=value", so tests can check which events fired and with what values.
 * Helpers find toolbar controls by type, pick zoom entries by their label, and size and lay out
 * the panel on the event thread before any assertions run. The tests cover opening files, page
 * limits, typed page numbers, zoom and fit modes, the move cursor, replacing the toolbar and
 * reloading.
 */
package org.lormevik.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * The viewer panel with small PDFs of 400x700 points, each page with a blue rectangle.
 */
public class PDFViewerPanelTest {

    private PDFViewerPanel panel;

    /**
     * This list is only cleared where a test needs to see the events of one call.
     */
    private List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        this.panel = new PDFViewerPanel();
        // String concatenation prints a File value as its path, which is why the assertions build
        // the same text from pdf(...).
        this.panel.addPropertyChangeListener(e -> this.events.add(e.getPropertyName() + "=" + e.getNewValue()));
        this.panel.setFile(pdf("three-pages.pdf"));
    }

    @Test
    public void openDocumentShowsItsFirstPage() throws Exception {
        // Opening no file leaves 0 pages and a disabled print button. Clearing the events then
        // leaves only those fired by reopening the file.
        this.panel.setFile(null);
        assertEquals(0, this.panel.getPageCount());
        assertFalse(this.panel.getPrintButton().isEnabled());
        this.events.clear();

        this.panel.setFile(pdf("three-pages.pdf"));
        assertEquals(3, this.panel.getPageCount());
        assertEquals(1, this.panel.getCurrentPage());
        assertTrue(this.events.contains(PDFViewerEvents.FILE_CHANGED + "=" + pdf("three-pages.pdf")));
        assertTrue(this.events.contains(PDFViewerEvents.PAGE_COUNT_CHANGED + "=3"));
        assertTrue(this.events.contains(PDFViewerEvents.PRINT_BUTTON_ENABLED + "=true"));
        assertTrue(this.panel.getPrintButton().isEnabled());

        show(800, 600);
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // printAll paints the whole component tree into the offscreen image.
        this.panel.printAll(g);
        g.dispose();
        int blue = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The mask drops the alpha byte, so only pure blue pixels (0x0000ff) are counted.
                blue += (image.getRGB(x, y) & 0xffffff) == 0x0000ff ? 1 : 0;
            }
        }
        // the 200x150 rectangle, with the text drawn in the same colour
        assertTrue("blue pixels: " + blue, blue >= 200 * 150);
    }

    @Test
    public void navigationStopsAtBothEnds() {
        // On page 1 there is no earlier page, so the page stays at 1.
        this.panel.previousPage();
        assertEquals(1, this.panel.getCurrentPage());
        this.panel.nextPage();
        assertEquals(2, this.panel.getCurrentPage());
        assertTrue(this.events.contains(PDFViewerEvents.CURRENT_PAGE_CHANGED + "=2"));
        assertTrue(this.events.contains(PDFViewerEvents.PREV_BUTTON_ENABLED + "=true"));
        // From page 2, the first call reaches page 3 and the second stays there because it is the
        // last page.
        this.panel.nextPage();
        this.panel.nextPage();
        assertEquals(3, this.panel.getCurrentPage());
        assertTrue(this.events.contains(PDFViewerEvents.NEXT_BUTTON_ENABLED + "=false"));
        this.panel.previousPage();
        assertEquals(2, this.panel.getCurrentPage());
    }

    @Test
    public void pageChangeScrollsToTheTop() throws Exception {
        this.panel.setPagePosition(PDFViewerPanel.PagePosition.TOP);
        // At 400% the 400x700 page is 1600x2800, large enough that the view can be scrolled to
        // (100, 500).
        select("400%");
        show(800, 600);
        JViewport viewport = find(this.panel, JScrollPane.class).getViewport();
        viewport.setViewPosition(new Point(100, 500));
        this.panel.nextPage();
        assertEquals(new Point(0, 0), viewport.getViewPosition());
    }

    @Test
    public void typedPageIsShown() {
        JTextField field = find(this.panel.getToolbar(), JTextField.class);
        field.setText("3");
        // This fires the field's action listeners, as pressing Enter would.
        field.postActionEvent();
        assertEquals(3, this.panel.getCurrentPage());
    }

    @Test
    public void badPageTextPutsTheCurrentPageBack() {
        JTextField field = find(this.panel.getToolbar(), JTextField.class);
        this.panel.setPage(2);
        // The entries are a non-number, a page below 1, a page past the last of 3, and empty text.
        // Each one must leave page 2 and put "2" back in the field.
        for (String text : new String[] { "abc", "0", "4", "" }) {
            field.setText(text);
            field.postActionEvent();
            assertEquals(2, this.panel.getCurrentPage());
            assertEquals("2", field.getText());
        }
    }

    @Test
    public void zoomScalesThePageAndFitFollowsResize() throws Exception {
        show(800, 600);
        select("200%");
        // 200% of the 400x700 page is 800x1400.
        assertEquals(new Dimension(800, 1400), pagePanel().getPreferredSize());
        assertTrue(this.events.contains(PDFViewerEvents.ZOOM_LEVEL_CHANGED + "=200%"));

        select("Ajustar largura");
        JViewport viewport = find(this.panel, JScrollPane.class).getViewport();
        assertEquals(viewport.getWidth(), pagePanel().getPreferredSize().width);
        // Widening the panel to 1000 must refit the page, which relies on show letting the resize
        // handling run.
        show(1000, 600);
        assertEquals(viewport.getWidth(), pagePanel().getPreferredSize().width);

        select("Ajustar altura");
        assertEquals(viewport.getHeight(), pagePanel().getPreferredSize().height);
    }

    @Test
    public void moveCursorOverAPageLargerThanTheView() throws Exception {
        // At 400% the 1600x2800 page exceeds the 800x600 view, so entering it gives the move
        // cursor and leaving it restores the default cursor.
        select("400%");
        show(800, 600);
        JComponent page = pagePanel();
        page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_ENTERED, 0, 0, 10, 10, 0, false));
        assertEquals(Cursor.MOVE_CURSOR, page.getCursor().getType());
        page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_EXITED, 0, 0, 10, 10, 0, false));
        assertEquals(Cursor.DEFAULT_CURSOR, page.getCursor().getType());
    }

    @Test
    public void customToolbarTakesThePlaceOfTheOldOne() {
        PDFViewerToolbar old = this.panel.getToolbar();
        PDFViewerToolbar toolbar = new PDFViewerToolbar();
        toolbar.addToolbarComponent(new JLabel("x"));
        toolbar.addToolbarSeparator();
        this.panel.setToolbar(toolbar);
        assertSame(toolbar, this.panel.getToolbar());
        // Setting a toolbar adds it to the panel and takes the old one out.
        assertSame(this.panel, toolbar.getParent());
        assertNotSame(this.panel, old.getParent());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullToolbarIsRefused() {
        this.panel.setToolbar(null);
    }

    @Test
    public void shorterDocumentStartsAtItsFirstPageAndReloadKeepsThePage() throws Exception {
        this.panel.setPage(3);
        // Page 3 does not exist in the one-page file, so the panel shows page 1.
        this.panel.setFile(pdf("one-page.pdf"));
        assertEquals(1, this.panel.getPageCount());
        assertEquals(1, this.panel.getCurrentPage());

        this.panel.setFile(pdf("three-pages.pdf"));
        this.panel.setPage(2);
        // Reloading the same file keeps page 2.
        this.panel.reloadFile();
        assertEquals(2, this.panel.getCurrentPage());

        // a page taller than the view keeps its own size, so it can still be scrolled
        show(800, 600);
        this.panel.reloadFile();
        assertEquals(new Dimension(400, 700), pagePanel().getPreferredSize());
    }

    private static File pdf(String name) throws Exception {
        // The resource is resolved next to this class, in org/lormevik/pdf on the classpath, and
        // toURI turns its URL into a file path.
        return new File(PDFViewerPanelTest.class.getResource(name).toURI());
    }

    private JComponent pagePanel() {
        // The page panel is the view inside the scroll pane's viewport.
        return (JComponent) find(this.panel, JScrollPane.class).getViewport().getView();
    }

    /**
     * Each item is matched by its toString. setSelectedIndex fires the combo's listeners, and a
     * label with no match leaves the selection as it was.
     */
    private void select(String zoom) {
        JComboBox<?> combo = find(this.panel.getToolbar(), JComboBox.class);
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (zoom.equals(combo.getItemAt(i).toString())) {
                combo.setSelectedIndex(i);
            }
        }
    }

    /** Sizes and lays out the panel as a window would, then lets its resize listener run. */
    private void show(int width, int height) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            this.panel.setSize(width, height);
            layOut(this.panel);
        });
        // This empty task is queued behind the events posted by the resize, so once it returns
        // those events have been handled.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void layOut(Container container) {
        // A container is laid out before its children, so each child has its size before its own
        // children are placed.
        container.doLayout();
        for (Component c : container.getComponents()) {
            if (c instanceof Container) {
                layOut((Container) c);
            }
        }
    }

    /**
     * Search is depth-first, and each component is tested before its children, so the first match
     * in that order wins. The method returns null when nothing matches.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
