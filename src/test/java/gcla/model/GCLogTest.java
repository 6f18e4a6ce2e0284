/*
 * Loads GC logs in two steps. GCLogFilesSupport.findGCLogFiles picks the rotated files of one run
 * next to a given file, and GCLog.loadFrom reads those files as one log, reporting to an optional
 * ProgressModel. loadSample gives the other test classes the same parsed sample log. The tests
 * also check the summary callback. They check as well that marks added through MarksModel are
 * stored under the user's home by log UID and come back when the same log is loaded again.
 */
package gcla.model;

import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.util.GCLogFilesSupport;
import gcla.util.GCLogFilesSupport.GCLogFile;
import gcla.util.ProgressModel;

import gclog.model.record.HeapManagementPStatsRecord;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.lookup.Lookups;

import static org.junit.Assert.*;

public class GCLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A null progress model loads without reporting progress.
     */
    public static GCLog loadSample() throws Exception {
        Path sample = Paths.get(GCLogTest.class.getResource("/gclog/sample.log").toURI());
        return GCLog.loadFrom(GCLogFilesSupport.findGCLogFiles(sample), null);
    }

    private Path write(String name, String text) throws Exception {
        return Files.write(tmp.getRoot().toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadsRotatedSeriesOfOneRunAsOneLog() throws Exception {
        String header = "[GCHH header: start time ms : 1598634000000]\n";
        // The search below starts from this file; its sequence number reads as 1 despite the
        // .current suffix.
        write("gc.log.1.current", header + "2.0: [HMP 4 5 6 ]\n");
        write("gc.log.0", header + "1.0: [HMPH mapped unmapped maps ]\n1.1: [HMP 1 2 3 ]\n");
        // gc.log.2 has a different header start time, so it belongs to another run and is left
        // out.
        write("gc.log.2", "[GCHH header: start time ms : 1598630000000]\n3.0: [HMP 7 8 9 ]\n");
        // gc.log has no sequence number; it is left out of the series, and a search started from
        // it finds only itself.
        write("gc.log", header + "4.0: [HMP 7 8 9 ]\n");

        List<GCLogFile> files = GCLogFilesSupport.findGCLogFiles(tmp.getRoot().toPath().resolve("gc.log.1.current"));
        List<Integer> sequence = new ArrayList<>();
        for (GCLogFile file : files) {
            sequence.add(file.getSequenceNumber());
        }
        assertEquals("siblings of another run or without a number are left out", "[0, 1]", sequence.toString());
        assertEquals(1, GCLogFilesSupport.findGCLogFiles(tmp.getRoot().toPath().resolve("gc.log")).size());

        ProgressModel progress = new ProgressModel();
        GCLog gcLog = GCLog.loadFrom(files, progress);
        // A finished load leaves the progress at 1.0.
        assertEquals(1.0, progress.getProgress(), 0.0);
        assertTrue(gcLog.hasData());
        assertEquals("gc.log", gcLog.getName());
        HeapManagementPStatsRecord last = gcLog.<HeapManagementPStatsRecord>getData(HeapManagementPStatsRecord.class, null, "").get(1);
        assertEquals("line numbers run on across the files", 5, last.getLogLineNumber());
        assertEquals("2.0: [HMP 4 5 6 ]", gcLog.getLine(5).toString());
        // Loading the same files again gives the same log UID, the key that marks are stored
        // under.
        assertEquals(gcLog.getLogUID(), GCLog.loadFrom(files, null).getLogUID());

        ProgressModel cancelled = new ProgressModel();
        // A model cancelled before the load makes loadFrom throw InterruptedIOException.
        cancelled.cancel();
        try {
            GCLog.loadFrom(files, cancelled);
            fail();
        } catch (InterruptedIOException ex) {
            // the load stops
        }
        // A file without GC records still loads, but has no data.
        assertFalse(GCLog.loadFrom(GCLogFilesSupport.findGCLogFiles(write("notes.txt", "no GC log here\n")), null).hasData());
    }

    @Test
    public void summaryReportsLogAndHeaderInSections() throws Exception {
        final Map<String, Object> summary = new LinkedHashMap<>();
        // The LinkedHashMap keeps the callback's order; a null value stands for a section heading
        // such as GC Log or Header.
        GCLogSummary.process(loadSample(), new GCLogSummary.Callback() {
            @Override
            public void add(String attribute, Object value) {
                summary.put(attribute, value);
            }
        }, null);
        assertTrue(summary.containsKey("GC Log") && summary.get("GC Log") == null);
        assertTrue(summary.containsKey("Header") && summary.get("Header") == null);
        // The start time is printed in the zone the summary itself reports, so the expected text
        // is built from that entry.
        assertEquals("2020-08-28T10:00:00-07:00[" + summary.get("Time zone") + "]", summary.get("JVM start time"));
        assertEquals("3.500 sec.", summary.get("Last record"));
        assertEquals(2, summary.get("GCRecord records"));
        assertEquals("Linux", summary.get("Os Name"));
        assertEquals("4096 MB", summary.get("Process Zing Reserved (-xmx)"));
        assertFalse("absent values are left out", summary.containsKey("Os Release"));
    }

    @Test
    public void marksAreKeptForTheLog() throws Exception {
        GCLog gcLog = loadSample();
        // The context holds only the log and its display time model, which MarksModel uses here.
        GCLAContext.init(Lookups.fixed(gcLog, new DisplayTimeModel(gcLog)), false);
        MarksModel marks = GCLAContext.lookup(MarksModel.class);
        marks.addMark(new Mark(gcLog.getTimeRange().getStart(), 11, Mark.USER_CATEGORY, "first GC"));
        // Marks are saved under .gcla2/marks in the user home, in a file named by the log UID; the
        // loop waits up to five seconds for that background write.
        File saved = new File(new File(System.getProperty("user.home"), ".gcla2/marks"), gcLog.getLogUID());
        for (int i = 0; i < 50 && !saved.exists(); i++) {
            Thread.sleep(100);
        }

        // A freshly loaded log in a new context must find the mark again through the log UID.
        GCLog reopened = loadSample();
        GCLAContext.init(Lookups.fixed(reopened, new DisplayTimeModel(reopened)), false);
        Mark mark = GCLAContext.lookup(MarksModel.class).getMarkAtLogLine(11);
        assertEquals("first GC", mark.getLabel());
        // The mark was placed at the log's start time, which for the sample is 1000 ms.
        assertEquals(1000, mark.getTimestamp().getInUnits(TimeUnit.MILLISECONDS));
        saved.delete();
    }
}
