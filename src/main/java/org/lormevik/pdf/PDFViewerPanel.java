package org.lormevik.pdf;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPrintPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.swingx.JXSplitButton;
import org.lormevik.desktop.Desktop;
import org.lormevik.image.FileBufferedImage;

/**
 * A panel that displays a PDF document with a toolbar for page navigation,
 * zoom, printing and opening the document in the system viewer.
 */
public class PDFViewerPanel extends JPanel implements PDFViewerEvents {

    private static final long serialVersionUID = 826005815700212074L;

    /** Label of the separator entry in the zoom list. */
    private static final String SEPARATOR = "----";

    /**
     * Reads a resource next to this class fully into memory, 4096 bytes at a time. After an
     * IOException the bytes copied so far are returned.
     */
    private static byte[] getData(String name) {
        // load a stream containing the data
        InputStream is = PDFViewerPanel.class.getResourceAsStream(name);

        // copy it to an output stream
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[4096];
            int r;

            // read returns -1 only at end of stream, so a short read keeps the loop going.
            while ((r = is.read(b)) >= 0) {
                bout.write(b, 0, r);
            }

            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bout.toByteArray();
    }

    // cursors used over the page panel
    private static Cursor defaultCursor = null;
    /**
     * Shown over the page when it is larger than the viewport.
     */
    private static Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);
    private static Cursor loadingCursor = new Cursor(Cursor.WAIT_CURSOR);

    // icons used for navigation
    private static ImageIcon backIcon =
            new ImageIcon(getData("back.png"));
    private static ImageIcon forwardIcon =
            new ImageIcon(getData("forward.png"));

    // Icon used for printing
    private static ImageIcon printIcon =
            new ImageIcon(getData("printer.png"));
    
    // Icon used for opening the preview
    private static ImageIcon pdfIcon =
            new ImageIcon(getData("acroread.png"));    

    // the maximum amount to scroll on one click
    private final static int maxUnitIncrement = 30;

    private File file; // the current file being viewed

    private PDFFile pdffile; // the current file being viewed

    /** Print menu that contains extra print options. */
    private JPopupMenu printMenu = new JPopupMenu();

    /** Open menu that contains extra open options. */
    private JPopupMenu openMenu = new JPopupMenu();

    private JButton backButton = new JButton(backIcon);

    private JButton forwardButton = new JButton(forwardIcon);

    private JXSplitButton printButton = new JXSplitButton(null, printIcon, printMenu);
    
    private JXSplitButton openButton = new JXSplitButton(null, pdfIcon, openMenu);

    private JComboBox zoomCombo = new JComboBox();

    private JTextField currentPageField = new JTextField("1", 3);

    private MyJPanel pagePanel = new MyJPanel();

    /**
     * Both scrollbars are always shown so the viewport size does not change when the page grows
     * past it. The fit-to-width and fit-to-height entries measure the viewport, and their result
     * would otherwise shift as soon as a scrollbar appeared.
     */
    private JScrollPane jsp = new JScrollPane(pagePanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

    private JLabel pageCount = new JLabel("0");

    /**
     * 0 means no document is loaded. currentPage is 1-based.
     */
    private int numPages = 0;

    private int currentPage = 1;

    /* whether a page is currently being rendered */
    private boolean isLoading = false;

    /** Random access file handle */
    private RandomAccessFile raf = null;
    
    /** Current toolbar. */
    private PDFViewerToolbar toolbar = null;

    /** Property control */
    private boolean prevPageEnabled = false;

    /** Property control */
    private boolean nextPageEnabled = false;

    /** Property control */
    private int previousPage = 0;
    
    /** Page position on change. */
    private PagePosition pagePosition = PagePosition.KEEP;

    /** Page format. */
    private PageFormat pformat = PrinterJob.getPrinterJob()
            .defaultPage();

    /**
     * Where the viewer scrolls on a page change: KEEP leaves the position, TOP goes to the
     * top-left corner.
     */
    public enum PagePosition {
        KEEP, TOP
    }


    /** Main panel. */
    public PDFViewerPanel() {
        super();
        init();
    }

    /**
     * Constructor.
     * 
     * @param pdfFile PDF file
     * @throws IOException If file load fails
     */
    public PDFViewerPanel(final File pdfFile) throws IOException {
        this();
        setFile(pdfFile);
    }

    /**
     * Get the PDF file content as a ByteBuffer.
     */
    private ByteBuffer getFileContents() throws IOException {
        // cleanup old file pointers
        if (raf != null) {
            this.raf.close();

            this.raf = null;
        }
        // no input file, no contents
        if (null == this.file) {
            // A null buffer is how reloadFile recognises "no document".
            return null;
        }

        this.raf = new RandomAccessFile(this.file, "r");
        FileChannel channel = this.raf.getChannel();
        // The whole file is mapped read-only in one buffer, from offset 0 to its current size.
        return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    }

    private void init() {
        // add the combo box contents
        this.zoomCombo.setRenderer(new ComboBoxRenderer());
        /* fit page to height */
        this.zoomCombo.addItem(new IScaleFunction() {
            public Dimension scalePage(final PDFPage page) {
                int viewHeight = PDFViewerPanel.this.jsp.getViewport()
                        .getHeight();
                double w = page.getBBox().getWidth();
                double h = page.getBBox().getHeight();
                // The int viewport height is divided by a double, so the factor is not truncated.
                // For example, an 800 pixel viewport and a 612x792 page give a factor of about
                // 1.010, for a 618x800 page.
                double scaleFactor = viewHeight / h;
                return new Dimension((int) (w * scaleFactor), viewHeight);
            }

            public boolean isSeparator() {
                return false;
            }

            public String getToolTip() {
                return "Ajusta a altura da página ao ecrã actual";
            }

            @Override
            public String toString() {
                return "Ajustar altura";
            }
        });
        /* fit page to width */
        this.zoomCombo.addItem(new IScaleFunction() {
            public Dimension scalePage(final PDFPage page) {
                int viewWidth = PDFViewerPanel.this.jsp.getViewport()
                        .getWidth();
                // Unlike fit-to-height, the box size is truncated to whole points before dividing.
                // For example, a 600 pixel wide viewport and a 612x792 page give a factor of about
                // 0.980 and a height of 776.
                double w = (int) page.getBBox().getWidth();
                double h = (int) page.getBBox().getHeight();
                double scaleFactor = viewWidth / w;
                return new Dimension(viewWidth, (int) (h * scaleFactor));
            }

            public boolean isSeparator() {
                return false;
            }

            public String getToolTip() {
                return "Ajusta a largura da página ao ecrã actual";
            }

            @Override
            public String toString() {
                return "Ajustar largura";
            }
        });

        this.zoomCombo.addItem(new SeparatorScaleFunction());
        this.zoomCombo.addItem(new BasicScaleFunction("50%", 0.50));

        // set the default scaling to 1.0 (100%)
        this.zoomCombo.addItem(new BasicScaleFunction("100%", 1.0));
        this.zoomCombo.addItem(new BasicScaleFunction("150%", 1.50));
        this.zoomCombo.addItem(new BasicScaleFunction("200%", 2.0));
        this.zoomCombo.addItem(new BasicScaleFunction("400%", 4.0));
        // Index 4 is the "100%" entry: 0 fit height, 1 fit width, 2 separator, 3 "50%". This index
        // must follow any change to the entries above. The zoom listener is added later, so this
        // selection does not reach the page panel, which starts with its own 100% function.
        this.zoomCombo.setSelectedIndex(4);

        this.backButton.setToolTipText("Página anterior");
        this.backButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                previousPage();
            }
        });
        // Both navigation buttons start disabled until a page update sets the flags.
        this.backButton.setEnabled(this.prevPageEnabled);

        this.forwardButton.setToolTipText("Página seguinte");
        this.forwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                nextPage();
            }
        });
        this.forwardButton.setEnabled(this.nextPageEnabled);

        this.zoomCombo.setToolTipText("Ampliar/Reduzir");
        this.zoomCombo.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // The old function is read before it is replaced so the property change carries
                // both values.
                IScaleFunction oldScale = 
                        PDFViewerPanel.this.pagePanel.getScaleFunction();
                IScaleFunction newScale = 
                    (IScaleFunction) PDFViewerPanel.this.zoomCombo.getSelectedItem();
                
                PDFViewerPanel.this.pagePanel.setScaleFunction(newScale);
                
                firePropertyChange("ZOOM_LEVEL_CHANGED", oldScale, newScale);
            }
        });

        this.currentPageField.setToolTipText("Página actual");
        this.currentPageField.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                gotoPage();
            }
        });

        this.printButton.setToolTipText("Imprimir");
        this.printButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                printDocument();
            }
        });
        
        JMenuItem menuItem = new JMenuItem("Imprimir");
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printDocument();
			}
		});
        this.printMenu.add(menuItem);
        menuItem = new JMenuItem("Configurar Página");
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setupPage();
			}
		});
        this.printMenu.add(menuItem);
        
        this.openButton.setToolTipText("Abre o documento actual com o pré-visualizador de sistema");
        this.openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				systemPreview();
			}
		});
        menuItem = new JMenuItem("Abrir");
        menuItem.setToolTipText("Abre o documento actual com o pré-visualizador de sistema");
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				systemPreview();
			}
		});
        this.openMenu.add(menuItem);

        // keep the page field from shrinking below its preferred size
        Dimension preferred = this.currentPageField.getPreferredSize();
        this.currentPageField.setMinimumSize(preferred);

        // light grey background around the page
        this.jsp.getViewport().setBackground(Color.lightGray);

        // border around the page
        this.pagePanel.setBorder(BorderFactory.createLineBorder(Color.black));

        // re-render the page when the panel is resized
        this.addComponentListener(new ComponentListener() {
            public void componentShown(final ComponentEvent e) {
            }

            // Resizing re-renders the page, which the fit-to-width and fit-to-height entries need
            // to follow the viewport.
            public void componentResized(final ComponentEvent e) {
                PDFViewerPanel.this.pagePanel.updatePage();
            }

            public void componentMoved(final ComponentEvent e) {
            }

            public void componentHidden(final ComponentEvent e) {
            }
        });

        // construct the layout.
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = null;

        // top row of controls
        this.toolbar = new PDFViewerToolbar();
        this.toolbar.addToolbarComponent(this.backButton);
        this.toolbar.addToolbarComponent(this.forwardButton);
        this.toolbar.addToolbarSeparator();
        this.toolbar.addToolbarComponent(new JLabel("Página"));
        this.toolbar.addToolbarComponent(this.currentPageField);
        this.toolbar.addToolbarComponent(new JLabel("de"));
        this.toolbar.addToolbarComponent(this.pageCount);
        this.toolbar.addToolbarSeparator();
        this.toolbar.addToolbarComponent(this.zoomCombo);
        this.toolbar.addToolbarSeparator();
        this.toolbar.addToolbarComponent(this.printButton);
        this.toolbar.addToolbarSeparator();
        this.toolbar.addToolbarComponent(this.openButton);
        
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.WEST;
        // The toolbar has no weight, so it keeps its own width at the left of the first row.
        this.add(this.toolbar, gbc);

        // page scrollpane
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        // The scroll pane takes all remaining space in both directions.
        this.add(this.jsp, gbc);
    }

    /** Returns to the previous page. */
    public void previousPage() {
        if (this.currentPage <= 1) {
            return;
        }
        updateCurrentPage(this.currentPage - 1);
    }

    /** Skip to the next page. */
    public void nextPage() {
        // With no document numPages is 0, so this always returns.
        if (this.currentPage >= this.numPages) {
            return;
        }
        updateCurrentPage(this.currentPage + 1);
    }

    /** Go to the page entered into the page field. */
    public void gotoPage() {
        // Text that does not parse leaves the current page, and setPage then rewrites the field
        // with it.
        int nextPage = this.currentPage; // default to current page
        try {
            nextPage = Integer.parseInt(this.currentPageField.getText());
        } catch (Throwable t) {
            // ignore
        }
        setPage(nextPage);
    }

    /**
     * Set the current page shown to a specified page number.
     * 
     * @param page the new page to set.
     */
    public void setPage(final int page) {
        int nextPage = this.currentPage; // default to current page
        // Only 1..numPages is accepted. With no document numPages is 0, so every request falls
        // back to the current page.
        if (page > 0 && page <= this.numPages) {
            nextPage = page; // only set for valid page number
        }
        if (nextPage != this.currentPage) {
            updateCurrentPage(nextPage);
        } else {
            // reset the page field, in case it got messed up
            this.currentPageField.setText(String.valueOf(this.currentPage));
        }
    }

    /**
     * Returns the current page shown in the display.
     *
     * @return The current page number
     */
    public int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Returns the page count for the document loaded into the display.
     *
     * @return  The page count of the current document
     */
    public int getPageCount() {
        return this.numPages;
    }
    
    /**
     * Returns the page size for the document page loaded into the display.
     * 
     * @return The current page size.
     */
    public Dimension getPageSize() {
    	// The page box is truncated to whole points, e.g. 595.3x841.9 gives 595x841. The page read
    	// is the one the page panel currently holds.
    	double w = this.pagePanel.page.getBBox().getWidth();
    	double h = this.pagePanel.page.getBBox().getHeight();
    	return new Dimension((int) w, (int) h);
    }

    /**
     * Setup the page for this document, showing the
     * page dialog of the printer job.
     */
    public void setupPage() {
        PrinterJob pjob = PrinterJob.getPrinterJob();
        // If the dialog is cancelled, the format passed in is returned, so the stored format stays
        // unchanged.
        this.pformat = pjob.pageDialog(this.pformat);
    }

    /**
     * Opens the current document with the system's default viewer.
     */
    public void systemPreview() {
        try {
        	Desktop.getDesktop().open(this.file);
		} catch (IOException | UnsupportedOperationException e) {
			JOptionPane.showMessageDialog(this, "Erro ao abrir o documento: " + e.getMessage(),
					"Abrir", JOptionPane.ERROR_MESSAGE);
		}
    	
    }

    /**
     * Print the entire current document.
     * Show error messages as dialog in panel.
     */
    public void printDocument() {
        // -1 selects the whole document in printImpl.
        printImpl(-1);
    }

    /**
     * Print the specified page of the current document.
     * Show error messages as dialog in panel.
     *
     * @param page the page to print.
     */
    public void printDocumentPage(final int page) {
        printImpl(page);
    }

    /**
     * Print the given page of this document, or the whole document
     * if the page is not positive.
     */
    protected void printImpl(final int page) {

        // set up the print job.
        PrinterJob pjob = PrinterJob.getPrinterJob();
        // The job is named after the current file, so a file must be loaded.
        pjob.setJobName(this.file.getName());

        // set up the book.
        Book book = new Book();
        
        PDFPrintPage pages = null;
        
        int numPages = -1;
        
        // Page numbers are 1-based here. Any value of zero or below prints every page of the
        // document.
        if(page > 0) {
        	pages = new MyPDFPrintPage(this.pdffile, page);
        	numPages = 1;
        } else {
        	pages = new PDFPrintPage(this.pdffile);
        	// This local count shadows the field and is taken from the PDF itself, so it also
        	// covers printing when nothing is shown.
        	numPages = this.pdffile.getNumPages();
        }

        // add the pages
        book.append(pages, this.pformat, numPages);

        pjob.setPageable(book);

        // print the pages
        if (pjob.printDialog()) {
            // Only the dialog runs on the calling thread. Rendering and spooling move to
            // PrintThread so the interface stays responsive.
            new PrintThread(pages, pjob).start();
        }
    }

    /**
     * Private helper class that always prints one fixed page.
     */
    private static class MyPDFPrintPage extends PDFPrintPage {
    	
    	int page;
    	
    	public MyPDFPrintPage(PDFFile pdfFile, int page) {
    		super(pdfFile);			
    		this.page = page;
    	}
    	
    	@Override
    	public int print(Graphics gc, PageFormat pageFmt, int index)
    			throws PrinterException {
    		// The index given by the book is ignored and the fixed 1-based page is turned into a
    		// 0-based one. For example, page 3 always prints index 2.
    		return super.print(gc, pageFmt, page - 1);
    	}
    }

    /**
     * Private helper class to print images, otherwise printing locks up the UI
     * We also use this do display errors encountered during the print process
     * since those can't be sent back on the same thread.
     */
    private class PrintThread extends Thread {
        PDFPrintPage ptPages;

        PrinterJob ptPjob;

        public PrintThread(final PDFPrintPage pages, final PrinterJob pjob) {
            this.ptPages = pages;
            this.ptPjob = pjob;
            this.setName(getClass().getName());
        }

        @Override
        public void run() {
            try {
                // The pages are shown before printing and hidden afterwards. hide runs whether
                // printing succeeded or ended with a PrinterException.
                this.ptPages.show(this.ptPjob);
                this.ptPjob.print();
            } catch (PrinterException pe) {
                // Show dialog with error message from printing
                JOptionPane
                        .showMessageDialog(
                                PDFViewerPanel.this,
                                "Printing Error: " + pe.getMessage(),
                                "Print Aborted",
                                JOptionPane.ERROR_MESSAGE);
            }
            this.ptPages.hide();
        }
    }

    /** Shows the given page and updates the controls and properties. */
    protected void updateCurrentPage(final int newPage) {
        // The old page is saved first so the event carries it. When reloadFile calls this with the
        // unchanged page number, the old and new values are equal and no change event is fired.
        this.previousPage = this.currentPage;
        this.currentPage = newPage;
        this.currentPageField.setText(String.valueOf(this.currentPage));
        firePropertyChange("CURRENT_PAGE_CHANGED", this.previousPage, this.currentPage);
        
        boolean oldBool = this.prevPageEnabled;
        this.prevPageEnabled = this.currentPage > 1;
        this.backButton.setEnabled(this.prevPageEnabled);
        firePropertyChange("PREV_BUTTON_ENABLED", oldBool, this.prevPageEnabled);
        
        oldBool = this.nextPageEnabled;
        // With no document this is false, so the forward button stays disabled.
        this.nextPageEnabled = this.currentPage < this.numPages;
        this.forwardButton.setEnabled(this.nextPageEnabled);
        firePropertyChange("NEXT_PAGE_ENABLED", oldBool, this.nextPageEnabled);

        PDFPage page = null;
        // it's possible to set the page before a file is available -
        // only grab the page if we really have a file.
        if (null != this.pdffile) {
            page = this.pdffile.getPage(this.currentPage);
        }
        this.pagePanel.setPage(page);
        
        // KEEP leaves the scroll position as it was. TOP scrolls back to the top-left corner on
        // every page change.
        switch(this.pagePosition) {
        case TOP:
        	// A zero-size rectangle at the origin scrolls the viewport to the top-left.
        	this.pagePanel.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
        	break;
        default:        	
        }
        
        this.pagePanel.repaint();
    }
    
    /** 
     * Replaces the toolbar shown above the page,
     * keeping its layout constraints.
     */
	public void setToolbar(PDFViewerToolbar toolbar) {
		
		if(null == toolbar) {
			throw new IllegalArgumentException("Toolbar cannot be empty");
		}
		
		// Nothing to do if it's already in place.
		if(toolbar == this.toolbar) {
			return;
		}
		
		// Get the current constrains.
		GridBagLayout layout = (GridBagLayout) this.getLayout();
		// The constraints must be read before the old toolbar is removed, because removing a
		// component drops its constraints from the layout. The new toolbar takes the same grid
		// cell.
		GridBagConstraints gbc = layout.getConstraints(this.toolbar);
		
		// Remove old toolbar.
		this.remove(this.toolbar);
		this.toolbar = toolbar;
		
		// Set to this panel and revalidate.
		this.add(this.toolbar, gbc);
		this.revalidate();
		this.repaint();
	}
	
	public PDFViewerToolbar getToolbar() {
		return this.toolbar;
	}

    /**
     * Retrieve the current file loaded into the viewer.
     */
    public File getFile() {
        return this.file;
    }

    /**
     * Provide this document with a file so we can open and read it.
     * This method is the one that actually kicks in the loading of the
     * PDF, so it must be called before any of the methods will work!
     * @param pdfFile The file to read in to the
     * displayer.
     */
    public void setFile(final File pdfFile) throws IOException {
    	
    	// The old file is kept for the FILE_CHANGED event. If reloadFile throws, the file has
    	// already been replaced and no event is fired.
    	File oldFile = this.file;
    	
        this.file = pdfFile;
        reloadFile();
        
        // Fire file changed event.
        firePropertyChange("FILE_CHANGED", oldFile, this.file);
    }
    
    /**
     * Get the location where the viewer should scroll 
     * to when changing pages.
     * @return The location the viewer scrolls to on a page change.
     */
    public PagePosition getPagePosition() {
		return pagePosition;
	}
    
    /**
     * Sets the location where the scroll pane 
     * should point when switching the page.
     * @param position the page position
     */
    public void setPagePosition(PagePosition position) {
		this.pagePosition = position;
	}

    /**
     * Get the current PDF file loaded in the viewer.
     *
     * @return The PDF object being displayed.
     */
    public PDFFile getPDFFile() {
        return this.pdffile;
    }

    /** Reload current pdf file */
    public void reloadFile() throws IOException {
        // stop previously running stuff
        closePage();

        // With no document the print button is disabled and the page count is 0.
        boolean canPrint = false;
        ByteBuffer buf = getFileContents();
        if (null == buf) {
            // null file
            this.pdffile = null;
            this.numPages = 0;
        } else {
            this.pdffile = new PDFFile(buf);
            canPrint = this.pdffile.isPrintable();
            this.numPages = this.pdffile.getNumPages();            
        }

        // The previous enabled state of the button is the old value of the event, so the event
        // fires only when printability actually changes.
        boolean oldCanPrint = this.printButton.isEnabled();
        this.printButton.setEnabled(canPrint);
        firePropertyChange("PRINT_BUTTON_ENABLED", oldCanPrint, canPrint);
        
        String oldPageCount = this.pageCount.getText();
        String newPageCount = String.valueOf(this.numPages);
        this.pageCount.setText(newPageCount);
        firePropertyChange("PAGE_COUNT_CHANGED", oldPageCount, newPageCount);

        // display current page, or the first one if the new document is shorter
        updateCurrentPage(this.currentPage > this.numPages ? 1 : this.currentPage);
    }

    /**
     * Removes the current page from the viewer.
     */
    public void closePage() {
        // empty the page shown in the viewpane
    	this.pagePanel.setPage(null);
    }
    
    /**
	 * Obtain the system preview button.
	 * @return the current system preview button
	 */
	public JXSplitButton getSystemPreviewButton() {
		return this.openButton;
	}

    /**
     * Obtain the current print control button.
     * Disabled when the document cannot be printed.
     * @return the current print button control
     */
    public JXSplitButton getPrintButton() {
        return this.printButton;
    }

    /**
     * A panel which displays the actual PDF bits.
     */
    private class MyJPanel extends JPanel implements Scrollable,
            MouseMotionListener, MouseListener {

        private static final long serialVersionUID = -1233889108922536810L;

        /** the PDF page we are viewing */
        private PDFPage page;

        /**
         * the image we show when we scale. this is an optimization, since we
         * now don't have to rerender the PDF for every paint
         */
        private BufferedImage supportImage = new BufferedImage(1, 1,
                BufferedImage.TYPE_INT_RGB);

        /** scale function. default to 1x */
        private IScaleFunction scaleFunction = new BasicScaleFunction("100%",
                1.0);

        /**
         * Create a new MyJPanel.
         */
        public MyJPanel() {
            this.addMouseMotionListener(this);
            this.addMouseListener(this);
        }

        /**
         * Get the scale function.
         *
         * @return the scale function for this panel
         */
        public IScaleFunction getScaleFunction() {
            return this.scaleFunction;
        }

        /**
         * set the scale function for this panel.
         *
         * @param scaleFunction a Scale Function
         */
        public synchronized void setScaleFunction(
                final IScaleFunction scaleFunction) {
            this.scaleFunction = scaleFunction;
            updatePage();
            revalidate();
            repaint();
        }

        /**
         * set the page this panel is drawing.
         *
         * @param page the page object to paint.
         */
        public synchronized void setPage(final PDFPage page) {
            this.page = page;
            updatePage();
            revalidate();
            repaint();
        }

        /**
         * render the current page offscreen. Should be called anytime a page or
         * scale factor changes
         */
        private synchronized void updatePage() {
            // The flag is read by mouseEntered so the move cursor is not offered while rendering.
            PDFViewerPanel.this.isLoading = true;
            PDFViewerPanel.this.setCursor(loadingCursor);

            // Without a page, the panel is sized to fill the viewport so the grey surround is not
            // shown.
            if (null == this.page) {
                // no page: fill the viewport
                this.setPreferredSize(PDFViewerPanel.this.jsp.getViewport()
                        .getSize());
            } else {
                Dimension prefSize = this.scaleFunction.scalePage(this.page);
                // Always the scaled page, even when a null page left the viewport size behind.
                this.setPreferredSize(prefSize);
                // The buffer is resized only when the scaled size differs from the panel's current
                // size. If the size is unchanged, the existing image is reused and just cleared
                // below.
                if (prefSize.width != this.getWidth()
                        || prefSize.height != this.getHeight()) {
                    // Check if needs create new BufferedImage, using the
                    // preferred size.
                    if (this.supportImage.getWidth(this) != prefSize.width
                            || this.supportImage.getHeight(this) != prefSize.height) {

                        // Clear current BufferedImage if buffered to some file
                        // specific area.
                        if (this.supportImage instanceof FileBufferedImage) {
                            // Can always drawn again, so it's safe to
                            // dispose...
                            ((FileBufferedImage) this.supportImage).dispose();
                        }

                        // Clean supportImage, remove references...
                        this.supportImage = null;
                        // Dropping the only reference and asking for a collection before the short
                        // pause gives the old buffer a chance to be reclaimed before a new one is
                        // allocated. This matters at high zoom: a 612x792 page at 400% is
                        // 2448x3168 pixels of 4 bytes, about 31 MB. The pause blocks the calling
                        // thread for 100 ms on every size change.
                        System.gc();
                        try {
                            // Wait a while to give the time for the GC finalize
                            // the referenced resources.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }

                        // Create new buffers.
                        this.supportImage = new BufferedImage(prefSize.width,
                                prefSize.height, BufferedImage.TYPE_INT_RGB);
                    }
                }
                Graphics2D g2d = this.supportImage.createGraphics();
                g2d.setBackground(Color.white);
                // Clean BufferedImage
                g2d.clearRect(0, 0, this.supportImage.getWidth(this),
                        this.supportImage.getHeight(this));
                // Create the PDF Renderer
                PDFRenderer renderer = new PDFRenderer(this.page, g2d,
                // Render all page
                        new Rectangle(0, 0, prefSize.width, prefSize.height),
                        null, Color.WHITE);
                // The renderer only runs once the page reports it is finished. Interrupts are
                // swallowed and the wait is retried, so this loop leaves only when the page is
                // complete.
                while (!this.page.isFinished()) {
                    try {
                        this.page.waitForFinish();
                    } catch (InterruptedException ie) {
                        // keep waiting
                    }
                }
                // The renderer runs on the calling thread rather than being started as a thread,
                // so the offscreen image is complete when updatePage returns and paintComponent
                // can draw it.
                renderer.run();
                g2d.dispose();
                g2d = null;
            }
            // restore the cursor
            PDFViewerPanel.this.setCursor(defaultCursor);
            PDFViewerPanel.this.isLoading = false;
        }

        /**
         * paint the supporting image into the window.
         *
         * @param g the graphics we're drawing on
         */
        @Override
        protected synchronized void paintComponent(final Graphics g) {
            super.paintComponent(g);

            // Without a page only the background is painted. The old image is kept but not drawn.
            if (null != this.page) {
                g.drawImage(this.supportImage, 0, 0, this);
            }
        }

        /**
         * The preferred size, as set by {@link #updatePage()}.
         *
         * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
         */
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for exactly the size computed in updatePage.
            return this.getPreferredSize();
        }

        /**
         * Fixed block increment.
         *
         * @see javax.swing.Scrollable#getScrollableBlockIncrement(Rectangle,
         *      int, int)
         */
        public int getScrollableBlockIncrement(final Rectangle visibleRect,
                final int orientation, final int direction) {
            // Block and unit increments are both 30 pixels.
            return maxUnitIncrement;
        }

        /**
         * Never tracks the viewport height.
         *
         * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
         */
        public boolean getScrollableTracksViewportHeight() {
            // Returning false keeps the panel at its own size, so the scroll pane scrolls it
            // instead of stretching it.
            return false;
        }

        /**
         * Never tracks the viewport width.
         *
         * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
         */
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        /**
         * Fixed unit increment.
         *
         * @see javax.swing.Scrollable#getScrollableUnitIncrement(Rectangle,
         *      int, int)
         */
        public int getScrollableUnitIncrement(final Rectangle visibleRect,
                final int orientation, final int direction) {
            return maxUnitIncrement;
        }

        /**
         * Scroll toward the dragged point.
         *
         * @see java.awt.event.MouseMotionListener#mouseDragged(MouseEvent)
         */
        public void mouseDragged(final MouseEvent e) {
            // Making the 1x1 rectangle under the pointer visible scrolls the view when dragging
            // past its edge.
            Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
            scrollRectToVisible(r);
        }

        /**
         * Ignore.
         *
         * @see java.awt.event.MouseMotionListener#mouseMoved(MouseEvent)
         */
        public void mouseMoved(final MouseEvent e) {
        }

        public void mouseClicked(final MouseEvent e) {

        }

        /**
         * Make mouse pointer be the move cursor when it enters the pdf area, and has
         * to scroll.
         */
        public void mouseEntered(final MouseEvent e) {
            if (PDFViewerPanel.this.isLoading) {
                this.setCursor(defaultCursor);
            } else {
                Dimension view = new Dimension();
                Dimension page = new Dimension();

                view = PDFViewerPanel.this.jsp.getViewport().getSize(view);
                page = this.getSize(page);

                // The move cursor is set only when the page is larger than the viewport in at
                // least one direction. Otherwise the cursor is left as it is.
                if (view.width < page.width || view.height < page.height) {
                    this.setCursor(moveCursor);
                }
            }
        }

        /**
         * Restore default cursor image, when exiting panel.
         */
        public void mouseExited(final MouseEvent e) {
            this.setCursor(defaultCursor);
        }

        /**
         * Ignore.
         *
         */
        public void mousePressed(final MouseEvent e) {
        }

        /**
         * Ignore.
         *
         */
        public void mouseReleased(final MouseEvent e) {
        }
    }

    /**
     * A ListCellRenderer for the ComboBox.
     * This also renders the separator.
     */
    private static class ComboBoxRenderer extends JLabel implements
            ListCellRenderer {

        private static final long serialVersionUID = -372533082775926225L;

        /**
         * for the renderer.
         */
        private JSeparator separator;

        /**
         * Create a ComboBoxRenderer.
         */
        public ComboBoxRenderer() {
            this.setOpaque(true);
            this.setBorder(new EmptyBorder(1, 1, 1, 1));
            this.separator = new JSeparator(SwingConstants.HORIZONTAL);
        }

        /**
         * Get the renderer for the current list cell.
         *
         * @param list the list we're rendering
         * @param value the value to render
         * @param index the index of the cell we're rendering
         * @param isSelected true if the cell is selected
         * @param cellHasFocus if the cell has focus
         * @return the Component that will render the list cell
         */
        public Component getListCellRendererComponent(final JList list,
                final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            // A null value, as with no selection, is shown as empty text.
            String str = (value == null) ? "" : value.toString();
            // Separator entries return the shared JSeparator before any colours or text are
            // applied.
            if (value instanceof IScaleFunction && value != null
                    && ((IScaleFunction) value).isSeparator()) {
                return this.separator;
            } else if (isSelected) {
                this.setBackground(list.getSelectionBackground());
                this.setForeground(list.getSelectionForeground());
            } else {
                this.setBackground(list.getBackground());
                this.setForeground(list.getForeground());
            }

            this.setFont(list.getFont());
            this.setText(str);

            return this;
        }

    }

    /**
     * A separator specialised Scale Function.
     */
    private static class SeparatorScaleFunction extends BasicScaleFunction {

        /**
         * Build a new Separator.
         */
        public SeparatorScaleFunction() {
            super(SEPARATOR, 1.0);
        }

        /**
         * Marks this entry as a separator.
         *
         * @return {@code true}, since this is a separator
         */
        @Override
        public boolean isSeparator() {
            return true;
        }
    }

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    JFrame frm = new JFrame("Simple viewer");

                    frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                    JFileChooser jfc = new JFileChooser();
                    jfc.setFileFilter(new FileFilter() {
                        @Override
                        public String getDescription() {
                            return "Portable Document File (*.pdf)";
                        }

                        @Override
                        public boolean accept(final File f) {
                            return f.isDirectory()
                                    || (f.isFile() && f.getName().toLowerCase()
                                            .endsWith(".pdf"));
                        }
                    });

                    int opt = jfc.showOpenDialog(frm);
                    File f;

                    // On cancel the viewer is built with no file, so it opens with zero pages.
                    if (opt != JFileChooser.APPROVE_OPTION) {
                        System.out.println("User canceled");
                        f = null;
                    } else {
                        f = jfc.getSelectedFile();
                    }

                    PDFViewerPanel viewer = new PDFViewerPanel(f);
                    // Every page change in this viewer scrolls back to the top.
                    viewer.setPagePosition(PagePosition.TOP);
                    
                    frm.setContentPane(viewer);
                    frm.pack();
                    // setSize after pack replaces the packed size with a fixed 800x600 window.
                    frm.setSize(800, 600);
                    frm.setVisible(true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
