/*
 * Shows one graph definition as two charts built from the same time series: a main chart whose
 * time axis is the context's visible range, and a short slider chart of the whole log with a
 * translucent marker over that range. The VisibleTimeRangeModel is the shared state: zooms in the
 * main chart and drags on the slider write to it, and showRange copies it back to both axes. The
 * range and element selection listeners are attached in addNotify and detached in removeNotify, so
 * the panel follows those models only while it is displayed.
 */
package gcla.ui;

import gcla.graphs.GraphDefinition;
import gcla.model.GCLAContext;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.PlotSeriesVisibilityModel;
import gcla.model.TimeRangeSelectionModel;
import gcla.util.jfreechart.ChartPanelEx;
import gcla.util.jfreechart.GCLAChart;
import gcla.util.jfreechart.JFreeChartSupport;

import gclog.model.api.TimeRange;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.Layer;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeries;

/**
 * A graph: the main chart above a slider chart of the whole log. Both show the visible time range
 * of the context: the main chart as its time axis, the slider as a band that a mouse drag sets.
 * The lookup holds the graph's series visibility model.
 */
public final class GraphPanel extends ContentPanel {
    /**
     * The model found at construction is used for the panel's whole life.
     */
    private final TimeRangeSelectionModel.VisibleTimeRangeModel rangeModel =
            GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
    private final XYPlot mainPlot;
    private final XYPlot sliderPlot;
    /**
     * Band drawn behind the slider's series; its bounds are set in showRange.
     */
    private final IntervalMarker marker = new IntervalMarker(0, 0, new Color(100, 150, 255, 60));
    private final ChangeListener rangeListener = new ChangeListener() {
        @Override public void stateChanged(ChangeEvent e) {
            showRange();
        }
    };
    /**
     * Only repaints the main chart when the selected element changes; no series data is rebuilt.
     */
    private final ChangeListener selectionListener = new ChangeListener() {
        @Override public void stateChanged(ChangeEvent e) {
            mainPlot.getChart().fireChartChanged();
        }
    };
    /**
     * The axes seen by the last showRange; the plot listeners compare against these to tell a
     * replaced axis from a zoom.
     */
    private ValueAxis mainAxis;
    private ValueAxis sliderAxis;

    //--------------------------------------------------------------------------

