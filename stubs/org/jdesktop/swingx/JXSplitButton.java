/*
 * Stand-in for SwingX's split button, which no registry reachable here serves. It holds only
 * what PDFViewerPanel calls: the main part of the button fires its action, the arrow part at
 * its right shows the given popup menu under the button.
 */
package org.jdesktop.swingx;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button with an arrow part that shows a popup menu.
 */
public class JXSplitButton extends JButton {

    private static final long serialVersionUID = 1L;

    /** Width of the arrow part, at the right of the button. */
    private static final int ARROW_WIDTH = 12;

    private final JPopupMenu popupMenu;

    public JXSplitButton(String text, Icon icon, JPopupMenu popupMenu) {
        super(text, icon);
        this.popupMenu = popupMenu;
        Insets margin = getMargin();
        setMargin(new Insets(margin.top, margin.left, margin.bottom, margin.right + ARROW_WIDTH));
    }

    /**
     * A press on the arrow part shows the menu instead of arming the button.
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getX() >= getWidth() - ARROW_WIDTH) {
            if (isEnabled()) {
                this.popupMenu.show(this, 0, getHeight());
            }
            return;
        }
        super.processMouseEvent(e);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int x = getWidth() - ARROW_WIDTH;
        int y = getHeight() / 2 - 1;
        g.setColor(isEnabled() ? getForeground() : getBackground().darker());
        g.drawLine(x, 4, x, getHeight() - 5);
        g.fillPolygon(new int[] { x + 3, x + 10, x + 6 }, new int[] { y, y, y + 4 }, 3);
    }
}
