/*
 * Extends the JFreeChart panel so that a GCLA chart is tied to the application's shared models.
 * The constructor sets up the popup menu, the favorite star, the copy keystrokes and the
 * listeners. addNotify and removeNotify attach and detach those listeners on the marks model, the
 * mark category model, the display time model and two config properties. Hovering a legend entry
 * shows statistics for the visible time range, and that text is cached on the legend item. A click
 * is handled by the type of entity under the mouse: it selects a record, toggles a series, opens
 * the time-unit menu, edits a mark label or resets the zoom.
 */
package gcla.util.jfreechart;

import gcla.actions.MarksActions;
import gcla.actions.ViewGCLogAction;
import gcla.api.GCLAConfig;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.DisplayTimeModel;
import gcla.model.FavoriteGraphsModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.PlotSeriesVisibilityModel;
import gcla.model.TimeRangeSelectionModel;
import gcla.model.spi.DataSeriesStatistics;
import gcla.ui.DisplayTimeUnitsSelector;
import gcla.ui.Markline;
import gcla.util.Utilities;

import gclog.model.api.TimeRange;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.openide.util.Lookup;

/**
 * Implements Lookup.Provider, but getLookup always returns the empty lookup held in the lookup
 * field.
 */
public final class ChartPanelEx extends ChartPanel implements Lookup.Provider {

	/**
	 * Wrapper that supplies the JFreeChart, the graph definition used for favorites and the
	 * save-as name, and the record elements created for clicked data items.
	 */
	private final GCLAChart chart;
    /**
     * One listener instance registered on four sources in addNotify; each callback only fires a
     * chart change so the chart repaints.
     */
    private final ChangeListenerImpl changeListener;
    private final MarksModel.MarksCategoryModel logMarklinesVisibilityModel;
    private final MarksModel marksModel;
    private final Lookup lookup = Lookup.EMPTY;
    /**
     * Chosen by the caller; it decides the extra popup items, the visibility of the rebuilt domain
     * axis and whether shift-click toggles mark labels.
     */
    private final boolean isMainPanel;
    private final DisplayTimeModel displayTimeModel;    
    /**
     * Replaces the plot's domain axis with a fresh NumberAxisEx on each display time change, so
     * the axis picks up the current time units.
     */
    private final ChangeListener displayTimeModelListener;

    /**
     * Shared by every formatNumber call, which resets the maximum fraction digits before each use,
     * so no call depends on the setting left by the previous one.
     */
    private final NumberFormat nf;
    
