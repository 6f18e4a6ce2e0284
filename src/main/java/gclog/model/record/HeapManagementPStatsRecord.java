/*
 * Holds one row of the heap's physical memory mapping counters, read from HMP lines whose columns
 * are named by an HMPH header line. The nested Parser matches each header id to the field
 * annotated with it, so the columns may come in any order.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.support.TableLineParser;

/**
 * Physical memory mapping statistics of the heap:
 * <pre>
 * 0.100: [HMPH mapped unmapped maps ]
 * 1.500: [HMP 1073741824 0 12 ]
 * </pre>
 */
@GCLogDataRecord(header_marker = "HMPH", data_marker = "HMP")
public final class HeapManagementPStatsRecord extends GCLogRecord {

    /**
     * Bytes; graphs show them in megabytes, so a value of 1073741824 is plotted as 1024.
     */
    @GCLogRecordField(header = "mapped", group = "PMEM", units = GCLogUnits.BYTES,
            description = "Physical memory mapped to the heap")
    public long mapped;

    @GCLogRecordField(header = "unmapped", group = "PMEM", units = GCLogUnits.BYTES,
            description = "Physical memory unmapped from the heap")
    public long unmapped;

    @GCLogRecordField(header = "maps", group = "PMEM", description = "Number of mapping calls")
    public long maps;

    public static final class Parser extends TableLineParser<HeapManagementPStatsRecord> {

        public Parser() {
            super(HeapManagementPStatsRecord.class);
        }
    }
}
