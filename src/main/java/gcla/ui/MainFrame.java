/*
 * Builds the application's single main window for browsing GC logs: a top strip with the logo and
 * toolbar, a split area with graph and table selectors on the left and a content area on the
 * right, an info panel, and a status bar. When the user picks a graph or table definition in a
 * selector panel, a new content panel replaces the right side through setContentPanel, which also
 * swaps that panel's lookup into the frame's own proxy lookup. Toolbar actions read that combined
 * lookup, so they always act on the current view. The GC log in the global GCLAContext sets the
 * window title. Files arrive through the File menu, the large open button or drag and drop, and
 * every one of these paths ends in an OpenFile action. Lookup listeners are attached when the
 * frame is shown, and the window bounds are saved to GCLAConfig on every move or resize.
 */
package gcla.ui;

import gcla.actions.AboutAction;
import gcla.actions.ItemSelectionActions;
import gcla.actions.MarksActions;
import gcla.actions.NewWindowAction;
import gcla.actions.OpenFile;
import gcla.actions.SearchTextActions;
import gcla.actions.SnapshotAction;
import gcla.actions.ViewGCLogAction;
import gcla.actions.ViewGCLogSummaryAction;
import gcla.actions.spi.MenuEntriesProvider;
import gcla.api.GCLAConfig;
import gcla.graphs.GraphDefinition;
import gcla.model.GCLAContext;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.model.GraphsSelectorModel;
import gcla.tables.TableDefinition;
import gcla.util.GCLogFilesSupport;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.lookup.ProxyLookup;

/**
 * Implements Lookup.Provider so that anything given this frame's lookup sees the objects published
 * by the current content panel and by both selector panels.
 */
public final class MainFrame extends JFrame implements org.openide.util.Lookup.Provider {

    // Singleton
    private static MainFrame instance;
    /**
     * Combined lookup built once in the constructor. The content proxy comes first, then the graph
     * selector, then the table selector, so a single-instance lookup finds content objects before
     * selector objects.
     */
    private final Lookup lookup;
    /**
     * Holds only the current content panel's lookup. setContentPanel replaces it, and it holds
     * Lookup.EMPTY while the open-file placeholder is shown.
     */
    private final ProxyLookupImpl proxyLookup = new ProxyLookupImpl();
    /**
     * These results are created once in the constructor and kept in fields, so they stay reachable
     * while the listeners added in registerListeners are attached to them.
     */
    private final Lookup.Result<GCLog> gcLogLookupResult;
    private final Lookup.Result<GraphDefinition> graphSelectionResult;
    private final Lookup.Result<TableDefinition> tableSelectionResult;
    /**
     * Cache of the hover-enlarged open icon. Because the reference is weak, the image may be
     * collected; the next mouse-enter then rebuilds it.
     */
    private WeakReference<ImageIcon> scaledOpenButtonIcon = new WeakReference<ImageIcon>(null);
    private JPanel buttons;
    private JPanel centerPanel;
    private JPanel contentPanel;
    private JMenu fileMenu;
    private GraphSelectionPanel graphSelectionPanel;
    private JSplitPane hSplitPane;
    private JPanel helperPanel;
    private InfoPanel infoPanel;
    private JMenuBar jMenuBar;
    private JPanel leftPanel;
    private JLabel logo;
    private JMenuItem newWindowMenuItem;
    private JButton openFileButton;
    private JPanel openFileButtonPanel;
    private JMenuItem openFileMenuItem;
    private JPanel panel;
    private JMenuItem quitMenuItem;
    private JPopupMenu.Separator separator;
    private JSplitPane splitPane;
    private StatusBar statusBar;
    private TableSelectionPanel tableSelectionPanel;
    private TimeSelectionPanel timeSelectionPanel;
    private JPanel toolbar;
    private JSplitPane topSplitPane;

