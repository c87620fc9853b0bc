/*
 * Lays out toolbar items in one GridBagLayout row. Each component or vertical separator is placed
 * in the next column, left to right, in the order of the add calls.
 */
package org.lormevik.pdf;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 *  JPanel com o layout da Barra de ferramentas
 */
public class PDFViewerToolbar extends JPanel {
	
	private static final long serialVersionUID = 7278568000262477121L;
	/**
	 * Next free grid column; each add call uses it and then increments it, so no two items share a
	 * cell.
	 */
	private int toolbarPosition = 0;

    /**
     *  construtor
     */
    public PDFViewerToolbar() {
        super();
        setLayout(new GridBagLayout());
    }

    /**
     *  add um novo componente
     */
    public void addToolbarComponent(Component comp) {
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.gridx = toolbarPosition++;
    	gbc.gridy = 0;
    	gbc.insets = new Insets(1,2,1,1);
    	add(comp, gbc);
    }

    public void addToolbarSeparator() {
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.gridx = toolbarPosition++;
    	gbc.gridy = 0;
    	// Separators get wider margins than the 1 or 2 pixel insets of components, and fill
    	// vertically so the line spans the row height.
    	gbc.insets = new Insets(3,5,3,5);
    	gbc.fill = GridBagConstraints.VERTICAL;
    	add(new JSeparator(JSeparator.VERTICAL), gbc);
    }

}