    public ChartPanelEx(GCLAChart chart, boolean mouseZoomable, boolean mainPanel) {
        // The second argument asks ChartPanel to draw through an off-screen buffer.
        super(chart.getChart(), true);
        this.setMinimumSize(new Dimension(100,100));
        this.setPreferredSize(new Dimension(100,100));


        
        this.chart = chart;
       
        isMainPanel = mainPanel;
        // The marks model is dereferenced at once, so a MarksModel must be registered in
        // GCLAContext before any panel is built.
        marksModel = GCLAContext.lookup(MarksModel.class);
        logMarklinesVisibilityModel = marksModel.getCategoriesModel();        

        this.setMouseZoomable(mouseZoomable);
    	this.addChartMouseListener(new ChartMouseListenerImpl());
    	
        // Only the main panel gets the three extra items bound to config properties; other panels
        // drop the popup entirely, so right-click shows no menu there.
        if (isMainPanel) {
            this.getPopupMenu().addSeparator();
			this.getPopupMenu().add(Utilities.createGCLAPropertyActivationMenuItem("Use GC Type-specific shapes",
					GCLAConfig.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES));

			this.getPopupMenu().add(Utilities.createGCLAPropertyActivationMenuItem("Draw Selected Event Phases",
					GCLAConfig.PROPERTY_DRAW_EVENT_PHASES));

            this.getPopupMenu().add(Utilities.createGCLAPropertyActivationMenuItem("Show Item# in Tooltips",
                    GCLAConfig.PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP));
        } else {
            this.setPopupMenu(null);
		}
        
        // Uses the chart's own main-chart flag, which is separate from the mainPanel argument that
        // controls the popup.
        if (chart.isMainChart()) {
            addFavoriteToggleButton();
        }

        // The menu shortcut mask is Ctrl on most platforms and Cmd on macOS. The plain shortcut
        // copies the selected record's text, and the Shift variant also appends the record's log
        // line.
        int keyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, keyMask, false);
        KeyStroke shift_copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, keyMask | KeyEvent.SHIFT_MASK, false);

        // Both bindings are WHEN_FOCUSED, so they fire only while this panel has focus;
        // chartMouseClicked requests focus after every left click for this reason.
        registerKeyboardAction(new CopyJFreeChartElement(false),
            "COPY", copy, WHEN_FOCUSED);
        registerKeyboardAction(new CopyJFreeChartElement(true),
            "COPY", shift_copy, WHEN_FOCUSED);

        // Built here but registered only in addNotify, so the shared models don't refer to a panel
        // that isn't displayed.
        changeListener = new ChangeListenerImpl(chart);
        displayTimeModel = GCLAContext.lookup(DisplayTimeModel.class);
        // The event is ignored, so addNotify can call this with null to set the axis before the
        // first paint.
        displayTimeModelListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                NumberAxisEx axis = new NumberAxisEx();
                axis.setVisible(isMainPanel);
                chart.getChart().getXYPlot().setDomainAxis(axis);
            }
        };

        // At least two fraction digits and grouping separators for every statistic; the maximum is
        // set per value in formatNumber.
        this.nf = Utilities.getNumberFormat();
        nf.setMinimumFractionDigits(2);
        nf.setGroupingUsed(true);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        ChartRenderingInfo info = getChartRenderingInfo();
        if (info == null) {
            return null;
        }
        EntityCollection entities = info.getEntityCollection();
        if (entities == null) {
            return null;
        }

        Insets insets = getInsets();
        ChartEntity entity = entities.getEntity((int) ((e.getX() - insets.left) / getScaleX()),
                (int) ((e.getY() - insets.top) / getScaleY()));

        if (entity == null) {
            return null;
        }
        
        if (!(entity instanceof LegendItemEntity)) {
            return entity.getToolTipText();
        }
        
        LegendItemEntity lie = (LegendItemEntity)entity;
        
        // The visible time range model is used without a null check here.
        TimeRangeSelectionModel.VisibleTimeRangeModel vtrModel = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
                        
        TimeRange vtr = vtrModel.getSelection();
        String vtrString = vtr.toString();
        String tooltip = lie.getToolTipText();
        
        /**
         * Reuse a cached tooltip if it was calculated for the
         * currently visible time range (the cached text is
         * prefixed with the time range string).
         */
        if (tooltip != null && tooltip.startsWith(vtrString)) {
            // A cached text is the range string followed by the HTML. For example, if the visible
            // range is unchanged since the last hover, the prefix matches and is cut off. After
            // the range changes, the prefix differs and the table is rebuilt.
            tooltip = tooltip.substring(vtrString.length());
        }
        else {
            // The legend's dataset is cast to TimeSeriesCollection, and the series is found by the
            // legend entry's series key.
            TimeSeriesCollection tsc = (TimeSeriesCollection)lie.getDataset();
            TimeSeries series = tsc.getSeries(lie.getSeriesKey());
            
            
            // Statistics cover only the points inside the visible range; a null result leaves a
            // tooltip with just the series description.
            DataSeriesStatistics s = Utilities.calculateStatistics(series, vtr);

            if (s == null) {
                tooltip = "<html><b>" + series.getDescription() + "</b>";
            }
            else {
                tooltip = "<html><b>" + series.getDescription() + "</b><hr>" + toHTMLTable(s);
            }
            
            // cache tooltip
            LegendItemCollection fixedLegendItems = this.getChart().getXYPlot().getFixedLegendItems();
            if (fixedLegendItems != null) {
                for (int i = 0; i < fixedLegendItems.getItemCount(); i++){
                    LegendItem item = fixedLegendItems.get(i);
                    if (series.getDescription().equals(item.getLabel())){
                        item.setToolTipText(vtrString + tooltip);
                    }
                }
            }
             
            lie.setToolTipText(vtrString + tooltip);
        }
                        
        // The range prefix is never shown; the returned text is always the bare HTML.
        return tooltip;
    }

    /**
     * Builds the HTML table in this order: the item count, then the six statistics sorted by
     * ascending value, then the outlier count and the minimum and maximum regular values.
     */
    private String toHTMLTable(DataSeriesStatistics s){
        // Put stat entries into array for convenience
        StatsEntry[] data = new StatsEntry[] {
                new StatsEntry("Min", s.min),
                new StatsEntry("Max", s.max),
                new StatsEntry("Q1", s.q1),
                new StatsEntry("Mean", s.mean),
                new StatsEntry("Median", s.median),
                new StatsEntry("Q3", s.q3)
        };
        // Order stat rows by value
        Arrays.sort(data, new Comparator<StatsEntry>() {
            @Override
            public int compare(StatsEntry o1, StatsEntry o2) {
                return Double.compare(o1.value, o2.value);
            }

        });

        StringBuilder sb = new StringBuilder();

        sb.append("<table cellpadding='0' border='0' align='center'>");
        sb.append("<tr><th style='padding: 10px 5px 10px 5px' colspan='2'>Selected TimeRange Statistics</th></tr>");

        // The item count row has extra bottom padding, which separates it from the sorted
        // statistics below.
        sb.append("<tr><td style='padding:  0px 5px 10px 5px'>Items:</td><td style='padding: 0px 5px 10px 5px'>").append(s.numberOfElements).append("</td></tr>");
        for(StatsEntry e: data) {
            sb.append("<tr><td style='padding: 0px 5px 0px 5px'>");
            sb.append(e.name);
            sb.append(":</td><td style='padding: 0px 5px 0px 5px'>");
            sb.append(formatNumber(e.value)).append("</td></tr>");
        }
        // The outlier rows have extra top padding, which sets them apart from the sorted block.
        sb.append("<tr><td style='padding: 10px 5px 0px 5px'>Outliers:</td><td style='padding: 10px 5px 0px 5px'>").append(s.numberOfOutliers).append("</td></tr>");
        sb.append("<tr><td style='padding: 0px 5px 0px 5px'>Min Regular Value:</td><td style='padding: 0px 5px 0px 5px'>").append(formatNumber(s.minRegularValue)).append("</td></tr>");
        sb.append("<tr><td style='padding: 0px 5px 10px 5px'>Max Regular Value:</td><td style='padding: 0px 5px 10px 5px'>").append(formatNumber(s.maxRegularValue)).append("</td></tr>");

        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Values above 1 keep up to 2 fraction digits and all others up to 6, with at least 2 from the
     * constructor. In a US-style format, 1234.5 gives "1,234.50" and 0.0001234 gives "0.000123".
     * Exactly 1 and negative values take the 6-digit branch.
     */
    private String formatNumber(double value) {
        nf.setMaximumFractionDigits(value > 1 ? 2 : 6);
        return nf.format(value);
    }
    
	@Override
	public void addNotify() {
		super.addNotify();
		marksModel.addChangeListener(changeListener);
        logMarklinesVisibilityModel.addChangeListener(changeListener);
        displayTimeModel.addChangeListener(displayTimeModelListener);
        displayTimeModelListener.stateChanged(null);
        GCLAConfig.addPropertyChangeListener(GCLAConfig.PROPERTY_DRAW_EVENT_PHASES, changeListener);
        GCLAConfig.addPropertyChangeListener(GCLAConfig.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES, changeListener);
	}
	
	@Override
	public void removeNotify() {
        GCLAConfig.removePropertyChangeListener(GCLAConfig.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES, changeListener);
		GCLAConfig.removePropertyChangeListener(GCLAConfig.PROPERTY_DRAW_EVENT_PHASES, changeListener);		
		logMarklinesVisibilityModel.removeChangeListener(changeListener);
		marksModel.removeChangeListener(changeListener);
        displayTimeModel.removeChangeListener(displayTimeModelListener);
		super.removeNotify();
	}

    /**
     * Adds a star toggle that keeps the graph's ID in FavoriteGraphsModel, with its icon matching
     * that state. The button starts selected if the ID is already a favorite.
     */
    private void addFavoriteToggleButton() {
        final ImageIcon activeIcon = new ImageIcon(ChartPanelEx.class.getResource("/gcla/resources/star-active.png"));
        final ImageIcon inactiveIcon = new ImageIcon(ChartPanelEx.class.getResource("/gcla/resources/star-inactive.png"));

        final JToggleButton b = new JToggleButton();
        b.setOpaque(false);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);

        b.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button's state has already flipped when the action runs, so a selected
                // button means the graph was just marked as a favorite.
                if (b.isSelected()) {
                    FavoriteGraphsModel.getModel().add(chart.getGraphDefinition().getID());
                    b.setIcon(activeIcon);
                } else {
                    FavoriteGraphsModel.getModel().remove(chart.getGraphDefinition().getID());
                    b.setIcon(inactiveIcon);
                }
            }
        });
        b.setSelected(FavoriteGraphsModel.getModel().contains(chart.getGraphDefinition().getID()));
        b.setIcon(b.isSelected() ? activeIcon : inactiveIcon);
        b.setPreferredSize(new Dimension(b.getIcon().getIconWidth(), b.getIcon().getIconHeight()));

        // Replaces the panel's layout with one that only positions the star. Other children, such
        // as the mark label editor, keep the bounds set on them directly.
        setLayout(new LayoutManager() {
            @Override
            public void addLayoutComponent(String name, Component comp) {}

            @Override
            public void removeLayoutComponent(Component comp) {}

            @Override
            public Dimension preferredLayoutSize(Container parent) { return new Dimension(b.getIcon().getIconWidth(), b.getIcon().getIconHeight());}

            @Override
            public Dimension minimumLayoutSize(Container parent) { return new Dimension(b.getIcon().getIconWidth(), b.getIcon().getIconHeight());}

            @Override
            public void layoutContainer(Container parent) {
                Rectangle bounds = getBounds();
                // Places the star at the top right, 10 pixels from the right edge and 3 pixels
                // from the top. For a 16-pixel icon on a 400-pixel-wide panel, that is x = 374, y
                // = 3.
                b.setBounds(bounds.width - b.getIcon().getIconWidth() - 10, 3, b.getIcon().getIconWidth(), b.getIcon().getIconHeight());
            }
        });

        b.putClientProperty("autoscale", Boolean.TRUE);
        add(b);
    }

    @Override
	public void restoreAutoDomainBounds() {
		TimeRangeSelectionModel.VisibleTimeRangeModel model = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
		
		if(model != null) {
			model.selectAll();
		}
		
	}


	/**
	 * Displays a dialog box that allows the user to save the chart in PNG
	 * format.
	 *
	 * @throws IOException
	 *             if there is an I/O error.
	 */
	@Override
	public void doSaveAs() throws IOException {
		// The window that holds this panel is cast to Frame and used as the owner of the native
		// save dialog.
		FileDialog dialog = new FileDialog((Frame)SwingUtilities.windowForComponent(this));
		dialog.setTitle("Save Image As");

		// The dialog starts in the last directory used, or in the current directory if none has
		// been stored yet.
		String dir = GCLAConfig.getLastSelectedDir();
		if (dir == null) {
			dir = ".";
		}

		dialog.setDirectory(dir);
		dialog.setMode(FileDialog.SAVE);
		dialog.setMultipleMode(false);

		// Suggests the graph definition's default save name with a .png extension.
		dialog.setFile(chart.getGraphDefinition().getDefaultSaveAsFileName() + ".png");
		dialog.setVisible(true);

		try {
			// getFile returns null when the user cancels, so nothing is written in that case.
			String fname = dialog.getFile();
			if (fname == null) {
				return;
			}

			// Adds the extension if the user typed a name without it; for example, "heap" becomes
			// "heap.png".
			if (!fname.endsWith(".png")) {
				fname = fname + ".png";
			}

			File file = new File(dialog.getDirectory(), fname);
			// Stores the chosen directory for the next save dialog.
			GCLAConfig.setLastSelectedDir(file.getParentFile().getAbsolutePath());
			// The image has the panel's current pixel size, so a resized window produces a
			// differently sized PNG.
			ChartUtils.saveChartAsPNG(file, this.getChart(), this.getWidth(), this.getHeight(), new ChartRenderingInfo());
		} finally {
			// Disposed in finally, so the dialog is released after a cancel or a failed write as
			// well.
			dialog.dispose();
		}
	}

	@Override
	public Lookup getLookup() {
		return lookup;
	}

    /**
     * Handles left clicks and mouse moves for the panel; only entity types that act on a click get
     * the hand cursor.
     */
    private class ChartMouseListenerImpl implements ChartMouseListener {

        @Override
        public void chartMouseClicked(ChartMouseEvent cme) {
            MouseEvent trigger = cme.getTrigger();

            // ignore other mouse buttons
            if (trigger.getButton() != MouseEvent.BUTTON1) {
                // Only the left button is handled, which leaves right-clicks to the popup menu.
                return;
            }

            ChartEntity entity = cme.getEntity();
            GCLAElementSelectionModel selectionModel = GCLAElementSelectionModel.getInstance();

            if(entity instanceof XYItemEntity) {
                XYItemEntity e = (XYItemEntity)entity;
                // The clicked data item becomes the application-wide selection. A double click
                // also opens the log view for it.
                JFreeChartRecordElement elem = chart.createInfoElementFor(e);
                selectionModel.setSelectedElement(elem);

                if (trigger.getClickCount() == 2) {
                    ViewGCLogAction.getAction().actionPerformed(null);
                }
            }
            else if(entity instanceof LegendItemEntity) {
                // Flips the visibility of the clicked legend entry's series. The entry's dataset
                // index is used as an index into the model's series info list; for example, the
                // third series in the dataset has index 2 and toggles entry 2.
                PlotSeriesVisibilityModel model = GCLAContext.lookup(PlotSeriesVisibilityModel.class);
                if(model != null) {
                    LegendItemEntity e = (LegendItemEntity)entity;
                    XYDataset dataset = (XYDataset)e.getDataset();
                    int index = dataset.indexOf(e.getSeriesKey());

                    PlotSeriesVisibilityModel.SeriesInfo info = model.getSeriesInfoData().get(index);
                    info.setVisible(!info.isVisible());
                }
            }
            else if(entity instanceof AxisEntity) {
                Axis axis = ((AxisEntity)entity).getAxis();
                if (axis instanceof NumberAxisEx) {
                    NumberAxisEx naxis = (NumberAxisEx) axis;
                    Shape labelBounds = naxis.getLabelBounds();

                    // Only clicks on the label of a NumberAxisEx open the display-time-units menu;
                    // clicks elsewhere on the axis do nothing.
                    if(labelBounds != null && labelBounds.contains(trigger.getPoint())) {
                        JPopupMenu menu = new JPopupMenu();
                        DisplayTimeUnitsSelector selector = new DisplayTimeUnitsSelector();
                        // The selector's menu items are moved into a fresh popup.
                        for(Component menuComponent: selector.getMenuComponents()) {
                            menu.add(menuComponent);
                        }
                        Rectangle r = labelBounds.getBounds();

                        menu.addPopupMenuListener(new PopupMenuListener() {
                            @Override
                            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                            }

                            @Override
                            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                                // Repaints after the menu closes, so the chart shows any change of
                                // units.
                                ChartPanelEx.this.repaint();
                            }

                            @Override
                            public void popupMenuCanceled(PopupMenuEvent e) {}
                        });

                        // Opens the menu just below the label's bounds, at the label's left edge.
                        menu.show(ChartPanelEx.this, r.x, r.y + r.height);
                    }
                }
            }
            else if (entity instanceof Markline) {
                Markline markline = (Markline)entity;
                Mark mark = markline.getMark();

                // Shift-click toggles the label visibility (main panel only)
                if (isMainPanel && trigger.isShiftDown()) {
                    markline.changeLabelVisiblity();
                } else {
                    // Start in-place editing of a user mark's label
                    if (mark.isUserMark() && markline.isSelected() && markline.isLabelVisible()
                            && trigger.getClickCount() == 1) {

                        // The label's corner in chart coordinates is converted to panel
                        // coordinates, so the editor lines up with the drawn label under scaling.
                        Point labelLocation = cme.getEntity().getArea().getBounds().getLocation();

                        Point point = ChartPanelEx.this.translateJava2DToScreen(labelLocation);

                        // Add special JTextComponent that will be responsible for text editing
                        final String label = mark.getLabel();
                        final JTextField fld = new JTextField(label);
                        fld.setBackground(Markline.AttributesProvider.getLineColor(mark));
                        fld.setForeground(Markline.AttributesProvider.getLabelColor(mark));

                        // This graphics context exists only to measure text. It is disposed in
                        // focusLost once editing ends, or right away below when the click misses
                        // the label.
                        final Graphics2D g = (Graphics2D)ChartPanelEx.this.getGraphics();
                        final FontMetrics fm = g.getFontMetrics(fld.getFont());
                        Rectangle textBound = fm.getStringBounds(label, g).getBounds();
                        final int dx = 3, dy = -2;
                        // The box is offset 3 pixels right and 2 pixels up from the label's
                        // corner, and is the text size plus 11 pixels of width and 6 of height.
                        // Text measuring 40×14 gives a 51×20 field.
                        Rectangle fldBounds = new Rectangle(dx+point.x, dy+point.y, 5 + 3 * 2 + textBound.width, 2+2+2+textBound.height);

                        // Editing starts only if the click lands inside the label's box; otherwise
                        // the mark is just selected.
                        if (fldBounds.contains(trigger.getPoint())) {

                            try {
                                fld.setBorder(new EmptyBorder(2, 6, 2, 4));
                                fld.setSelectionStart(0);
                                fld.setSelectionEnd(label.length());
                                fld.setBounds(fldBounds);

                                // The label is cleared with false as the second argument, and the
                                // chart is repainted so the drawn label doesn't show under the
                                // field. Mark actions are disabled until focusLost turns them back
                                // on.
                                mark.setLabel("", false);
                                ChartPanelEx.this.getChart().fireChartChanged();
                                MarksActions.enable(false);

                                // Escape sets the cancelled flag before removing the field, so
                                // that focusLost restores the original label instead of the typed
                                // text.
                                final AtomicBoolean cancelled = new AtomicBoolean(false);
                                InputMap im = fld.getInputMap();
                                ActionMap am = fld.getActionMap();

                                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
                                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submit");


                                am.put("cancel", new AbstractAction() {

                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        cancelled.set(true);
                                        ChartPanelEx.this.remove(fld);
                                    }
                                });
                                am.put("submit", new AbstractAction() {

                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        // Enter stores the typed text with true as the second
                                        // argument, then removes the field.
                                        mark.setLabel(fld.getText(), true);

                                        ChartPanelEx.this.remove(fld);
                                    }
                                });

                                fld.getDocument().addDocumentListener(new DocumentListener() {
                                    // Re-measures the current text with the same formula used for
                                    // the initial box, so the field grows and shrinks with the
                                    // text.
                                    private void update() {
                                        Rectangle textBound = fm.getStringBounds(fld.getText(), g).getBounds();
                                        fld.setBounds(dx + point.x, dy + point.y, 5 + 3 * 2 + textBound.width, 2+2+2+textBound.height);
                                    }
                                    public void insertUpdate(DocumentEvent e) {
                                        update();
                                    }
                                    public void removeUpdate(DocumentEvent e) {
                                        update();
                                    }
                                    public void changedUpdate(DocumentEvent e) {
                                        update();
                                    }
                                });

                                fld.addFocusListener(new FocusAdapter() {
                                    @Override
                                    public void focusLost(FocusEvent e) {
                                        // Editing ends here. The label is set to the original text
                                        // with false after a cancel, or to the typed text with
                                        // true otherwise. The field is removed, the graphics
                                        // context is released, mark actions are turned back on and
                                        // the selection model is updated.
                                        mark.setLabel((cancelled.get()) ? label : fld.getText(), !cancelled.get());
                                        ChartPanelEx.this.remove(fld);
                                        g.dispose();
                                        MarksActions.enable(true);
                                        selectionModel.update(mark);
                                        ChartPanelEx.this.getChart().fireChartChanged();
                                    }

                                });

                                ChartPanelEx.this.add(fld);
                                // Focus is requested in a later event so that the field is already
                                // added to the panel, and focusLost can then end the edit.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        fld.requestFocusInWindow();
                                    }
                                });
                            } catch (Exception ex) {
                                // Any failure while setting up the editor is logged at SEVERE
                                // level, and the mark is still selected below.
                                Logger.getLogger(ChartPanelEx.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {
                            g.dispose();
                        }
                    }
                    // Reached on every non-shift click on a mark line, whether or not editing
                    // started; a double click also opens the log view.
                    selectionModel.setSelectedElement(mark);

                    if (trigger.getClickCount() == 2) {
                        ViewGCLogAction.getAction().actionPerformed(null);
                    }
                }
            } else if (trigger.getClickCount() == 2) {
                // A double click on any other entity or on empty chart area resets the zoom
                // through ChartPanel's own reset-range command.
                ChartPanelEx.this.actionPerformed(new ActionEvent(ChartPanelEx.this, 0, ZOOM_RESET_RANGE_COMMAND));
            }
            // Gives the panel keyboard focus, so the copy shortcuts registered as WHEN_FOCUSED
            // work after a click.
            ChartPanelEx.this.requestFocusInWindow();
        }

        @Override
        public void chartMouseMoved(ChartMouseEvent cme) {
            ChartEntity entity = cme.getEntity();
            if(entity instanceof LegendItemEntity) {
                ChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else if(entity instanceof AxisEntity) {
                Axis axis = ((AxisEntity)entity).getAxis();
                if (axis instanceof NumberAxisEx) {
                    NumberAxisEx naxis = (NumberAxisEx) axis;
                    Shape labelBounds = naxis.getLabelBounds();

                    if(labelBounds != null && labelBounds.contains(cme.getTrigger().getPoint())) {
                        ChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else {
                        ChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                } else {
                    ChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            } else {
                ChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }
    
    /**
     * Copy action for the shortcuts. It acts only when the selection is a chart record, so a
     * selected mark or nothing selected copies nothing.
     */
    private static class CopyJFreeChartElement implements ActionListener {
        private final boolean withRecord;

        public CopyJFreeChartElement(boolean withRecord) {
            this.withRecord = withRecord;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            GCLAElement sel = GCLAElementSelectionModel.getInstance().getSelectedElement();
            if (sel instanceof JFreeChartRecordElement) {
                JFreeChartRecordElement elem = (JFreeChartRecordElement)sel;
                StringBuilder text = new StringBuilder();
                text.append(elem.getAsText());

                if (withRecord) {
                    // The Shift variant appends the selection's log line after a newline, below
                    // the record's text.
                    text.append('\n').append(sel.getRecordLogLine());
                }

                Utilities.copyTextToClipboard(text.toString());
            }
        }
    }

    /**
     * Turns every model or config notification into a chart change event on the underlying
     * JFreeChart, which makes the chart repaint.
     */
    private static class ChangeListenerImpl implements ChangeListener, PropertyChangeListener {
        private final JFreeChart chart;
        public ChangeListenerImpl(GCLAChart chart) {
            this.chart = chart.getChart();
        }
        public void stateChanged(ChangeEvent ev) {
            chart.fireChartChanged();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            chart.fireChartChanged();
        }
    }

    /**
     * Name and value pair that lets toHTMLTable sort the statistic rows by value while keeping
     * each label with its number.
     */
    private static class StatsEntry {
        private final String name;
        private final double value;

        public StatsEntry(String name, double value) {
            this.name = name;
            this.value = value;
        }
    }
}
