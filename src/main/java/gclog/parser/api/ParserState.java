/*
 * Holds the running state of one parse: the log header, the current line and its number, the
 * current uptime timestamp and the earliest and latest timestamps seen. setCurrentLine must come
 * before setCurrentLogTimestamp and submit for each line, because it clears the timestamp that
 * submit stamps onto records. submit tags each record through the accessor, widens the time range,
 * then passes the record to every data handler in the order they were added.
 */
package gclog.parser.api;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.record.GCLogHeader;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ParserState implements GCLogInfo {

    private final GCLogHeader header = new GCLogHeader();

    private final List<GCLogRecordHandler> dataHandlers = new ArrayList<>();

    /**
     * -1 means no GCRecord has been submitted yet, so the getter estimates instead.
     */
    private long internalJavaMemoryUsedMB = -1;

    private String currentLine;
    private int currentLineNumber;
    private Timestamp currentTimestamp; // current JVM uptime

    /**
     * Start values chosen so the first real timestamp replaces both bounds; before any arrives,
     * the range runs from the largest double down to zero.
     */
    private Timestamp firstTimestamp = Timestamp.of(Double.MAX_VALUE, TimeUnit.NANOSECONDS);
    private Timestamp lastTimestamp = Timestamp.of(0.0, TimeUnit.NANOSECONDS);

    ParserState() {
    }

    public <T extends GCLogRecord> void submit(T record) {
        if (record instanceof GCRecord) {
            // The last submitted GCRecord's value wins.
            internalJavaMemoryUsedMB = ((GCRecord) record).internal_used;
        }
        GCLogDataLineAccessor.getInstance().setLineNumberAndLogTimestamp(record, currentLineNumber, currentTimestamp);
        updateTimeRange(record.getEventTimestamp());
        for (GCLogRecordHandler dataHandler : dataHandlers) {
            dataHandler.processRecord(this, record);
        }
    }

    public long getInternalJavaMemoryUsedMB() {
        if (internalJavaMemoryUsedMB == -1) {
            // Example: Xmx 4096 MB and a code cache limit of 240 MB give 64 + 204 + 240 = 508,
            // since 4096 * 0.05 = 204.8 is truncated by the int cast.
            int estimate = 64 + (int) (header.java_heap_Xmx_mb.intValue() * 0.05);
            estimate += header.code_cache_size_limit_mb.intValue();
            return estimate;
        } else {
            return internalJavaMemoryUsedMB;
        }
    }

    void addHandler(GCLogRecordHandler handler) {
        dataHandlers.add(handler);
    }

    int getCurrentLineNumber() {
        return currentLineNumber;
    }

    String getCurrentLine() {
        return currentLine;
    }

    void setCurrentLine(int lineNumber, String line) {
        this.currentLineNumber = lineNumber;
        this.currentLine = line;
        // Cleared so that a line without its own timestamp does not inherit the previous line's.
        currentTimestamp = null;
    }

    void setCurrentLogTimestamp(Timestamp timestamp) {
        currentTimestamp = timestamp;
        updateTimeRange(timestamp);
    }

    private void updateTimeRange(Timestamp timestamp) {
        if (timestamp != null) {
            if (firstTimestamp.compareTo(timestamp) > 0) {
                firstTimestamp = timestamp;
            }
            if (lastTimestamp.compareTo(timestamp) < 0) {
                lastTimestamp = timestamp;
            }
        }
    }

    @Override
    public GCLogHeader getHeader() {
        return header;
    }

    @Override
    public gclog.model.api.TimeRange getTimeRange() {
        return new TimeRange(firstTimestamp, lastTimestamp);
    }

    public static abstract class GCLogDataLineAccessor {

        private static volatile GCLogDataLineAccessor INSTANCE;

        /**
         * If no instance is set yet, this loads and initializes the GCLogRecord class and checks
         * again; if it is still unset, IllegalStateException is thrown.
         */
        private static GCLogDataLineAccessor getInstance() {
            if (INSTANCE == null) {
                try {
                    Class.forName(GCLogRecord.class.getName());
                } catch (ClassNotFoundException cnfe) {
                    // should not happen when reading from valid jar
                }
                if (INSTANCE == null) {
                    throw new IllegalStateException("Accessor not set");
                }
            }
            return INSTANCE;
        }

        public static void setInstance(GCLogDataLineAccessor instance) {
            if (instance == null) {
                throw new IllegalArgumentException();
            }
            // The accessor may be set only once; a second call fails.
            if (INSTANCE != null) {
                throw new IllegalStateException("Accessor already set");
            }
            INSTANCE = instance;
        }

        protected abstract void setLineNumberAndLogTimestamp(GCLogRecord record, int lineNumber, Timestamp timestamp);
    }
}
