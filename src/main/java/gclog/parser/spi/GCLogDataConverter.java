package gclog.parser.spi;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogRecord;

/**
 * Extracts one value of a record, e.g. the value a graph series plots.
 */
public interface GCLogDataConverter {

    /**
     * @return the value, or null when the record has none
     */
    public Double getValue(GCLogRecord record);

    public String getValueAsText(GCLogRecord record, int fractionDigits);

    public GCLogUnits getValueUnits();
}
