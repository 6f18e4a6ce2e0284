package gcla.graphs;

/**
 * Turns a graph's whole-number values into labels for its value axis, e.g. 1 into "New GC".
 */
public interface GCLogRecordLabelConverter {

    public String convert(double value);
}
