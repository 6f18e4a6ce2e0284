/*
 * Keeps a visible flag for each data series of one graph, labelled from the series, with every
 * series shown at first. Each entry is an inner object, so changing its flag fires the owning
 * model's listeners.
 */
package gcla.model;

import gcla.graphs.DataSeries;
import gcla.graphs.GraphDefinition;
import gcla.model.support.SimpleGCLAModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which series of a graph are shown. Fires when a series is shown or hidden.
 */
public final class PlotSeriesVisibilityModel extends SimpleGCLAModel {

    private final List<SeriesInfo> seriesInfo = new ArrayList<>();

    public PlotSeriesVisibilityModel(GraphDefinition graphDefinition) {
        for (DataSeries series : graphDefinition.getGraphData())
            seriesInfo.add(new SeriesInfo(series.getLabel()));
    }

    /**
     * One entry per series, in the graph's series order.
     */
    public List<SeriesInfo> getSeriesInfoData() {
        // Callers cannot add or remove entries, but they can change each entry's visibility.
        return Collections.unmodifiableList(seriesInfo);
    }

    public final class SeriesInfo {
        private final String label;
        private boolean visible = true;

        private SeriesInfo(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            // Fires only on a real change, so setting the current value again notifies no one.
            if (this.visible != visible) {
                this.visible = visible;
                fireChange();
            }
        }
    }
}
