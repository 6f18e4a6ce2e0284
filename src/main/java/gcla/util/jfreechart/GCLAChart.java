/*
 * Pairs a JFreeChart with the graph definition it draws and a flag that marks the main chart, and
 * turns a clicked chart item into a selectable record element.
 */
package gcla.util.jfreechart;

import gcla.graphs.GraphDefinition;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.XYItemEntity;

/**
 * A chart of a graph.
 */
public final class GCLAChart {

    private final GraphDefinition graphDefinition;
    private final JFreeChart chart;
    private final boolean mainChart;

    public GCLAChart(GraphDefinition graphDefinition, JFreeChart chart, boolean mainChart) {
        this.graphDefinition = graphDefinition;
        this.chart = chart;
        this.mainChart = mainChart;
    }

    public JFreeChart getChart() {
        return chart;
    }

    public boolean isMainChart() {
        return mainChart;
    }

    public GraphDefinition getGraphDefinition() {
        return graphDefinition;
    }

    /**
     * The selectable element for a clicked item.
     */
    public JFreeChartRecordElement createInfoElementFor(XYItemEntity entity) {
        int series = entity.getSeriesIndex();
        // The element carries the series index, the item index and that series's item count; the
        // selection controller uses the count to stop at the last item.
        return new JFreeChartRecordElement(graphDefinition, series, entity.getItem(), entity.getDataset().getItemCount(series));
    }
}
