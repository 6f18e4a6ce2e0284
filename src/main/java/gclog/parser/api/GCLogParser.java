package gclog.parser.api;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.record.GCLogHeader;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.ParseReplaySupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parser for a GC log file.
 */
public final class GCLogParser {

    static {
        // Runs when the class initializes, so the replay support can reach parseLine and the
        // parser state before any parser is created.
        ParseReplaySupport.GCLogParserAccessor.setInstance(new Accessor());
    }

    private static final Logger log = Logger.getLogger(GCLogParser.class.getName());

    private final List<GCLogStreamHandler> streamHandlers = new ArrayList<>();
    private final List<ParserExceptionHandler> exceptionHandlers = new ArrayList<>();
    private final ParserState state = new ParserState();

    /**
     * Creates a new {@link GCLogParser}.
     *
     * @return parser
     */
    public static GCLogParser create() {
        GCLogParser parser = new GCLogParser();
        ParseReplaySupport.init(parser);
        return parser;
    }

    private GCLogParser() {
    }

    static {
        log.setLevel(Level.SEVERE);
    }

    /**
     * Appends the given handler to the list of handlers notified after a GC log
     * record is parsed. Any number of handlers can be added to this parser.
     *
     * @param handler handler to append
     * @return self for chaining
     * @see #parse(java.io.InputStream, java.nio.charset.Charset, boolean)
     */
    public GCLogParser addDataHandler(GCLogRecordHandler handler) {
        state.addHandler(handler);
        return this;
    }

    /**
     * Appends the given handler to the list of stream handlers that are notified
     * immediately when any line from input stream is read. Any number of
     * handlers can be added to this parser.
     *
     * @param handler handler to append
     */
    public void addStreamHandler(GCLogStreamHandler handler) {
        streamHandlers.add(handler);
    }

    /**
     * Appends the given handler to the list of exception handler for parser
     * exceptions. Any number of handlers can be added to this parser.
     *
     * @param handler handler to append
     */
    public void addParserExceptionHandler(ParserExceptionHandler handler) {
        exceptionHandlers.add(handler);
    }

