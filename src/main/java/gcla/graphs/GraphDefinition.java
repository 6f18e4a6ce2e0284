package gcla.graphs;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.util.jfreechart.NumberAxisEx;

import gclog.model.spi.GCLogRecord;

import java.util.Collections;
import java.util.List;

/**
 * One graph of a log: its description and the data of its series. Graphs sort by the position of
 * their category, then by their own position.
 */
public final class GraphDefinition implements Comparable<GraphDefinition> {

    private final GraphCategory category;
    private final GraphDescription description;
    private final List<DataSeries> graphData;
    private final GCLogRecordLabelConverter labelConverter;
    private final GraphTooltipProvider tooltipProvider;
    private final int id;

    public GraphDefinition(GraphCategory category, GraphDescription description, List<DataSeries> graphData,
            GCLogRecordLabelConverter labelConverter, GraphTooltipProvider tooltipProvider) {
        this.category = category;
        this.description = description;
        this.graphData = Collections.unmodifiableList(graphData);
        this.labelConverter = labelConverter;
        this.tooltipProvider = tooltipProvider;
        // Graphs may share a title, so what their series plot is part of the id. It is the same
        // in every run, so favorites can be kept by id.
        StringBuilder sb = new StringBuilder(category.getName()).append('/').append(description.title());
        for (GraphSeries series : description.series()) {
            sb.append('/').append(series.source().getName()).append('.').append(series.field())
                    .append(':').append(series.filter()).append(':').append(series.filter_field())
                    .append('=').append(series.filter_value());
        }
        this.id = sb.toString().hashCode();
    }

    public int getID() {
        return id;
    }

    /**
     * A file name without extension, unique among the graphs, e.g. "Java_Heap_Use-New_Gen-5e1f2a".
     */
    public String getDefaultSaveAsFileName() {
        return (category.getName() + "-" + description.title()).replaceAll("[^A-Za-z0-9-]+", "_")
                + "-" + Integer.toHexString(id);
    }

    /**
     * True when any series has a record.
     */
    public boolean hasData() {
        for (DataSeries series : graphData) {
            if (!series.getData().isEmpty())
                return true;
        }
        return false;
    }

    public List<DataSeries> getGraphData() {
        return graphData;
    }

    public GCLogRecord getRecord(int series, int item) {
        return graphData.get(series).getData().get(item);
    }

    public String getCategoryName() {
        return category.getName();
    }

    public String getTitle() {
        return description.title();
    }

    /**
     * The time axis label for the display time model in the context.
     */
    public String getXLabel() {
        return NumberAxisEx.getTimeLabel(GCLAContext.lookup(DisplayTimeModel.class));
    }

    public String getYLabel() {
        return description.ylabel();
    }

    public GCLogRecordLabelConverter getLabelConverter() {
        return labelConverter;
    }

    public GraphTooltipProvider getTooltipProvider() {
        return tooltipProvider;
    }

    @Override
    public int compareTo(GraphDefinition o) {
        int c = Integer.compare(category.getPosition(), o.category.getPosition());
        return c != 0 ? c : Integer.compare(description.position(), o.description.position());
    }
}
