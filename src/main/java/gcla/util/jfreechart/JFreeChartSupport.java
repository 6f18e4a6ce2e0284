/*
 * Builds JFreeChart charts from graph definitions. initTimeSeries turns each data series into a
 * TimeSeries, reusing one cached in the series' soft reference or building it on a shared thread
 * pool, and blocks until all are ready. createXYGraph puts those series into a dataset with a
 * GCLAPlot and a GCLAChartRenderer, picks the renderer mode, and sets how range-axis labels are
 * formatted. The remaining helpers convert between TimeRange and JFreeChart Range in a chosen
 * unit, build star shapes, and resize chart fonts.
 */
package gcla.util.jfreechart;

import gcla.graphs.DataSeries;
import gcla.graphs.GCLogRecordLabelConverter;
import gcla.graphs.GraphDefinition;

import gclog.model.api.TimeRange;
import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.lang.ref.SoftReference;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public final class JFreeChartSupport {
    
    /**
     * A cached pool creates threads on demand, so all series of a graph can be converted in
     * parallel.
     */
    private static final ExecutorService RP = Executors.newCachedThreadPool();
    
    private JFreeChartSupport() {
    }

    public static Range toJFCRange(TimeRange timeRange, TimeUnit timeUnit) {
        double start = timeRange.getStart().getAs(timeUnit);
        double end = timeRange.getEnd().getAs(timeUnit);
        return new Range(start, end);
    }
    
    /**
     * k is the number of nanoseconds in one timeUnit. With MILLISECONDS k is 1,000,000, so a bound
     * of 1.5 becomes 1,500,000 ns; the cast truncates any fraction.
     */
    public static TimeRange fromJFCRange(Range range, TimeUnit timeUnit) {
        long k = TimeUnit.NANOSECONDS.convert(1, timeUnit);
        long start = (long) (range.getLowerBound()*k);
        long end = (long) (range.getUpperBound()*k);
        return new TimeRange(start, end, TimeUnit.NANOSECONDS);
    }    
    
    /**
     * Blocks while the series are built or taken from cache.
     */
    public static GCLAChart createXYGraph(GraphDefinition gd, boolean forSlider, boolean hasLegend) {
        final TimeSeries[] timeSeries = initTimeSeries(gd);
        return createXYGraph(gd, timeSeries, forSlider, hasLegend);
    }
    
    public static GCLAChart createXYGraph(GraphDefinition gd, TimeSeries[] timeSeries, boolean forSlider, boolean hasLegend) {
        final GCLAPlot plot = new GCLAPlot(forSlider, hasLegend);
        final JFreeChart chart = new JFreeChart(gd.getCategoryName()+": "+gd.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, hasLegend);
            
        // Slider wins over legend: a slider chart is SLIDER, a non-slider chart with a legend is
        // MAIN, and one with neither is PREVIEW.
        final GCLAChartRenderer.GCLAChartRendererMode mode;
        if (forSlider) {
            mode = GCLAChartRenderer.GCLAChartRendererMode.SLIDER;
        }
        else if (hasLegend) {
            mode = GCLAChartRenderer.GCLAChartRendererMode.MAIN;
        }
        else {
            mode = GCLAChartRenderer.GCLAChartRendererMode.PREVIEW;
        }
        
        ChartFactory.getChartTheme().apply(chart);
        
        final GCLAChartRenderer renderer = new GCLAChartRenderer(gd, mode);
        final TimeSeriesCollection dataset = new TimeSeriesCollection();        

        final List<DataSeries> graphData = gd.getGraphData();
        // Dataset series idx and graphData entry idx must describe the same series, so timeSeries
        // can be no longer than graphData. Empty series are painted light gray instead of their
        // configured color.
        for (int idx = 0; idx < timeSeries.length; idx++) {
            final TimeSeries ts = timeSeries[idx];
            dataset.addSeries(ts);
            renderer.setSeriesPaint(idx, ts.isEmpty() ? new Color(230, 230, 230) : Color.decode(graphData.get(idx).getColor()));
        }
        plot.init(dataset, renderer);
        
        final GCLogRecordLabelConverter labelConverter = gd.getLabelConverter();
        final NumberAxis rangeAxis = (NumberAxis) chart.getXYPlot().getRangeAxis();
        // With a label converter, ticks are fixed one unit apart and each value is labelled by the
        // converter. Otherwise the current tick size sets how the number is formatted.
        if (labelConverter != null) {
            rangeAxis.setTickUnit(new NumberTickUnit(1.0, new NumberFormatEx() {
                @Override
                public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                    return toAppendTo.append(labelConverter.convert(number));
                }
            }));
        }
        else {
           rangeAxis.setNumberFormatOverride(new NumberFormatEx() {
                @Override
                public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                    double size = rangeAxis.getTickUnit().getSize();
                    return toAppendTo.append(formatNumberForUnitSize(number, size));
                }
            });
        }

        // Only a main chart, one that is not a slider and has a legend, gets the NumberAxisEx
        // domain axis.
        final boolean isMainChart = !forSlider && hasLegend;
        if (isMainChart) {
            chart.getXYPlot().setDomainAxis(new NumberAxisEx());
        }
        
        return new GCLAChart(gd, chart, isMainChart);
    }
    

   
    /**
     * Points alternate between r_out and r_in, each pi/rays further in angle, which gives 2*rays
     * vertices around the origin. With rays=5 the step is 36 degrees, and the last point lands a
     * full turn from the start before the path is closed.
     */
    public static Shape createStarShape(double r_in, double r_out, int rays, double angle) {
        final Path2D path = new Path2D.Double();
        final double step = Math.PI/rays;
        path.moveTo(Math.cos(angle)*r_out, Math.sin(angle)*r_out);
        for (int i=1; i<rays+1; i++) {
            angle += step;
            path.lineTo(Math.cos(angle)*r_in, Math.sin(angle)*r_in);
            angle += step;
            path.lineTo(Math.cos(angle)*r_out, Math.sin(angle)*r_out);
        }
        path.closePath();
        return path;
   }
    
    
    /**
     * Only a ChartPanel is changed. Legend items and axis labels get fontSize and tick labels get
     * fontSize - 2, so 12 gives 10-point ticks. Any other component is left alone and false is
     * returned.
     */
    public static boolean adjustFontSize(Component c, float fontSize) {
        if (c instanceof ChartPanel) {
            final ChartPanel cp = (ChartPanel) c;
            final JFreeChart chart = cp.getChart();
            
            for (Object subtitle : chart.getSubtitles()) {
                if (subtitle instanceof LegendTitle) {
                    LegendTitle t = (LegendTitle) subtitle;
                    t.setItemFont(t.getItemFont().deriveFont(fontSize));
                }
            }
            
            XYPlot plot = cp.getChart().getXYPlot();
            
            ValueAxis domainAxis = plot.getDomainAxis();
            domainAxis.setTickLabelFont(domainAxis.getTickLabelFont().deriveFont(fontSize - 2));
            domainAxis.setLabelFont(domainAxis.getLabelFont().deriveFont(fontSize));
            
            ValueAxis rangeAxis = plot.getRangeAxis();
            rangeAxis.setTickLabelFont(rangeAxis.getTickLabelFont().deriveFont(fontSize - 2));
            rangeAxis.setLabelFont(rangeAxis.getLabelFont().deriveFont(fontSize));
            
            return true;
        }
        return false;
    }

    
    
    /**
     * Slot i of the result belongs to graphData entry i. The latch counts one per series, released
     * at once for a cached series or in the task's finally block, so a failing task still ends the
     * wait but leaves its slot null.
     */
    public static TimeSeries[] initTimeSeries(final GraphDefinition gd) {
        final List<DataSeries> graphData = gd.getGraphData();
        final TimeSeries[] result = new TimeSeries[graphData.size()];
        
        final CountDownLatch latch = new CountDownLatch(graphData.size());
        
        for (int idx=0; idx<graphData.size(); idx++) {
            final int ser_idx = idx;
            final DataSeries ser = graphData.get(idx);
            
            SoftReference ref = ser.getUserObjectRef();
            Object val = ref == null ? null : ref.get();
            
            // instanceof is also false when the reference is absent or has been cleared, and that
            // case leads to a rebuild.
            if (val instanceof TimeSeriesImpl) {
                result[ser_idx] = (TimeSeriesImpl) val;
                latch.countDown();
            }
            else {
                RP.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final GCLARecordList<GCLogRecord> data = ser.getData();
                            final TimeSeriesImpl series = new TimeSeriesImpl(ser.getLabel(), data.size());

                            GCLogDataConverter converter = ser.getConverter();
                            DataSeries.SeriesValuesAggregator aggr = ser.getSeriesValuesAggregator();
                            for (GCLogRecord record : data) {
                                // The aggregator can return null to drop a record; the values that
                                // remain are added in data order.
                                Double value = aggr.process(converter.getValue(record));
                                if (value != null) {
                                    series.add(record, value);
                                }
                            }
                            // The soft reference lets later calls reuse this series until the
                            // garbage collector clears it.
                            ser.setUserObjectRef(new SoftReference(series));
                            // The slot is written before the latch is counted down, so the waiting
                            // thread sees it once await returns.
                            result[ser_idx] = series;
                        }
                        finally {
                            latch.countDown();
                        }
                    }
                });
            }
        }
        
        // An interrupt does not end the wait, so no series is left null; it is kept for the caller.
        boolean interrupted = false;
        while (latch.getCount() > 0) {
            try {
                latch.await();
            } catch (InterruptedException ex) {
                Logger.getLogger(JFreeChartSupport.class.getName()).log(Level.SEVERE, null, ex);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }
    
    
    /**
     * Items are appended straight to the inner data list, skipping the checks and change events of
     * TimeSeries.add. Each x value is the record's event timestamp in nanoseconds, used as the
     * FixedMillisecond count. The update and remove methods throw, so a built series cannot change
     * afterwards.
     */
    private static class TimeSeriesImpl extends TimeSeries {
        
        public TimeSeriesImpl(String name, int size) {
            super(name);
            super.setDescription(name);
            // The period class is set here because items never pass through the superclass add,
            // and the list is pre-sized to the record count.
            this.timePeriodClass = FixedMillisecond.class;
            ((ArrayList) this.data).ensureCapacity(size);
        }
        
        private void add(GCLogRecord record, Double value) {
            long ns = (long) record.getEventTimestamp(TimeUnit.NANOSECONDS);
            data.add(new TimeSeriesDataItem(new FixedMillisecond(ns), value));
        }
 
        @Override
        public void update(int index, Number value) {
            throw new IllegalStateException();
        }

        @Override
        public TimeSeriesDataItem addOrUpdate(TimeSeriesDataItem item) {
            throw new IllegalStateException();
        }

        @Override
        public void removeAgedItems(boolean notify) {
            throw new IllegalStateException();
        }

        @Override
        public void removeAgedItems(long latest, boolean notify) {
            throw new IllegalStateException();
        }
    }
}