    /**
     * Runs the parser on the given stream, notifying the registered handlers.
     *
     * @param stream input stream of the GC log
     * @param charset charset of the stream
     * @param doTailRead whether to keep reading the stream as it grows
     * @return information about the parsed log
     * @throws InterruptedIOException if reading was interrupted
     * @throws IOException if reading failed
     */
    public GCLogInfo parse(final InputStream stream, final Charset charset, final boolean doTailRead) throws IOException {
        final Reader reader = new InputStreamReader(stream, charset);
        final AtomicReference<Future<Void>> taskRef = new AtomicReference<>();
        final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
        Callable<Void> readTask = new Callable<Void>() {
            private final static int BSIZE = 16384;
            private final StringBuilder currentLine = new StringBuilder();
            private final char[] buffer = new char[BSIZE];
            private long charsBufferedFrom;
            private long charsBufferedTo;
            private long charsRead;
            private boolean eof;
            private int lineNumber;

            @Override
            public Void call() throws Exception {
                boolean interrupted = false;
                char c;
                eof = false;
                try {
                    GCLogLineParserProvider.reset();
                    while (!eof) {
                        c = nextChar();
                        // nextChar reports end of stream as '\n', so a last line without a
                        // terminator is still parsed. An empty pending line at end of stream is
                        // skipped, not counted. With tail reading, a line cut off by the end of
                        // the stream is kept until the next pass reads the rest of it.
                        if (c == '\n') {
                            if (eof && (currentLine.length() == 0 || doTailRead)) {
                                continue;
                            }
                            lineNumber++;
                            String line = currentLine.toString();
                            try {
                                parseLine(lineNumber, line);
                                // An explicit Iterator lets a handler that returns false be
                                // removed during the loop.
                                for (Iterator<GCLogStreamHandler> it = streamHandlers.iterator(); it.hasNext();) {
                                    GCLogStreamHandler streamHandler = it.next();
                                    boolean callAgain = streamHandler.processLine(lineNumber, line);
                                    if (!callAgain) {
                                        it.remove();
                                    }
                                }
                            } catch (Exception ex) {
                                // Other exceptions are wrapped with the state, so handlers get the
                                // current line number and text.
                                ParserException pex = (ex instanceof ParserException)
                                        ? (ParserException) ex
                                        : new ParserException(state, ex);
                                for (ParserExceptionHandler ph : exceptionHandlers) {
                                    // The first handler that returns false ends this pass, and
                                    // later handlers are not asked. The finally block below still
                                    // runs.
                                    if (!ph.handleException(pex)) {
                                        return null;
                                    }
                                }
                            } finally {
                                // Cleared even when parsing fails, so the next line starts empty.
                                currentLine.setLength(0);
                            }
                        } else {
                            currentLine.append(c);
                        }
                    }
                } catch (InterruptedIOException ex) {
                    interrupted = true;
                } finally {
                    // With tail reading, the same task runs again one second later and continues
                    // from where this pass stopped: the buffered chars not yet read, then the
                    // Reader. Line numbers run on across passes.
                    if (doTailRead && !interrupted) {
                        // The waiting loop in parse picks the next future up from taskRef.
                        taskRef.set(exec.schedule(this, 1, TimeUnit.SECONDS));
                    } else {
                        taskRef.set(null);
                        exec.shutdown();
                    }
                }
                if (interrupted) {
                    throw new InterruptedIOException();
                } else {
                    return null;
                }
            }

            private char nextChar() throws IOException {
                // Refills once every buffered char is consumed. charsBufferedFrom is the stream
                // index of buffer[0]. For example, after reads of 16384 and then 100 chars, it is
                // 16384 and charsBufferedTo is 16484, so charsRead 16390 maps to buffer[6].
                if (charsRead >= charsBufferedTo) {
                    charsBufferedFrom = charsBufferedTo;
                    int read = reader.read(buffer, 0, BSIZE);
                    if (read == -1) {
                        eof = true;
                        return '\n';
                    } else {
                        charsBufferedTo += read;
                    }
                }
                return buffer[(int) (charsRead++ - charsBufferedFrom)];
            }
        };
        Future<Void> task = exec.submit(readTask);

        try {
            // Follows the chain of rescheduled futures until the task sets taskRef to null. With
            // tail reading, that only happens after an interruption.
            for (; task != null; task = taskRef.get()) {
                task.get();
            }
        } catch (InterruptedException ex) {
            // Cancelling with true interrupts the reading thread.
            task.cancel(true);
            throw new InterruptedIOException();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Unwrapped so the caller gets the declared IOException, not an ExecutionException.
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else {
                throw new IOException(cause);
            }
        } finally {
            exec.shutdown();
            try {
                // Waits, up to a day, for the worker to finish before the info is returned.
                exec.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException ex) {
                Logger.getLogger(GCLogParser.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                ParseReplaySupport.close();
            }
        }
        // The returned info reads the live state rather than a snapshot.
        return new GCLogInfo() {

            public GCLogHeader getHeader() {
                return state.getHeader();
            }

            public TimeRange getTimeRange() {
                return state.getTimeRange();
            }
        };
    }

    private void parseLine(int lineNumber, String text) throws ParserException {
        GCLogHeader header = state.getHeader();
        // This also clears the current timestamp, so a line without a time never inherits the
        // previous one.
        state.setCurrentLine(lineNumber, text);
        try {
            RawLine line = parseString(text);
            if (line == null) {
                return;
            }
            Timestamp currentRelativeTime = (line.rel_time == null) ? null : Timestamp.parse(line.rel_time, TimeUnit.SECONDS);
            // discover JVM start time if not discovered yet
            if (header.jvm_start_time == null && line.abs_time != null) {
                Timestamp abs = Timestamp.parseAbsoluteTime(line.abs_time);
                // Start time = absolute time minus uptime. For example, absolute 10:00:12.345 with
                // uptime 12.345 s gives 10:00:00.000.
                header.jvm_start_time = (currentRelativeTime == null)
                        ? abs
                        : abs.shift(-currentRelativeTime.getAs(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
            }
            if (currentRelativeTime != null) {
                state.setCurrentLogTimestamp(currentRelativeTime);
            } else if ((header.jvm_start_time != null) && (line.abs_time != null)) {
                Timestamp abs = Timestamp.parseAbsoluteTime(line.abs_time);
                Timestamp rel = abs.shift(-header.jvm_start_time.getAs(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                state.setCurrentLogTimestamp(rel);
            }
            // A null result means no parser claims the prefix. Parsers are tried in HashSet order,
            // and the first one that returns true ends the search.
            Set<GCLogLineParser> parsers = GCLogLineParserProvider.getParser(line.prefix);
            if (parsers != null) {
                for (GCLogLineParser parser : parsers) {
                    if (parser.parseLine(state, line.prefix, line.data)) {
                        log.log(Level.INFO, "Accepted: {0}", line.data);
                        break;
                    }
                }
            }
        } catch (ParserException | ParseException | NumberFormatException ex) {
            throw new ParserException(state, ex);
        }
    }

    public static RawLine parseString(String line) {
        // Only lines that start with a digit or '[' are examined. All others give null.
        if (line.isEmpty() || !(Character.isDigit(line.charAt(0)) || line.startsWith("["))) {
            return null;
        } else {
            CharSequence abs_time = null;
            CharSequence rel_time = null;
            CharSequence prefix = null;
            CharSequence data_line = null;
            // Starts at 1 and goes up once per time field, so a line with both times gets 3.
            int first_data_field_idx = 1;
            int space_idx = 0;

            char c;
            for (int i = 0; i < line.length(); ++i) {
                c = line.charAt(i);
                switch (c) {
                    // The first '.' is taken to be inside the uptime, which runs from the end of
                    // the previous field up to ": ". For example, "12.345: [GC ..." gives rel_time
                    // "12.345". After the loop's ++i, scanning resumes at the first char after ":
                    // ".
                    case '.': {
                        int s = space_idx;
                        space_idx = line.indexOf(": ", i);
                        if (space_idx == -1) {
                            return null;
                        }
                        ++first_data_field_idx;
                        rel_time = line.subSequence(s, space_idx);
                        i = space_idx + 1;
                        break;
                    }
                    // The prefix is the text after '[' up to the first space, and the data is the
                    // rest of the line. For example, "[GC (Allocation Failure) ..." gives prefix
                    // "GC" and data "(Allocation Failure) ...".
                    case '[': {
                        space_idx = line.indexOf(' ', i);
                        if (space_idx == -1) {
                            return null;
                        }
                        prefix = line.subSequence(i + 1, space_idx);
                        data_line = line.subSequence(space_idx + 1, line.length());
                        break;
                    }
                    // The first '-' is taken to be inside the absolute time, which runs from the
                    // start of the line to ": ". A '-' that appears after an uptime rejects the
                    // line.
                    case '-': {
                        if (rel_time != null) {
                            return null;
                        }
                        space_idx = line.indexOf(": ", i);
                        if (space_idx == -1) {
                            return null;
                        }
                        abs_time = line.subSequence(0, space_idx);
                        ++first_data_field_idx;
                        i = space_idx + 2;
                        if (Character.isDigit(line.charAt(i))) {
                            space_idx = line.indexOf(": ", i);
                            if (space_idx == -1) {
                                return null;
                            }
                            rel_time = line.subSequence(i, space_idx);
                            ++first_data_field_idx;
                            i = space_idx + 1;
                        } else {
                            // Steps back one so the loop's ++i lands on the first char after ": ",
                            // letting a '[' there be seen.
                            --i;
                        }
                        break;
                    }
                    default: {
                        //nothing
                    }
                }
                // Stops at the first '[' so that brackets inside the data are ignored.
                if (data_line != null && prefix != null) {
                    break;
                }
            }
            // A line without '[' yields null, and parseLine skips it without error.
            if (data_line == null || prefix == null) {
                return null;
            }

            return new RawLine(
                    abs_time,
                    rel_time,
                    prefix.toString(),
                    data_line.toString(),
                    first_data_field_idx
            );
        }
    }

    /**
     * abs_time and rel_time may be null. parseString never builds a RawLine with a null prefix or
     * data.
     */
    public static class RawLine {

        public final CharSequence abs_time;
        public final CharSequence rel_time;
        public final String prefix;
        public final String data;
        public final int first_data_field_idx;

        public RawLine(CharSequence abs_time, CharSequence rel_time, String prefix, String data, int first_data_field) {
            this.abs_time = abs_time;
            this.rel_time = rel_time;
            this.prefix = prefix;
            this.data = data;
            this.first_data_field_idx = first_data_field;
        }
    }

    private static class Accessor extends ParseReplaySupport.GCLogParserAccessor {

        public Accessor() {
        }

        @Override
        public int getLineNumber(ParserState parserState) {
            return parserState.getCurrentLineNumber();
        }

        @Override
        public String getLine(ParserState parserState) {
            return parserState.getCurrentLine();
        }

        /**
         * Replays go through the same path as reading, so they update the state and notify
         * handlers again.
         */
        @Override
        public void reparse(GCLogParser parser, int lineNumber, String text) throws ParserException {
            parser.parseLine(lineNumber, text);
        }
    }
}
