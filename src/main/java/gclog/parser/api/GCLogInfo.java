package gclog.parser.api;

import gclog.model.api.TimeRange;
import gclog.model.record.GCLogHeader;

/**
 * What a parse found out about a log as a whole.
 */
public interface GCLogInfo {

    public GCLogHeader getHeader();

    /**
     * Range of the JVM uptimes seen in the log.
     */
    public TimeRange getTimeRange();
}