    private GraphPanel(GraphDefinition gd) {
        // Both charts get the same series array, so series index i is the same series in both
        // plots.
        TimeSeries[] series = JFreeChartSupport.initTimeSeries(gd);
        GCLAChart main = JFreeChartSupport.createXYGraph(gd, series, false, true);
        GCLAChart slider = JFreeChartSupport.createXYGraph(gd, series, true, false);
        mainPlot = main.getChart().getXYPlot();
        sliderPlot = slider.getChart().getXYPlot();
        // The cast picks the String overload of setTitle; null removes the slider's title.
        slider.getChart().setTitle((String) null);
        sliderPlot.addDomainMarker(marker, Layer.BACKGROUND);

        ChartPanelEx mainPanel = new ChartPanelEx(main, true, true);
        final ChartPanelEx sliderPanel = new ChartPanelEx(slider, false, false);
        // BorderLayout gives the south component its preferred height, so the slider is a 70 pixel
        // strip across the full width.
        sliderPanel.setPreferredSize(new Dimension(100, 70));
        add(mainPanel, BorderLayout.CENTER);
        add(sliderPanel, BorderLayout.SOUTH);

        final PlotSeriesVisibilityModel visibility = new PlotSeriesVisibilityModel(gd);
        // Put in the panel's lookup so components looking up PlotSeriesVisibilityModel can reach
        // this graph's model.
        ic.add(visibility);
        visibility.addChangeListener(new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                List<PlotSeriesVisibilityModel.SeriesInfo> info = visibility.getSeriesInfoData();
                // Applies each series' visibility to both plots by the same index, which holds
                // because both were built from one series array.
                for (int i = 0; i < info.size(); i++) {
                    mainPlot.getRenderer().setSeriesVisible(i, info.get(i).isVisible());
                    sliderPlot.getRenderer().setSeriesVisible(i, info.get(i).isVisible());
                }
            }
        });

        // A zoom in the main chart sets the visible range. Its time axis is replaced when the
        // display time changes; a new axis is given the visible range.
        mainPlot.addChangeListener(new PlotChangeListener() {
            @Override public void plotChanged(PlotChangeEvent event) {
                // A different axis object means the axis was replaced, so the visible range is
                // applied to the new axes instead of reading back the new axis's own default
                // range.
                if (mainPlot.getDomainAxis() != mainAxis || sliderPlot.getDomainAxis() != sliderAxis) {
                    showRange();
                } else {
                    // Otherwise this is a zoom or pan: the main axis range, read as nanoseconds,
                    // becomes the context's visible range. If that notifies rangeListener,
                    // showRange finds the axis already at that range and does not set it again,
                    // which ends the round trip.
                    rangeModel.setSelection(JFreeChartSupport.fromJFCRange(mainAxis.getRange(), TimeUnit.NANOSECONDS));
                }
            }
        });
        sliderPlot.addChangeListener(new PlotChangeListener() {
            @Override public void plotChanged(PlotChangeEvent event) {
                // Only a replaced axis matters here; otherwise the slider's range is kept at the
                // whole log by showRange.
                if (sliderPlot.getDomainAxis() != sliderAxis) {
                    showRange();
                }
            }
        });
        MouseAdapter drag = new MouseAdapter() {
            private double start;

            @Override public void mousePressed(MouseEvent e) {
                // Remembers the press position as an axis value, not in pixels.
                start = toTime(sliderPanel, e);
            }

            @Override public void mouseReleased(MouseEvent e) {
                double end = toTime(sliderPanel, e);
                // A click without a drag gives equal ends and changes nothing. The ends are
                // sorted, so a drag to the left works too: press at 5e9, release at 2e9 selects
                // 2e9 to 5e9.
                if (end != start) {
                    rangeModel.setSelection(JFreeChartSupport.fromJFCRange(new Range(Math.min(start, end), Math.max(start, end)), TimeUnit.NANOSECONDS));
                }
            }
        };
        sliderPanel.addMouseListener(drag);
        // Applies the current range once now; addNotify applies it again when the panel is shown.
        showRange();
    }

    //--------------------------------------------------------------------------

    public static GraphPanel create(GraphDefinition gd) {
        return new GraphPanel(gd);
    }

    //--------------------------------------------------------------------------

    /**
     * Follows the visible range, and draws the selection again when it changes, only while shown.
     */
    @Override public void addNotify() {
        super.addNotify();
        rangeModel.addChangeListener(rangeListener);
        GCLAElementSelectionModel.getInstance().addChangeListener(selectionListener);
        // Applies the range again, since it may have changed while the panel was not shown and had
        // no listener.
        showRange();
    }

    //--------------------------------------------------------------------------

    @Override public void removeNotify() {
        rangeModel.removeChangeListener(rangeListener);
        GCLAElementSelectionModel.getInstance().removeChangeListener(selectionListener);
        super.removeNotify();
    }

    //--------------------------------------------------------------------------

    private double toTime(ChartPanelEx panel, MouseEvent e) {
        Rectangle2D area = panel.getScreenDataArea();
        // Clamps x to the slider's data area, so a release outside the chart maps to the axis
        // edge. Example: with an area from x 50 to 450, a release at 600 counts as 450, the axis
        // upper bound.
        double x = Math.max(area.getMinX(), Math.min(area.getMaxX(), e.getX()));
        return sliderAxis.java2DToValue(x, area, sliderPlot.getDomainAxisEdge());
    }

    //--------------------------------------------------------------------------

    /**
     * Gives the main axis the visible range and the slider axis the whole log. Ranges of no length
     * cannot be shown and are skipped.
     */
    private void showRange() {
        // Recorded before any setRange below, because setRange fires plot changes and the plot
        // listeners compare the axes against these fields.
        mainAxis = mainPlot.getDomainAxis();
        sliderAxis = sliderPlot.getDomainAxis();
        TimeRange selection = rangeModel.getSelection();
        Range visible = JFreeChartSupport.toJFCRange(selection, TimeUnit.NANOSECONDS);
        Range all = JFreeChartSupport.toJFCRange(rangeModel.getTimeRange(), TimeUnit.NANOSECONDS);
        // Sets the whole-log range only when it has length and differs from the current range,
        // which avoids needless plot change events; a log of zero length leaves the slider axis as
        // it is.
        if (all.getLength() > 0 && !all.equals(sliderAxis.getRange())) {
            sliderAxis.setRange(all);
        }
        // A JFreeChart axis rejects a range of zero length, so such a selection leaves both the
        // marker and the main axis unchanged.
        if (visible.getLength() > 0) {
            marker.setStartValue(visible.getLowerBound());
            marker.setEndValue(visible.getUpperBound());
            // Setting an equal range would fire another plot change, which would write the same
            // range back to the model.
            if (!visible.equals(mainAxis.getRange())) {
                mainAxis.setRange(visible);
            }
        }
    }
}
