package gcla.model;

import gcla.util.GCLogFilesSupport.GCLogFile;

import gclog.model.api.GCLogUnits;
import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.record.GCLogHeader;
import gclog.model.spi.GCLogRecord;
import gclog.util.GCLARecordList;
import gclog.util.Utilities;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Reports the facts of a log: its files, time span and records, then what its header says.
 */
public final class GCLogSummary {

    private GCLogSummary() {
    }

    /**
     * @param dtm how times are shown; null shows uptimes in seconds and dates in the log's zone
     */
    public static void process(GCLog gcLog, Callback callback, DisplayTimeModel dtm) {
        DisplayTimeModel model = dtm != null ? dtm : new DisplayTimeModel(gcLog);
        callback.add("GC Log", null);
        callback.add("Name", gcLog.getName());
        StringBuilder files = new StringBuilder();
        for (GCLogFile file : gcLog.getGCLogFiles())
            files.append(files.length() == 0 ? "" : ", ").append(file.getPath());
        callback.add("Files", files);
        callback.add("JVM start time", model.convertToString(DisplayTimeModel.Units.ABSOLUTE,
                Timestamp.of(0, TimeUnit.MILLISECONDS), DisplayTimeModel.TimeFormat.ISO_ZONED_DATE_TIME));
        callback.add("Time zone", gcLog.getTimeZone() == null ? "not in the log" : gcLog.getTimeZone().getID());
        TimeRange range = gcLog.getTimeRange();
        if (range.getStart().compareTo(range.getEnd()) <= 0) {
            callback.add("First record", model.convertToString(range.getStart(), DisplayTimeModel.TimeFormat.ISO_ZONED_DATE_TIME));
            callback.add("Last record", model.convertToString(range.getEnd(), DisplayTimeModel.TimeFormat.ISO_ZONED_DATE_TIME));
        }
        for (Map.Entry<Class<? extends GCLogRecord>, GCLARecordList<? extends GCLogRecord>> entry : gcLog.records.entrySet())
            callback.add(entry.getKey().getSimpleName() + " records", entry.getValue().size());

        callback.add("Header", null);
        GCLogHeader header = gcLog.getHeader();
        for (Field field : GCLogHeader.class.getFields()) {
            GCLogHeader.GCHH annotation = field.getAnnotation(GCLogHeader.GCHH.class);
            Object value;
            try {
                value = field.get(header);
            } catch (IllegalAccessException ex) {
                continue;
            }
            // Primitive fields hold 0 or false when the header did not give them.
            if (annotation == null || value == null || value.equals(0) || value.equals(0L) || Boolean.FALSE.equals(value))
                continue;
            String units = annotation.units() == GCLogUnits.UNSPECIFIED ? "" : " " + annotation.units();
            callback.add(Utilities.toCamelCase(annotation.id()), value + units);
        }
    }

    public interface Callback {

        /**
         * @param value the attribute's value, or null when the attribute is a section heading
         */
        public void add(String attribute, Object value);
    }
}
