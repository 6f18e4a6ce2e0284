package gclog.model.spi;

import gclog.model.api.Timestamp;
import gclog.parser.api.ParserState;
import gclog.parser.support.FieldSetterSupport;
import gclog.parser.support.GCLogDataFieldsAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Base class of the records parsed from GC log lines. A record's values are its public fields
 * annotated with {@link GCLogRecordField}. A field has a value only when the record's line gave
 * one or, for a calculated field, when all the fields it depends on have one.
 */
public abstract class GCLogRecord {

    static {
        ParserState.GCLogDataLineAccessor.setInstance(new DataLineAccessorImpl());
        GCLogDataFieldsAccessor.setInstance(new FieldsAccessorImpl());
    }

    private static final Map<Class<?>, RecordFields> recordFields = new ConcurrentHashMap<>();

    private static final PhaseInfoList NO_PHASES = new PhaseInfoList("", TimeUnit.MILLISECONDS, Collections.<PhaseInfo>emptyList());

    private final BitSet definedFields = new BitSet();
    private int logLineNumber;
    private Timestamp logTimestamp;

    /**
     * Reads the annotated fields of a record class once, before its records are parsed.
     */
    private static void init(Class<? extends GCLogRecord> klass) {
        getRecordFields(klass);
    }

    private static RecordFields getRecordFields(Class<?> klass) {
        RecordFields fields = recordFields.get(klass);
        if (fields == null) {
            fields = new RecordFields(klass);
            recordFields.put(klass, fields);
        }
        return fields;
    }

    /**
     * JVM uptime of the line the record was parsed from; null when the line had no time.
     */
    public Timestamp getLogTimestamp() {
        return logTimestamp;
    }

    /**
     * Uptime of the event the record describes. It is the log time unless a record class knows
     * better.
     */
    public Timestamp getEventTimestamp() {
        return logTimestamp;
    }

    /**
     * NaN when the record has no time.
     */
    public double getEventTimestamp(TimeUnit unit) {
        Timestamp ts = getEventTimestamp();
        return ts == null ? Double.NaN : ts.getAs(unit);
    }

    public int getLogLineNumber() {
        return logLineNumber;
    }

    /**
     * The field's value as a number, or null when the field has no value in this record or is not
     * a numeric record field.
     */
    public Double getDoubleValue(Field field) {
        Integer idx = getRecordFields(getClass()).index.get(field);
        if (idx == null || !definedFields.get(idx))
            return null;
        try {
            Object value = field.get(this);
            return value instanceof Number ? ((Number) value).doubleValue() : null;
        } catch (IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * True when value is calculated from source.
     */
    public boolean isFieldDependsOn(Field value, Field source) {
        List<Field> sources = getRecordFields(getClass()).sources.get(value);
        return sources != null && sources.contains(source);
    }

    /**
     * Phases of the event, in time order. Records without phases return an empty list.
     */
    public PhaseInfoList getPhases() {
        return NO_PHASES;
    }

    /**
     * The annotated fields of one record class.
     */
    private static final class RecordFields {
        private final Map<Field, Integer> index = new HashMap<>();
        /**
         * The fields each calculated field depends on.
         */
        private final Map<Field, List<Field>> sources = new HashMap<>();

        private RecordFields(Class<?> klass) {
            for (Field field : klass.getFields()) {
                GCLogRecordField annotation = field.getAnnotation(GCLogRecordField.class);
                if (annotation == null || Modifier.isStatic(field.getModifiers()))
                    continue;
                index.put(field, index.size());
                if (annotation.header().isEmpty()) {
                    List<Field> list = new ArrayList<>();
                    for (String name : annotation.dependsOn()) {
                        try {
                            list.add(klass.getField(name));
                        } catch (NoSuchFieldException ex) {
                            throw new InternalError("Field " + field.getName() + " depends on unknown field " + name);
                        }
                    }
                    sources.put(field, list);
                }
            }
        }
    }

    public static final class PhaseInfoList implements Iterable<PhaseInfo> {
        private final String description;
        private final TimeUnit timeUnits;
        private final List<PhaseInfo> phases;

        /**
         * @param timeUnits units in which phase durations are shown
         */
        public PhaseInfoList(String description, TimeUnit timeUnits, List<PhaseInfo> phases) {
            this.description = description;
            this.timeUnits = timeUnits;
            this.phases = Collections.unmodifiableList(new ArrayList<>(phases));
        }

        public String getDescription() {
            return description;
        }

        public TimeUnit getTimeUnits() {
            return timeUnits;
        }

        @Override
        public Iterator<PhaseInfo> iterator() {
            return phases.iterator();
        }
    }

    public static final class PhaseInfo {
        public final Timestamp start;
        public final Timestamp end;
        public final String name;

        public PhaseInfo(String name, Timestamp start, Timestamp end) {
            this.name = name;
            this.start = start;
            this.end = end;
        }
    }

    private static final class DataLineAccessorImpl extends ParserState.GCLogDataLineAccessor {
        @Override
        protected void setLineNumberAndLogTimestamp(GCLogRecord record, int lineNumber, Timestamp timestamp) {
            record.logLineNumber = lineNumber;
            record.logTimestamp = timestamp;
        }
    }

    private static final class FieldsAccessorImpl extends GCLogDataFieldsAccessor {
        @Override
        protected void setFieldValue(GCLogRecord record, Field field, CharSequence value) {
            FieldSetterSupport.FieldSetter setter = FieldSetterSupport.getSetterFor(field.getType());
            if (setter == null)
                throw new IllegalArgumentException("Unhandled type " + field.getType() + " of a field " + field.getName());
            setter.setField(record, field, value);
            Integer idx = getRecordFields(record.getClass()).index.get(field);
            if (idx != null)
                record.definedFields.set(idx);
        }

        /**
         * A calculated field gets a value when all its sources have one and, for an object type,
         * when the parser set it.
         */
        @Override
        protected void resolveDefinedFields(GCLogRecord record) {
            RecordFields fields = getRecordFields(record.getClass());
            for (Map.Entry<Field, List<Field>> entry : fields.sources.entrySet()) {
                Field field = entry.getKey();
                boolean defined = true;
                for (Field source : entry.getValue())
                    defined &= record.definedFields.get(fields.index.get(source));
                try {
                    defined &= field.getType().isPrimitive() || field.get(record) != null;
                } catch (IllegalAccessException ex) {
                    defined = false;
                }
                record.definedFields.set(fields.index.get(field), defined);
            }
        }
    }
}
