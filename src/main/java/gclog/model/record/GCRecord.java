/*
 * A GC log record type for one collection: public fields annotated with their column headers hold
 * the values of each data line, and a nested parser adds fields computed from them and from the
 * log header. getPhases turns the three timing columns into a chain of consecutive phases that
 * starts at the record's event time. When it can build no phase, it falls back to the inherited
 * phases.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.support.TableLineParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One garbage collection. The line is written with the uptime at which the collection started:
 * <pre>
 * 1.000: [GCH type nto peak new old perm internal frag pause1 concurrent pause2 ]
 * 1.523: [GCD New false 1024 128 600 40 200 1048576 0.512 35.000 0.230 ]
 * </pre>
 */
@GCLogDataRecord(header_marker = "GCH", data_marker = "GCD")
public final class GCRecord extends GCLogRecord {

    /**
     * The timing columns, in the order the phases run, with the phase names.
     */
    private static final String[][] PHASES = {
        {"pause1", "Pause 1"}, {"concurrent", "Concurrent"}, {"pause2", "Pause 2"}};

    /**
     * Only the exact strings "New" and "Old" make isNew or isOld true.
     */
    @GCLogRecordField(header = "type", description = "Collected generation: New or Old")
    public String type;

    @GCLogRecordField(header = "nto", description = "Whether the collection is an NTO collection")
    public boolean nto;

    @GCLogRecordField(header = "peak", group = "Heap", units = GCLogUnits.MEGABYTES,
            description = "Java heap in use when the collection started")
    public double peak;

    @GCLogRecordField(header = "new", group = "Heap", units = GCLogUnits.MEGABYTES,
            description = "New generation in use after the collection")
    public double new_gen_used;

    @GCLogRecordField(header = "old", group = "Heap", units = GCLogUnits.MEGABYTES,
            description = "Old generation in use after the collection")
    public double old_gen_used;

    @GCLogRecordField(header = "perm", group = "Heap", units = GCLogUnits.MEGABYTES,
            description = "Perm generation in use after the collection")
    public double perm_gen_used;

    @GCLogRecordField(header = "internal", units = GCLogUnits.MEGABYTES,
            description = "Memory the JVM uses for data other than Java objects")
    public long internal_used;

    /**
     * Unlike the other size columns, this one is in bytes, not megabytes.
     */
    @GCLogRecordField(header = "frag", units = GCLogUnits.BYTES,
            description = "Fragmented space in the collected generation")
    public long gen_frag;

    @GCLogRecordField(header = "pause1", group = "Phases", units = GCLogUnits.MILLISECONDS,
            description = "Pause at the start of the collection")
    public double pause1;

    @GCLogRecordField(header = "concurrent", group = "Phases", units = GCLogUnits.MILLISECONDS,
            description = "Concurrent part of the collection")
    public double concurrent;

    @GCLogRecordField(header = "pause2", group = "Phases", units = GCLogUnits.MILLISECONDS,
            description = "Pause at the end of the collection")
    public double pause2;

    /**
     * Has no header column; the parser sets it to the sum of the three fields named in dependsOn,
     * so that list and the sum must change together.
     */
    @GCLogRecordField(units = GCLogUnits.MEGABYTES, description = "Java heap in use after the collection",
            longDescription = "The sum of the generations in use after the collection",
            dependsOn = {"new_gen_used", "old_gen_used", "perm_gen_used"})
    public double used_after_gc;

    /**
     * These four have no header column either; the parser copies them from the log header onto
     * every record.
     */
    @GCLogRecordField(units = GCLogUnits.MEGABYTES, description = "Maximum Java heap size (-Xmx), from the log header")
    public Integer java_heap_Xmx_value_mb;

    @GCLogRecordField(units = GCLogUnits.MEGABYTES, description = "Java system memory limit, from the log header")
    public Integer java_system_max;

    @GCLogRecordField(units = GCLogUnits.MEGABYTES, description = "New generation virtual use limit, from the log header")
    public Integer new_gen_virtual_use_limit_mb;

    @GCLogRecordField(units = GCLogUnits.MEGABYTES, description = "Old and perm generations virtual use limit, from the log header")
    public Integer old_and_perm_gen_virtual_use_limit_mb;

    /**
     * Never has a value. Graphs use it for series that this log format does not record.
     */
    @GCLogRecordField(units = GCLogUnits.MEGABYTES, description = "Not recorded")
    public Double dummy;

    public boolean isNew() {
        return "New".equals(type);
    }

    public boolean isOld() {
        return "Old".equals(type);
    }

    public boolean isNto() {
        return nto;
    }

    /**
     * The phases run one after another from the record's time, each as long as its timing column
     * says. A timing column without a value adds no phase.
     */
    @Override
    public PhaseInfoList getPhases() {
        // A record without an event time yields no phases, and the inherited phases are returned.
        Timestamp start = getEventTimestamp();
        List<PhaseInfo> phases = new ArrayList<>();
        if (start != null) {
            for (String[] phase : PHASES) {
                Double ms;
                try {
                    // The names in PHASES must name public fields of this class; otherwise
                    // getField throws, and that becomes an InternalError.
                    ms = getDoubleValue(GCRecord.class.getField(phase[0]));
                } catch (NoSuchFieldException ex) {
                    throw new InternalError(ex.getMessage());
                }
                // A phase without a value is skipped, and the next phase starts where the last one
                // ended.
                if (ms != null) {
                    Timestamp end = start.shift(ms, TimeUnit.MILLISECONDS);
                    phases.add(new PhaseInfo(phase[1], start, end));
                    // E.g. an event time of 1.523 s with 0.512, 35.000 and 0.230 ms gives Pause 1
                    // up to 1.523512 s, Concurrent up to 1.558512 s and Pause 2 up to 1.558742 s.
                    start = end;
                }
            }
        }
        // The list is titled by the collection type, e.g. "New GC Phases", with milliseconds as
        // its unit.
        return phases.isEmpty() ? super.getPhases() : new PhaseInfoList(type + " GC Phases", TimeUnit.MILLISECONDS, phases);
    }

    public static final class Parser extends TableLineParser<GCRecord> {

        public Parser() {
            super(GCRecord.class);
        }

        @Override
        protected void computeCalculatedFields(ParserState state, GCRecord record) throws ParserException {
            GCLogHeader header = state.getHeader();
            // For the sample line, 128 + 600 + 40 gives 768 MB in use after the collection.
            record.used_after_gc = record.new_gen_used + record.old_gen_used + record.perm_gen_used;
            record.java_heap_Xmx_value_mb = header.java_heap_Xmx_mb;
            record.java_system_max = header.javaSystemMax_mb;
            record.new_gen_virtual_use_limit_mb = header.new_gen_virtual_use_limit;
            record.old_and_perm_gen_virtual_use_limit_mb = header.old_and_perm_gen_virtual_use_limit;
        }
    }
}
