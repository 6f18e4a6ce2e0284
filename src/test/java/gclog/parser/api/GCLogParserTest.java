/*
 * Tests a GC log parser built with GCLogParser.create, which hands each parsed record to a
 * registered record handler and each parse failure to an exception handler. The tests parse a
 * bundled sample log and check its header and six records of several kinds, then check that a
 * failing line reaches the handler with its line number and ends the pass. They also check that
 * tail reading keeps following appended lines until its thread is interrupted, and that a time
 * zone is guessed from start-time text.
 */
package gclog.parser.api;

import gclog.model.record.GCLogHeader;
import gclog.model.record.GCRecord;
import gclog.model.record.HeapManagementPStatsRecord;
import gclog.model.record.HeapManagementVStatsMultiSpaceRecord;
import gclog.model.record.HeapManagementVStatsRecord;
import gclog.model.spi.GCLogRecord;
import gclog.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class GCLogParserTest {

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Looks up a public field by name and asks the record for its numeric value, so tests can name
     * columns as strings; getField throws if no public field has that name.
     */
    private static double value(GCLogRecord record, String field) throws Exception {
        return record.getDoubleValue(record.getClass().getField(field));
    }

    /**
     * A parser that adds its records to the list and ends a pass at a failing line, adding the
     * message to the errors.
     */
    private static GCLogParser parser(final List<GCLogRecord> records, final List<String> errors) {
        GCLogParser parser = GCLogParser.create().addDataHandler(new GCLogRecordHandler() {
            @Override
            public void processRecord(ParserState state, GCLogRecord record) {
                records.add(record);
            }
        });
        parser.addParserExceptionHandler(new ParserExceptionHandler() {
            @Override
            public boolean handleException(ParserException ex) {
                errors.add(ex.getMessage());
                // Returning false ends the current pass at the failing line; the second test
                // relies on this.
                return false;
            }
        });
        return parser;
    }

    @Test
    public void parsesHeaderAndAllRecordKinds() throws Exception {
        List<GCLogRecord> records = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        GCLogInfo info;
        try (InputStream is = getClass().getResourceAsStream("/gclog/sample.log")) {
            // The false flag reads the stream once; the tail test passes true to keep following
            // the file.
            info = parser(records, errors).parse(is, UTF8, false);
        }
        // Comparing with an empty list makes a failure print every collected message.
        assertEquals(Collections.emptyList(), errors);

        GCLogHeader header = info.getHeader();
        assertEquals("host1", header.machine_name);
        assertEquals(Integer.valueOf(4096), header.java_heap_Xmx_mb);
        assertEquals(512, header.javaSystemMax_mb);
        assertEquals("8 (4 cores, 2 threads per core)", header.cpu_info.toString());
        assertEquals(1598634000000L, header.jvm_start_time.getInUnits(TimeUnit.MILLISECONDS));
        // The offset at the JVM start instant is minus seven hours.
        assertEquals(TimeUnit.HOURS.toMillis(-7), header.timeZone.getOffset(1598634000000L));

        assertEquals(6, records.size());
        // The first data line came before its header and is replayed once the header is read.
        GCRecord first = (GCRecord) records.get(0);
        assertEquals(11, first.getLogLineNumber());
        assertEquals(1.0, first.getLogTimestamp().getAs(TimeUnit.SECONDS), 0.0);
        assertTrue(first.isNew());
        assertEquals(768.0, value(first, "used_after_gc"), 0.0);
        assertEquals(4096.0, value(first, "java_heap_Xmx_value_mb"), 0.0);
        assertEquals(512.0, value(first, "java_system_max"), 0.0);
        // A field without a numeric value gives null.
        assertNull(first.getDoubleValue(GCRecord.class.getField("dummy")));
        // used_after_gc is derived from old_gen_used, while peak is not, which matters for the
        // missing-value case below.
        assertTrue(first.isFieldDependsOn(GCRecord.class.getField("used_after_gc"), GCRecord.class.getField("old_gen_used")));
        assertFalse(first.isFieldDependsOn(GCRecord.class.getField("peak"), GCRecord.class.getField("old_gen_used")));

        GCRecord second = (GCRecord) records.get(1);
        assertTrue(second.isOld() && second.isNto());
        assertEquals(2048.0, value(second, "peak"), 0.0);
        // A lone ':' leaves the column, and what is calculated from it, without a value.
        assertNull(second.getDoubleValue(GCRecord.class.getField("old_gen_used")));
        assertNull(second.getDoubleValue(GCRecord.class.getField("used_after_gc")));
        List<String> phases = new ArrayList<>();
        for (GCLogRecord.PhaseInfo phase : second.getPhases()) {
            phases.add(phase.name + " " + phase.start + "-" + phase.end);
        }
        // Each phase prints as name, start and end with three decimals; the concurrent phase
        // starts where the first pause ends, and the second pause has zero length.
        assertEquals("[Pause 1 2.500-2.502, Concurrent 2.502-2.582, Pause 2 2.582-2.582]", phases.toString());

        assertEquals(1073741824.0, value((HeapManagementPStatsRecord) records.get(2), "mapped"), 0.0);
        assertFalse(records.get(2).getPhases().iterator().hasNext());
        assertEquals(5.0, value((HeapManagementVStatsRecord) records.get(3), "map_reuses"), 0.0);
        HeapManagementVStatsMultiSpaceRecord all = (HeapManagementVStatsMultiSpaceRecord) records.get(5);
        assertEquals("All", all.gen);
        assertEquals(5242880.0, value(all, "cached"), 0.0);
        assertEquals(3.0, value(all, "map_misses"), 0.0);
        // The log's time range ends at the last timestamp, 3.5 s.
        assertEquals(3.5, info.getTimeRange().getEnd().getAs(TimeUnit.SECONDS), 0.0);
    }

    @Test
    public void exceptionHandlerGetsLineNumberAndCanEndThePass() throws Exception {
        // The first line declares the columns; the third line holds 'x' where a number is
        // expected.
        String log = "1.0: [HMPH mapped unmapped maps ]\n"
                + "1.1: [HMP 1 2 3 ]\n"
                + "1.2: [HMP 1 x 3 ]\n"
                + "1.3: [HMP 4 5 6 ]\n";
        List<GCLogRecord> records = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        parser(records, errors).parse(new ByteArrayInputStream(log.getBytes(UTF8)), UTF8, false);

        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("Line 3: "));
        assertEquals("the pass ends at the failing line", 1, records.size());
    }

    /**
     * The timeout bounds the polling loops below if the reader never delivers a record.
     */
    @Test(timeout = 20000)
    public void tailReadPicksUpAppendedLinesUntilInterrupted() throws Exception {
        final Path file = Files.createTempFile("tail", ".log");
        Files.write(file, "1.0: [HMPH mapped unmapped maps ]\n1.1: [HMP 1 2 3 ]\n1.1: [HMP 1 x 3 ]\n1.1: [HMP 4 5 6 ]\n".getBytes(UTF8));
        // A copy-on-write list lets the reader thread add records while this thread polls the
        // size.
        final List<GCLogRecord> records = new CopyOnWriteArrayList<>();
        Thread reader = new Thread() {
            @Override
            public void run() {
                try (InputStream is = new FileInputStream(file.toFile())) {
                    parser(records, new ArrayList<String>()).parse(is, UTF8, true);
                } catch (Exception ex) {
                    // ends the thread
                }
            }
        };
        reader.start();
        // the pass that a failing line ends goes on, in the next pass, with the line after it
        while (records.size() < 2) {
            Thread.sleep(50);
        }
        assertEquals(4.0, value(records.get(1), "mapped"), 0.0);
        // a line is parsed once it is whole, not when a pass ends in the middle of it
        Files.write(file, "1.2: [HMP 7 8".getBytes(UTF8), StandardOpenOption.APPEND);
        // The pause gives the reader time to reach the end of the file while the line is still
        // half written.
        Thread.sleep(1500);
        Files.write(file, " 9 ]\n".getBytes(UTF8), StandardOpenOption.APPEND);
        while (records.size() < 3) {
            Thread.sleep(50);
        }
        assertEquals(7.0, value(records.get(2), "mapped"), 0.0);
        // maps being 9 shows the two appended pieces were joined into one line.
        assertEquals(9.0, value(records.get(2), "maps"), 0.0);

        reader.interrupt();
        // Interrupting ends the tail read, and joining waits for the thread to close its stream
        // before the file is deleted.
        reader.join();
        Files.delete(file);
    }

    @Test
    public void timeZoneIsGuessedFromStartTimeText() {
        long ms = 1598634000000L; // 2020-08-28T17:00:00Z
        // 10:00 local at 17:00Z means an offset of minus seven hours, which matches PDT, so that
        // zone comes back.
        TimeZone pdt = Utilities.guessTimeZone(ms, "Fri Aug 28 10:00:00 PDT 2020");
        assertEquals(TimeUnit.HOURS.toMillis(-7), pdt.getOffset(ms));
        assertTrue(pdt.inDaylightTime(new Date(ms)));
        // 19:00 CEST is 17:00Z plus two hours, so the offset is two hours.
        assertEquals(TimeUnit.HOURS.toMillis(2), Utilities.guessTimeZone(ms, "Fri Aug 28 19:00:00 CEST 2020").getOffset(ms));
        assertNull("the text does not fit the instant", Utilities.guessTimeZone(ms, "Fri Aug 28 11:00:00 PDT 2020"));
        assertNull(Utilities.guessTimeZone(ms, null));
    }
}
