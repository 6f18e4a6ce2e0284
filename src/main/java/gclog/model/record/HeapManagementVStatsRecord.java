/*
 * Holds one row of the heap's virtual memory cache and mapping counters, read from HMV lines under
 * an HMVH header line. The class is open to subclassing: a subclass with its own markers inherits
 * these public annotated fields. The column lookup of a table parser also finds inherited public
 * fields, so the same columns fill the subclass's rows too.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.support.TableLineParser;

/**
 * Virtual memory caching and mapping statistics of the heap:
 * <pre>
 * 0.100: [HMVH cached min max hits misses part_flushes full_flushes watermark maps stomps reuses ]
 * 1.500: [HMV 2097152 1048576 4194304 100 3 1 0 8388608 12 2 5 ]
 * </pre>
 */
@GCLogDataRecord(header_marker = "HMVH", data_marker = "HMV")
public class HeapManagementVStatsRecord extends GCLogRecord {

    @GCLogRecordField(header = "cached", group = "VMEM", units = GCLogUnits.BYTES,
            description = "Virtual memory held in the cache")
    public long cached;

    /**
     * Columns are matched by the header id, not the field name. A header listing "min" fills this
     * field, and if the id changed, such a column would find no field and its values would be
     * skipped.
     */
    @GCLogRecordField(header = "min", group = "VMEM", units = GCLogUnits.BYTES,
            description = "Least virtual memory held in the cache since the last record")
    public long cachedMin;

    @GCLogRecordField(header = "max", group = "VMEM", units = GCLogUnits.BYTES,
            description = "Most virtual memory held in the cache since the last record")
    public long cachedMax;

    @GCLogRecordField(header = "hits", group = "VMEM", description = "Number of cache hits")
    public long cache_hits;

    @GCLogRecordField(header = "misses", group = "VMEM", description = "Number of cache misses")
    public long cache_misses;

    @GCLogRecordField(header = "part_flushes", group = "VMEM", description = "Number of partial cache flushes")
    public long cache_part_flushes;

    @GCLogRecordField(header = "full_flushes", group = "VMEM", description = "Number of complete cache flushes")
    public long cache_full_flushes;

    @GCLogRecordField(header = "watermark", group = "VMEM", units = GCLogUnits.BYTES,
            description = "Highest virtual address mapped, relative to the heap start")
    public long watermark;

    @GCLogRecordField(header = "maps", group = "VMEM", description = "Number of mapping calls")
    public long maps;

    @GCLogRecordField(header = "stomps", group = "VMEM", description = "Number of mappings made over existing ones")
    public long map_stomps;

    @GCLogRecordField(header = "reuses", group = "VMEM", description = "Number of mappings reused from the cache")
    public long map_reuses;

    /**
     * Built for this class only; multi-space rows are read by the subclass's own Parser.
     */
    public static final class Parser extends TableLineParser<HeapManagementVStatsRecord> {

        public Parser() {
            super(HeapManagementVStatsRecord.class);
        }
    }
}
