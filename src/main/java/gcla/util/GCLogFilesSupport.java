package gcla.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the files of a rotated GC log. A JVM that rotates its log "gc.log" writes "gc.log.0",
 * "gc.log.1", ..., and the file it is writing is "gc.log.N.current".
 */
public final class GCLogFilesSupport {

    private static final Pattern ROTATED_NAME = Pattern.compile("(.+)\\.(\\d{1,9})(\\.current)?");
    private static final Pattern START_TIME_MS = Pattern.compile("start time ms\\s*:\\s*(\\d+)");
    /**
     * The header is at the top of a file; the start time is looked for in these first lines.
     */
    private static final int HEADER_LINES = 200;

    private GCLogFilesSupport() {
    }

    /**
     * Returns the file and its rotated siblings written by the same JVM run, that is with the same
     * start time in their headers, in sequence order. A file whose name has no sequence number is
     * returned alone.
     */
    public static List<GCLogFile> findGCLogFiles(Path path) throws IOException {
        GCLogFile file = GCLogFile.get(path);
        List<GCLogFile> result = new ArrayList<>();
        if (!file.rotated) {
            result.add(file);
            return result;
        }
        String startTime = readStartTime(path);
        Path dir = path.toAbsolutePath().getParent();
        try (DirectoryStream<Path> siblings = Files.newDirectoryStream(dir)) {
            for (Path sibling : siblings) {
                GCLogFile f = GCLogFile.get(sibling);
                if (f.rotated && f.name.equals(file.name) && Files.isRegularFile(sibling)
                        && Objects.equals(startTime, readStartTime(sibling)))
                    result.add(f);
            }
        }
        Collections.sort(result, new Comparator<GCLogFile>() {
            @Override
            public int compare(GCLogFile o1, GCLogFile o2) {
                return Integer.compare(o1.sequenceNumber, o2.sequenceNumber);
            }
        });
        return result;
    }

    private static String readStartTime(Path path) throws IOException {
        try (BufferedReader br = Files.newBufferedReader(path, Charset.forName("ISO-8859-1"))) {
            String line;
            for (int i = 0; i < HEADER_LINES && (line = br.readLine()) != null; i++) {
                Matcher m = START_TIME_MS.matcher(line);
                if (m.find())
                    return m.group(1);
            }
        }
        return null;
    }

    /**
     * One file of a GC log.
     */
    public static final class GCLogFile {
        private final Path path;
        private final String name;
        private final int sequenceNumber;
        private final boolean rotated;

        private GCLogFile(Path path, String name, int sequenceNumber, boolean rotated) {
            this.path = path;
            this.name = name;
            this.sequenceNumber = sequenceNumber;
            this.rotated = rotated;
        }

        public static GCLogFile get(Path path) {
            String fileName = path.getFileName().toString();
            Matcher m = ROTATED_NAME.matcher(fileName);
            return m.matches()
                    ? new GCLogFile(path, m.group(1), Integer.parseInt(m.group(2)), true)
                    : new GCLogFile(path, fileName, 0, false);
        }

        public Path getPath() {
            return path;
        }

        /**
         * The log's name: the file name without its sequence number.
         */
        public String getName() {
            return name;
        }

        /**
         * 0 for a file whose name has no sequence number: a rotating JVM numbers its files from 0.
         */
        public int getSequenceNumber() {
            return sequenceNumber;
        }
    }
}
