package gcla.model;

import gcla.util.Cache;
import gcla.util.GCLogFilesSupport.GCLogFile;
import gcla.util.ProgressModel;
import gcla.util.ProgressMonitorInputStream;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.record.GCLogHeader;
import gclog.model.spi.GCLogRecord;
import gclog.parser.api.GCLogInfo;
import gclog.parser.api.GCLogParser;
import gclog.parser.api.GCLogRecordHandler;
import gclog.parser.api.GCLogStreamHandler;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserExceptionHandler;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;
import gclog.util.GCLARecordMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A parsed GC log: its header, its records by class and its lines. A rotated series is read as
 * one log, its files one after another, so line numbers run on across the files.
 */
public final class GCLog {

    private static final Logger log = Logger.getLogger(GCLog.class.getName());

    private final List<GCLogFile> files;
    final GCLARecordMap records = new GCLARecordMap();
    private final List<String> lines = new ArrayList<>();
    private final List<Cache<?, ?>> destroyables = new ArrayList<>();
    private GCLogHeader header;
    private TimeRange timeRange;

    private GCLog(List<GCLogFile> files) {
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
    }

    /**
     * Parses the files in the given order. A line that fails to parse is logged and skipped.
     *
     * @param progress advanced while reading, and read for a cancel; null for none
     * @throws java.io.InterruptedIOException when the progress model is cancelled
     */
    public static GCLog loadFrom(List<GCLogFile> files, ProgressModel progress) throws IOException {
        final GCLog gcLog = new GCLog(files);
        Vector<InputStream> streams = new Vector<>();
        try {
            long length = 0;
            for (GCLogFile file : files) {
                streams.add(Files.newInputStream(file.getPath()));
                length += Files.size(file.getPath());
            }
            InputStream in = new SequenceInputStream(streams.elements());
            if (progress != null)
                in = new ProgressMonitorInputStream(progress, in, length);
            GCLogParser parser = GCLogParser.create().addDataHandler(new GCLogRecordHandler() {
                @Override
                @SuppressWarnings("unchecked")
                public void processRecord(ParserState state, GCLogRecord record) {
                    gcLog.records.getOrCreateRecordList((Class<GCLogRecord>) record.getClass()).add(record);
                }
            });
            parser.addStreamHandler(new GCLogStreamHandler() {
                @Override
                public boolean processLine(int lineNumber, String line) {
                    // Lines that failed to parse are not passed on; they are kept empty.
                    while (gcLog.lines.size() < lineNumber - 1)
                        gcLog.lines.add("");
                    gcLog.lines.add(line);
                    return true;
                }
            });
            parser.addParserExceptionHandler(new ParserExceptionHandler() {
                @Override
                public boolean handleException(ParserException ex) {
                    log.log(Level.WARNING, ex.getMessage());
                    return true;
                }
            });
            GCLogInfo info = parser.parse(in, Charset.defaultCharset(), false);
            gcLog.header = info.getHeader();
            gcLog.timeRange = info.getTimeRange();
        } finally {
            for (InputStream stream : streams)
                stream.close();
        }
        return gcLog;
    }

    /**
     * Records of a class that the filter method accepts and that have a value for the converter.
     * Never null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends GCLogRecord> GCLARecordList<T> getData(Class<? extends GCLogRecord> klass, GCLogDataConverter converter, String filter) {
        GCLARecordList<T> data = records.getRecords((Class) klass, converter, filter);
        return data == null ? GCLARecordList.<T>emptyList() : data;
    }

    /**
     * Records of a class whose field holds the value and that have a value for the converter.
     */
    public <T extends GCLogRecord> GCLARecordList<T> getData(Class<? extends GCLogRecord> klass, GCLogDataConverter converter, String field, String value) {
        return records.getRecords(klass, converter, field, value);
    }

    /**
     * @param lineNumber 1 for the first line
     * @return the line, or null past the end of the log
     */
    public CharSequence getLine(int lineNumber) {
        return lineNumber >= 1 && lineNumber <= lines.size() ? lines.get(lineNumber - 1) : null;
    }

    public int getLineCount() {
        return lines.size();
    }

    public GCLogHeader getHeader() {
        return header;
    }

    /**
     * Range of the JVM uptimes in the log.
     */
    public TimeRange getTimeRange() {
        return timeRange;
    }

    /**
     * The log's time zone, or null when its header does not tell.
     */
    public TimeZone getTimeZone() {
        return header.timeZone;
    }

    /**
     * When the JVM started. Without a start time in the header, it is estimated as the last
     * modification of the last file less the last uptime.
     */
    public Timestamp getAbsoluteStartTimestamp() {
        if (header.jvm_start_time != null)
            return header.jvm_start_time;
        long modified = files.get(files.size() - 1).getPath().toFile().lastModified();
        return Timestamp.of(modified, TimeUnit.MILLISECONDS).shift(-timeRange.getEnd().getAs(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
    }

    public String getName() {
        return files.get(0).getName();
    }

    /**
     * Stays the same for the same files, so it can name what is kept for the log.
     */
    public String getLogUID() {
        StringBuilder sb = new StringBuilder();
        for (GCLogFile file : files)
            sb.append(file.getPath().toAbsolutePath()).append('\n');
        return UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    public List<GCLogFile> getGCLogFiles() {
        return files;
    }

    /**
     * False when no line of the files is a GC log record.
     */
    public boolean hasData() {
        return !records.isEmpty();
    }

    /**
     * The cache is cleared when the log is closed.
     */
    public synchronized <T extends Cache<?, ?>> T registerDestroyable(T cache) {
        destroyables.add(cache);
        return cache;
    }

    synchronized void destroy() {
        for (Cache<?, ?> cache : destroyables)
            cache.destroy();
        destroyables.clear();
    }
}