    /**
     * Access is limited to the event dispatch thread, and that single-thread rule is why the lazy
     * creation below needs no locking. Any call from another thread fails with InternalError.
     */
    public static MainFrame get() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new InternalError("Should be accessed from EDT only");
        }
        if (instance == null) {
            instance = new MainFrame();
        }
        return instance;
    }

    private MainFrame() {
        // Enables component events so that processComponentEvent receives COMPONENT_SHOWN and
        // COMPONENT_HIDDEN even when no ComponentListener is registered.
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
        initComponents();
        // Supplies several icon sizes so the platform can choose the closest one for title bars,
        // task switchers and docks.
        setIconImages(Arrays.<Image>asList(
                new ImageIcon(MainFrame.class.getResource("/gcla/resources/azlogo.32x32.png")).getImage(),
                new ImageIcon(MainFrame.class.getResource("/gcla/resources/azlogo.48x48.png")).getImage(),
                new ImageIcon(MainFrame.class.getResource("/gcla/resources/azlogo.128x128.png")).getImage()
                ));
        // Makes the info panel four text lines tall, for example 48 pixels with a 12-point font.
        // The width of Integer.MAX_VALUE lets it stretch across the whole frame.
        int fontHeight = infoPanel.getFont().getSize();
        infoPanel.setPreferredSize(new Dimension(Integer.MAX_VALUE, fontHeight * 4));
        // Ties the top strip's divider to the main split's divider, so the toolbar always starts
        // exactly where the content area begins.
        synchronizeSplitPanels(splitPane, topSplitPane);
        // The selector panels must already exist here, because their lookups become part of the
        // frame lookup that initToolbar hands to the toolbar presenters.
        lookup = new ProxyLookup(proxyLookup, graphSelectionPanel.getLookup(), tableSelectionPanel.getLookup());
        initMenu();
        initToolbar();
        bindActions();
        graphSelectionPanel.setPeerPanel(tableSelectionPanel);
        tableSelectionPanel.setPeerPanel(graphSelectionPanel);
        graphSelectionResult = lookup.lookupResult(GraphDefinition.class);
        tableSelectionResult = lookup.lookupResult(TableDefinition.class);
        // Reads the GC log from the application-wide context rather than from this frame's lookup,
        // so the title follows whatever log is currently loaded.
        gcLogLookupResult = GCLAContext.lookupResult(GCLog.class);
        setupDragNDrop();
        // Keeps the left column at least as wide as the logo, since the logo sits directly above
        // it in the top strip.
        hSplitPane.setMinimumSize(new Dimension(logo.getIcon().getIconWidth(), 0));
        // Restores the saved bounds. If no value is saved or it is malformed, the window uses 80%
        // of the screen, offset 8% from the left and 4% from the top; on a 1920x1080 screen that
        // gives x=153, y=43, 1536x864.
        Rectangle bounds = decodeRectangle(GCLAConfig.getProperty("WindowBounds"));
        if (bounds == null) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension dim = toolkit.getScreenSize();
            bounds = new Rectangle(dim.width * 8 / 100, dim.height * 4 / 100, dim.width * 80 / 100, dim.height * 80 / 100);
        }
        setBounds(bounds);
    }

    @Override
    public void addNotify() {
        // The listener is added after the native peer exists. Every resize or move writes the
        // current bounds, so the constructor restores the last position on the next start.
        super.addNotify();
        // Save window bounds
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                GCLAConfig.setProperty("WindowBounds", MainFrame.this.encodeRectangle(MainFrame.this.getBounds()));
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                GCLAConfig.setProperty("WindowBounds", MainFrame.this.encodeRectangle(MainFrame.this.getBounds()));
            }
        });
    }

    private void setupDragNDrop() throws HeadlessException {
        // Installs the drop target on the root pane, so files dropped anywhere over the window are
        // handled, not only those dropped on the content area.
        setDropTarget(new DropTarget(getRootPane(), new DropTargetHandler()));
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        centerPanel = new JPanel();
        // The layout is built as follows: the top split holds the logo on the left and the toolbar
        // on the right; the main split holds the graph and table selectors on the left and the
        // content area on the right; the info panel and status bar sit below.
        topSplitPane = new JSplitPane();
        panel = new JPanel();
        logo = new JLabel();
        toolbar = new JPanel();
        helperPanel = new JPanel();
        timeSelectionPanel = new TimeSelectionPanel();
        buttons = new JPanel();
        splitPane = new PersistentJSplitPane("SplitPane1");
        leftPanel = new JPanel();
        hSplitPane = new PersistentJSplitPane("SplitPane2", Integer.MAX_VALUE);
        graphSelectionPanel = new GraphSelectionPanel();
        tableSelectionPanel = new TableSelectionPanel();
        contentPanel = new JPanel();
        openFileButtonPanel = new JPanel();
        openFileButton = new JButton();
        infoPanel = new InfoPanel();
        statusBar = new StatusBar();
        jMenuBar = new JMenuBar();
        fileMenu = new JMenu();
        newWindowMenuItem = new JMenuItem();
        separator = new JPopupMenu.Separator();
        openFileMenuItem = new JMenuItem();
        quitMenuItem = new JMenuItem();

        // Closing the window ends the JVM, just as the Quit menu item does.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        centerPanel.setLayout(new BorderLayout());

        topSplitPane.setBorder(null);
        // With a zero divider size, the top strip's divider can be neither seen nor dragged; only
        // synchronizeSplitPanels moves it.
        topSplitPane.setDividerSize(0);

        panel.setLayout(new BorderLayout());

        logo.setIcon(new ImageIcon(getClass().getResource("/gcla/resources/logo.png"))); // NOI18N
        logo.putClientProperty("autoscale", Boolean.TRUE);
        panel.add(logo, BorderLayout.CENTER);

        topSplitPane.setLeftComponent(panel);

        toolbar.setBorder(BorderFactory.createEmptyBorder(4, 1, 4, 1));
        toolbar.setLayout(new BorderLayout());

        helperPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // Uses a single cell with default weights, so the time selector stays vertically centred
        // in the toolbar.
        gridBagConstraints.gridy = 0;
        helperPanel.add(timeSelectionPanel, gridBagConstraints);

        toolbar.add(helperPanel, BorderLayout.WEST);

        // Zero gaps make the toolbar buttons touch each other; initToolbar adds explicit fillers
        // where it wants spacing.
        buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        toolbar.add(buttons, BorderLayout.LINE_END);

        topSplitPane.setRightComponent(toolbar);

        centerPanel.add(topSplitPane, BorderLayout.PAGE_START);

        splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        splitPane.setDividerSize(6);

        leftPanel.setLayout(new BorderLayout());

        hSplitPane.setBorder(null);
        hSplitPane.setDividerSize(6);
        hSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 1.0 gives all extra height to the graph selector, so the table
        // selector keeps its size when the window grows.
        hSplitPane.setResizeWeight(1.0);

        graphSelectionPanel.setPeerPanel(tableSelectionPanel);
        hSplitPane.setTopComponent(graphSelectionPanel);

        // A zero minimum height lets the vertical divider collapse the table selector completely.
        tableSelectionPanel.setMinimumSize(new Dimension(13, 0));
        tableSelectionPanel.setPeerPanel(graphSelectionPanel);
        hSplitPane.setBottomComponent(tableSelectionPanel);

        leftPanel.add(hSplitPane, BorderLayout.CENTER);

        splitPane.setLeftComponent(leftPanel);

        contentPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
        contentPanel.setLayout(new BorderLayout());

        // A GridBagLayout with default constraints centres the open-file button in the empty
        // content area.
        openFileButtonPanel.setLayout(new GridBagLayout());

        openFileButton.setIcon(new ImageIcon(getClass().getResource("/gcla/resources/dnd.png"))); // NOI18N
        openFileButton.setBorder(null);
        openFileButton.setContentAreaFilled(false);
        openFileButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent evt) {
                openFileButtonMouseExited(evt);
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                openFileButtonMouseEntered(evt);
            }
        });
        openFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                openFileButtonActionPerformed(evt);
            }
        });
        openFileButton.putClientProperty("autoscale", Boolean.TRUE);
        openFileButtonPanel.add(openFileButton, new GridBagConstraints());

        // openFileButtonPanel is the placeholder content. setContentPanel(null) puts it back.
        contentPanel.add(openFileButtonPanel, BorderLayout.CENTER);

        splitPane.setRightComponent(contentPanel);
        contentPanel.getAccessibleContext().setAccessibleParent(splitPane);

        // This initial location can be overwritten later, because synchronizeSplitPanels copies
        // the main split's location onto this pane.
        topSplitPane.setDividerLocation(logo.getPreferredSize().width);

        centerPanel.add(splitPane, BorderLayout.CENTER);

        infoPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
        infoPanel.setPreferredSize(new Dimension(2, 50));
        centerPanel.add(infoPanel, BorderLayout.PAGE_END);

        getContentPane().add(centerPanel, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.PAGE_END);

        fileMenu.setText("File");

        newWindowMenuItem.setText("New Window");
        newWindowMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                newWindowMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(newWindowMenuItem);
        fileMenu.add(separator);

        openFileMenuItem.setText("Open File...");
        openFileMenuItem.setToolTipText("Open a Zing VM GC log file");
        openFileMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                openFileMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(openFileMenuItem);

        quitMenuItem.setText("Quit");
        quitMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                quitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(quitMenuItem);

        jMenuBar.add(fileMenu);

        setJMenuBar(jMenuBar);
    }// </editor-fold>//GEN-END:initComponents

    private void openFileMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openFileMenuItemActionPerformed
        // Passes no URI, unlike the drop handler, which passes the URI of the dropped file.
        OpenFile.getAction(null).performAction();
    }//GEN-LAST:event_openFileMenuItemActionPerformed

    private void quitMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_quitMenuItemActionPerformed
        // Exits immediately with status 0, bypassing any window-closing handling.
        System.exit(0);
    }//GEN-LAST:event_quitMenuItemActionPerformed

    private void openFileButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openFileButtonActionPerformed
        // The large button shares the menu item's handler, so both open files in exactly the same
        // way.
        openFileMenuItemActionPerformed(evt);
    }//GEN-LAST:event_openFileButtonActionPerformed

    /**
     * On the first hover, the icon is painted into an ARGB buffer of its own size and scaled by
     * 1.05 with bilinear filtering. A 200x100 icon, for example, becomes roughly 210x105. The
     * result is reused while the weak reference still holds it.
     */
    private void openFileButtonMouseEntered(MouseEvent evt) {//GEN-FIRST:event_openFileButtonMouseEntered
        // Enlarge icon by 5% when mouse over
        ImageIcon scaled = scaledOpenButtonIcon.get();
        if (scaled == null) {
            ImageIcon icon = (ImageIcon) openFileButton.getIcon();
            BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            icon.paintIcon(null, g2, 0, 0);
            AffineTransformOp scaleOp = new AffineTransformOp(AffineTransform.getScaleInstance(1.05, 1.05), AffineTransformOp.TYPE_BILINEAR);
            scaled = new ImageIcon(scaleOp.filter(img, null));
            scaledOpenButtonIcon = new WeakReference<ImageIcon>(scaled);
        }
        openFileButton.setIcon(scaled);
    }//GEN-LAST:event_openFileButtonMouseEntered

    private void openFileButtonMouseExited(MouseEvent evt) {//GEN-FIRST:event_openFileButtonMouseExited
        // Change the icon back to the default one, restoring original size
        openFileButton.setIcon(new ImageIcon(getClass().getResource("/gcla/resources/dnd.png")));
    }//GEN-LAST:event_openFileButtonMouseExited

    private void newWindowMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_newWindowMenuItemActionPerformed
        NewWindowAction.getAction().performAction();
    }//GEN-LAST:event_newWindowMenuItemActionPerformed

    @Override
    protected void processComponentEvent(ComponentEvent e) {
        // Listeners are attached when the frame is shown. The event is still passed to super
        // afterwards, so ordinary ComponentListeners also receive it.
        switch (e.getID()) {
            case ComponentEvent.COMPONENT_SHOWN:
                registerListeners();
                break;
            case ComponentEvent.COMPONENT_HIDDEN:
                unregisterListeners();
                break;
        }
        super.processComponentEvent(e);
    }

    private void registerListeners() {
        // Each listener reads from its own selector panel instead of the combined result, so that
        // only a selection made in that panel replaces the content. A null definition, for example
        // a cleared selection, leaves the current content in place.
        graphSelectionResult.addLookupListener(new LookupListener() {
            @Override
            public void resultChanged(LookupEvent le) {
                GraphDefinition gd = graphSelectionPanel.getLookup().lookup(GraphDefinition.class);
                if (gd != null) {
                    // Builds a new graph view for the selected definition. setContentPanel then
                    // also publishes that view's lookup through the frame lookup.
                    MainFrame.this.setContentPanel(GraphPanel.create(gd));
                }
            }
        });
        tableSelectionResult.addLookupListener(new LookupListener() {
            @Override
            public void resultChanged(LookupEvent le) {
                TableDefinition td = tableSelectionPanel.getLookup().lookup(TableDefinition.class);
                if (td != null) {
                    MainFrame.this.setContentPanel(TablePanel.create(td));
                }
            }
        });
        GCLogListener logListener = new GCLogListener();
        gcLogLookupResult.addLookupListener(logListener);
        // Runs the listener once right away, so the title is correct even if a log was loaded
        // before the frame became visible.
        logListener.resultChanged(null);
    }

    private void unregisterListeners() {
    }

    /**
     * Passing null shows the open-file placeholder and empties the proxy lookup. revalidate and
     * repaint are needed because the children change after the frame is already laid out. The
     * lookup is swapped last, so lookup listeners fire only once the new component is in place.
     */
    public void setContentPanel(ContentPanel content) {
        contentPanel.removeAll();
        contentPanel.add((content == null) ? openFileButtonPanel : content, BorderLayout.CENTER);
        contentPanel.revalidate();
        contentPanel.repaint();
        proxyLookup.set((content == null) ? Lookup.EMPTY : content.getLookup());
    }

    /**
     * Whenever one pane's divider moves, the listener copies the new location to every other pane.
     * The echo this triggers stops by itself, because setting a location a pane already has
     * produces no property change.
     */
    private void synchronizeSplitPanels(final JSplitPane... panes) {
        final PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                Object source = e.getSource();
                int location = (Integer) e.getNewValue();
                for (JSplitPane pane : panes) {
                    if (source != pane) {
                        pane.setDividerLocation(location);
                    }
                }
            }
        };
        // The first pane's current location wins and is applied to all panes before listening
        // starts. Here that is splitPane's location.
        int location = panes[0].getDividerLocation();
        for (JSplitPane pane : panes) {
            pane.setDividerLocation(location);
        }
        for (JSplitPane pane : panes) {
            pane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, listener);
        }
    }

    private void initMenu() {
        // The platform menu shortcut modifier is Ctrl on most systems and Command on macOS.
        final int MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        newWindowMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, MASK));
        openFileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, MASK));
        quitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, MASK));
        // Index 3 places the recent-files entry after New Window, the separator and Open File, and
        // before Quit.
        fileMenu.insert(new RecentFilesSelector(), 3);

        // View menu
        JMenu viewMenu = new JMenu("View");
        viewMenu.add(new DisplayTimeUnitsSelector());
        JMenu graphsSelectorMenu = new JMenu("Graphs");
        graphsSelectorMenu.add(GraphsSelectorModel.allGraphs);
        graphsSelectorMenu.add(GraphsSelectorModel.favoriteGraphs);
        viewMenu.add(graphsSelectorMenu);
        jMenuBar.add(viewMenu);

        // Edit menu
        JMenu editMenu = new JMenu("Edit");
        editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND));
        editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND_NEXT));
        editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND_PREV));
        editMenu.add(MarksActions.getMenuPresenter());
        jMenuBar.add(editMenu);

        // Help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(AboutAction.getMenuPresenter());
        jMenuBar.add(helpMenu);

        // Lookup and add contributors menu items from various modules.
        Collection<? extends MenuEntriesProvider> providers = GCLAContext.getLookup().lookupAll(MenuEntriesProvider.class);
        for (MenuEntriesProvider mep : providers) {
            for (MenuEntriesProvider.MenuEntry e : mep.getEntries()) {
                JMenu menu = findOrCreateMenu(e.getPath());
                menu.insert(e.getMenuItem(), e.getPosition());
            }
        }
    }

    /**
     * Walks the path from the menu bar one segment at a time. At each level, the first JMenu whose
     * text equals the segment is used, and plain menu items with the same text are ignored. A
     * missing segment becomes a new menu appended at the end. For example, "Tools/Export" on a bar
     * without Tools creates Tools at the end of the bar and Export inside it.
     */
    private JMenu findOrCreateMenu(String path) {
        Container container = jMenuBar;
        for (String text : path.split("/")) {
            boolean found = false;
            // A menu's items are in its popup, not among its own components.
            for (Component component : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
                if (component instanceof JMenu) {
                    JMenu m = (JMenu) component;
                    if (text.equals(m.getText())) {
                        found = true;
                        container = m;
                        break;
                    }
                }
            }
            if (!found) {
                JMenu m = new JMenu(text);
                container.add(m);
                container = m;
            }
        }
        return (JMenu) container;
    }

    private void initToolbar() {
        // The 10x10 fillers separate the navigation, marks and snapshot groups of buttons.
        final Dimension d = new Dimension(10, 10);

        // These presenters receive the frame lookup, so their actions follow the current content
        // panel and selectors.
        buttons.add(ViewGCLogSummaryAction.getToolbarPresenter(lookup));
        buttons.add(ViewGCLogAction.getToolbarPresenter(lookup));
        buttons.add(ItemSelectionActions.getToolbarPresenter(ItemSelectionActions.PREVIOUS));
        buttons.add(ItemSelectionActions.getToolbarPresenter(ItemSelectionActions.NEXT));
        buttons.add(new PlotSeriesSelector());
        buttons.add(new Box.Filler(d, d, d));
        buttons.add(MarksActions.getToolbarPresenter());
        buttons.add(new VisibleMarklinesSelector());
        buttons.add(new Box.Filler(d, d, d));
        buttons.add(SnapshotAction.getToolbarPresenter(lookup));

        // Toolbar components do not take the focus
        for (Component c : buttons.getComponents()) {
            c.setFocusable(false);
        }
    }

    /**
     * Bind actions with keystrokes and set globally available actions
     */
    private void bindActions() {
        // When a component of the window is focused main actions are available
        JComponent pane = getRootPane();
        // Bindings registered for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the root pane apply
        // whenever focus is anywhere inside this window, unless the focused component handles the
        // key first.
        ActionMap actionMap = pane.getActionMap();
        InputMap inputMap = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Bind item selection actions
        ItemSelectionActions.registerActions(actionMap, inputMap);
        // Bind marks actions
        MarksActions.registerActions(actionMap, inputMap);

        // Bind <shift+enter> action
        AbstractAction jumpToGCLogAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ViewGCLogAction.getAction().actionPerformed(e);
            }

            @Override
            public boolean isEnabled() {
                return GCLAElementSelectionModel.getInstance().getSelectedElement() != null;
            }
        };
        pane.registerKeyboardAction(jumpToGCLogAction, "viewGCLog", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Bind '/' action
        pane.registerKeyboardAction(SearchTextActions.FIND, "find", KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, 0), javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Decodes textual representation of rectangle into Rectangle object.
     */
    private Rectangle decodeRectangle(String value) {
        if (value != null) {
            try {
                String[] split = value.split("x");
                if (split.length != 4) {
                    return null;
                }
                return new Rectangle(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Encodes rectangle into textual representation: x, y, width and height separated by "x"
     */
    private String encodeRectangle(Rectangle rect) {
        // For example, a rectangle at (100,50) of size 1280x800 becomes "100x50x1280x800", which
        // decodeRectangle reads back unchanged.
        return new StringBuilder().append(rect.x).append("x").append(rect.y).append("x").append(rect.width).append("x").append(rect.height).toString();
    }

//............................................................................//

    private static class ProxyLookupImpl extends ProxyLookup {
        /**
         * Method accessible by MainFrame only.
         */
        private void set(Lookup... lookups) {
            // setLookups is protected in ProxyLookup; this private wrapper lets the enclosing
            // frame swap delegates. Swapping fires change events to results already obtained from
            // the frame lookup.
            this.setLookups(lookups);
        }
    }

    private class GCLogListener implements LookupListener {
        @Override
        public void resultChanged(LookupEvent le) {
            // Ignores the event and reads the current log again, which is why registerListeners
            // can call it with null.
            GCLog gcLog = GCLAContext.lookup(GCLog.class);
            String title;
            if (gcLog == null) {
                title = "GC Log Analyzer";
            } else {
                StringBuilder sb = new StringBuilder(gcLog.getName());
                String args = gcLog.getHeader().jvm_arguments;
                // When the log's JVM arguments enable log rotation, the title lists the sequence
                // numbers of the loaded files. Two files with sequences 3 and 4 give "name
                // [Sequences: 3, 4]", and the trailing ", " is cut before the closing bracket.
                if (args != null && args.contains("-XX:+UseGCLogFileRotation")) {
                    sb.append(gcLog.getGCLogFiles().size() > 1 ? " [Sequences: " : " [Sequence: ");
                    for (GCLogFilesSupport.GCLogFile f : gcLog.getGCLogFiles()) {
                        sb.append(f.getSequenceNumber()).append(", ");
                    }
                    sb.setLength(sb.length() - 2);
                    sb.append("]");
                }
                title = sb.toString();
            }
            MainFrame.this.setTitle(title);
        }
    }

    /**
     * Colours the content area border green while something is dragged over the window and gray
     * otherwise.
     */
    private class DropTargetHandler extends DropTargetAdapter {
        private final Color normalBorderColor = Color.gray;
        private final Color dragOverBorderColor = Color.green;

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            contentPanel.setBorder(BorderFactory.createLineBorder(dragOverBorderColor));
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            contentPanel.setBorder(BorderFactory.createLineBorder(normalBorderColor));
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            // The drop is accepted as a copy before the data is inspected. Whether it actually
            // succeeded is reported later through dropComplete.
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = dtde.getTransferable();
            URI uri = null;
            try {
                // Plain text is checked first. The trimmed text is used as a file path if such a
                // file exists; otherwise it is parsed as URI text. Any failure is ignored and
                // leaves uri null.
                if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    try {
                        Object obj = transferable.getTransferData(DataFlavor.stringFlavor);
                        if (obj instanceof String) {
                            String str = ((String) obj).trim();
                            File f = new File(str);
                            if (f.exists()) {
                                uri = f.toURI();
                            } else {
                                uri = new URI(str);
                            }
                        }
                    } catch (UnsupportedFlavorException | IOException | URISyntaxException ex) {
                        // Ignore
                    }
                } else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    try {
                        Object obj = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                        if (obj instanceof List) {
                            List<?> flist = (List<?>) obj;
                            if (!flist.isEmpty()) {
                                Object fobj = flist.get(0);
                                if (fobj instanceof File) {
                                    File file = (File) fobj;
                                    if (file.isFile()) {
                                        uri = file.toURI();
                                    }
                                }
                            }
                        }
                    } catch (UnsupportedFlavorException | IOException ex) {
                        // Ignore
                    }
                }
                if (uri != null) {
                    final OpenFile action = OpenFile.getAction(uri);
                    // Opening is deferred until after the drop handler returns, so dropComplete
                    // reaches the drag source before the possibly long load starts.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            action.performAction();
                        }
                    });
                }
            } finally {
                // Always runs, even on failure: it reports success only if a URI was found, and it
                // restores the gray border.
                dtde.dropComplete(uri != null);
                contentPanel.setBorder(BorderFactory.createLineBorder(normalBorderColor));
            }
        }
    }
}
