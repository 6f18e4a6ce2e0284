/*
 * Holds one plotted series: its legend label, color, aggregation name, a read-only view of its
 * records and the converter that turns each record into a number. Instances are created only
 * inside this package. getSeriesValuesAggregator builds a new aggregator on every call, and a soft
 * reference slot lets callers attach their own object to the series.
 */
package gcla.graphs;

import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;

import java.lang.ref.SoftReference;

/**
 * Graph data series. Contains data series description and converter.
 */
public final class DataSeries {
    private final String label;
    private final String color;
    private final GCLARecordList<GCLogRecord> data;
    private final GCLogDataConverter converter;
    private final String aggregation;
    /**
     * Set and read only by outside callers; the series never uses it.
     */
    private SoftReference<? extends Object> objRef = null;

    DataSeries(String label, String color, String aggregation, GCLARecordList<GCLogRecord> data, GCLogDataConverter converter) {
        this.label = label;
        this.color = color;
        // The series keeps an unmodifiable view, so callers of getData cannot change the records.
        this.data = GCLARecordList.unmodifiableList(data);
        this.converter = converter;
        this.aggregation = aggregation;
    }

    /**
     * Get label displayed in graph legend.
     */
    public String getLabel() {
        return label;
    }

    public GCLARecordList<GCLogRecord> getData() {
        return data;
    }

    public GCLogDataConverter getConverter() {
        return converter;
    }

    /**
     * Get color string in #RRGGBB format to be used to display points in graph.
     */
    public String getColor() {
        return color;
    }

    /**
     * Get value aggregator, defined by 'series' annotation settings 
     * (see {@linkplain gcla.graphs.GraphSeries#func()}).
     */
    public SeriesValuesAggregator getSeriesValuesAggregator() {
        // Only the exact string "sum" selects a running total, and each call returns a new object
        // whose total starts at 0. For the values 2, null and 3 it returns 2, 2 and 5. Any other
        // aggregation, including the empty default, gives the identity aggregator.
        if ("sum".equals(aggregation)) {
            return new SeriesValuesAggregator() {
                double sum = 0;

                @Override
                public Double process(Double value) {
                    if (value != null) {
                        sum += value;
                    }
                    return sum;
                }
            };
        } else {
            // default identity aggregator
            return new SeriesValuesAggregator() {
                @Override
                public Double process(Double value) {
                    return value;
                }
            };
        }
    }
    
    public void setUserObjectRef(SoftReference<? extends Object> objRef) {
        this.objRef = objRef;
    }

    public SoftReference<? extends Object> getUserObjectRef() {
        return objRef;
    }

    
    /**
     * Called once per value, in series order.
     */
    public static interface SeriesValuesAggregator {
        Double process(Double value);
    }
}
