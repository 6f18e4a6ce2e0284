package gclog.model.record;

import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.support.TableLineParser;

/**
 * Virtual memory statistics of the heap kept per generation, with a row for each space and one
 * for all of them:
 * <pre>
 * 0.100: [HMSH gen cached min max hits misses part_flushes full_flushes watermark maps stomps reuses map_misses ]
 * 1.500: [HMS New 2097152 1048576 4194304 100 3 1 0 8388608 12 2 5 1 ]
 * </pre>
 */
@GCLogDataRecord(header_marker = "HMSH", data_marker = "HMS")
public final class HeapManagementVStatsMultiSpaceRecord extends HeapManagementVStatsRecord {

    @GCLogRecordField(header = "gen", group = "VMEM", description = "Space of the row: New, Old or All")
    public String gen;

    @GCLogRecordField(header = "map_misses", group = "VMEM", description = "Number of mappings not found in the cache")
    public long map_misses;

    public static final class Parser extends TableLineParser<HeapManagementVStatsMultiSpaceRecord> {

        public Parser() {
            super(HeapManagementVStatsMultiSpaceRecord.class);
        }
    }
}
