/*
 * Parses table-style GC log data lines whose columns are defined by previously parsed header
 * lines, turning each data line into a record object of class klass and submitting it to the
 * parser state. A subclass supplies init_fields and parseHeader, and calls defineFields once a
 * header tells it the column layout; column lists are kept per column count, so several layouts
 * can be active at once. Data lines that arrive before any header, or whose column count matches
 * no known layout, are buffered in ParseReplaySupport under data_marker and re-parsed when
 * defineFields registers a layout.
 */
package gclog.parser.support;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.api.GCLogRecordInfoProvider;
import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.util.Utilities;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Basic GC log line parser for "table" like GC log lines. Provides common initialization of
 * the fixed fields information from the structure of the {@link GCLogRecord} data object.
 */
abstract class DataLineParser<T extends GCLogRecord> implements GCLogLineParser {

    protected final Class<T> klass;
    protected final String header_marker;
    protected final String data_marker;
    protected final Map<String, Field> hdr_to_fld;
    private final Map<Integer, List<Field>> fieldsMap = new HashMap<Integer, List<Field>>();
    private final GCLogLineInfoProviderImpl lineDescriptionProvider = new GCLogLineInfoProviderImpl();
    private final GCLogDataFieldsAccessor accessor = GCLogDataFieldsAccessor.getInstance();
    private final AtomicBoolean isActive = new AtomicBoolean(true);
     
    /**
     * Reads both markers from the GCLogDataRecord annotation on klass, so the record class must
     * carry it; init_fields runs here, during construction, before any subclass field initializers
     * have run.
     */
    public DataLineParser(Class<T> klass) {
        this.klass = klass;
        GCLogDataRecord annotation = klass.getAnnotation(GCLogDataRecord.class);
        header_marker = annotation.header_marker();
        data_marker = annotation.data_marker();
        hdr_to_fld = _init_fields();
        // Perform the initialisation of GC data record class
        try {
            Method method = GCLogRecord.class.getDeclaredMethod("init", Class.class);
            method.setAccessible(true);
            // Calls GCLogRecord's declared init(Class) reflectively for klass; any reflection
            // failure is only logged at SEVERE, so construction still completes.
            method.invoke(klass, klass);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            java.util.logging.Logger.getLogger(DataLineParser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private Map<String, Field> _init_fields() {
        return init_fields();
    }    
    
    protected abstract Map<String, Field> init_fields();

    /**
     * Trims the header before handing it to the subclass; a false result switches the parser off,
     * so every later data line returns false until reset.
     */
    protected final boolean parseHeader(ParserState parserState, String header) throws ParserException {
        boolean result = parseHeader(header.trim());
        if (!result)
            isActive.set(false);
        return result;
    }
    
    protected abstract boolean parseHeader(String header) throws ParserException ;

    /**
     * Returns true when the line was consumed, whether submitted or buffered for replay, and false
     * when the parser is inactive or the line has no closing ']'.
     */
    protected boolean parseDataLine(ParserState parserState, String line) throws ParserException {
        if (!isActive.get())
            return false;
        // No header parsed yet: keep the line so it can be replayed once
        // the fields are defined.
        if (fieldsMap.isEmpty()) {
            // The line text is taken from parserState, not from the line argument, so the buffered
            // entry is the whole log line with its line number.
            ParseReplaySupport.push_unparsed(parserState, data_marker);
            return true;
        }

        int closingIdx = line.lastIndexOf(']');
        if (closingIdx < 0)
            return false;

        // Only the text before the last ']' is split into columns; the column count then selects
        // the layout, e.g. 6 words picks the list registered by a 6-field header.
        Utilities.WordsList fields = Utilities.splitWords(line.subSequence(0, closingIdx));
        int fieldsCount = fields.size();
        List<Field> header = fieldsMap.get(fieldsCount);
        if (header == null) {
            // too many/few values
            ParseReplaySupport.push_unparsed(parserState, data_marker);
            return true;
        }
        Field f = null;
        int i = 0;
        T info = null;
        CharSequence field = null;
        try {
            info = klass.newInstance();
            // set to current record
            for (; i<fieldsCount; i++) {
                f = header.get(i);
                field = fields.get(i);
                // A ':' token never reaches a field setter, whatever the layout says for that
                // position.
                if (f != null && field.equals(":"))
                    continue;
                // A null entry in the layout marks a column that is read but not stored.
                if (f != null)
                    accessor.setFieldValue(info, f, field);
            }
            
        } catch (IllegalAccessException | IllegalArgumentException | InstantiationException | InternalError ex) {
            // The message names the column value and field reached when the failure happened,
            // taken from the loop variables.
            throw new ParserException("Cannot assign value '" + field + "' to field " + f + ". " +ex.getMessage());
        }
        try {
            // Hook runs before resolveDefinedFields and submit, so derived values are in place
            // when the record is published.
            computeCalculatedFields(parserState, info);
            accessor.resolveDefinedFields(info);
            parserState.submit(info);
            return true;
        } catch(ParserException ex) {
            // ParserException passes through unchanged; any other Throwable, including runtime
            // errors from the hook or submit, is wrapped with the parser state.
            throw ex;
        } catch (Throwable ex) {
            throw new ParserException(parserState, ex);
        }
    }

    protected void computeCalculatedFields(ParserState state, T record) throws ParserException {
    
    }
    
    /**
     * Keys the layout by its length, so a later header with the same column count replaces the
     * earlier one; the stored list is an unmodifiable view, not a copy.
     */
    protected void defineFields(List<Field> fields) throws ParserException {
        // Registering before replay matters: replayed lines come back through parseDataLine and
        // must find this layout instead of being buffered again.
        fieldsMap.put(fields.size(), Collections.unmodifiableList(fields));
        // reparse all unparsed lines
        ParseReplaySupport.replay_unparsed(data_marker);
    }
    
    @Override
    public final GCLogLineInfoProvider getLineDescriptionProvider() {
        return lineDescriptionProvider;
    }
    
    @Override
    public void reset() {
        // Only reactivates the parser; layouts in fieldsMap stay registered across parses.
        isActive.set(true);
    }
    
    private class GCLogLineInfoProviderImpl extends GCLogLineInfoProvider {

        @Override
        protected GCLogFieldDescription getFieldDescriptionImpl(String line, int fieldIndex) {
            if (fieldIndex < 0) 
                return null;
            int closingIdx = line.lastIndexOf(']');
            if (closingIdx < 0)
                return null;
            int words = Utilities.countWords(line.substring(0, closingIdx));
            List<Field> fields = fieldsMap.get(words);
            if (fields != null && fieldIndex < fields.size())
                return new GCLogFieldDescriptionImpl(fields.get(fieldIndex));
            return null;
        }
        
    }
    
    private static class GCLogFieldDescriptionImpl implements GCLogLineInfoProvider.GCLogFieldDescription {
        private final Field field;
        
        public GCLogFieldDescriptionImpl(Field field) {
            this.field = field;
        }

        @Override
        public String getFieldName() {
            if (field == null)
                return null;
            return field.getName();
        }

        @Override
        public String getFieldHeaderMarker() {
            if (field != null) {
                // Builds "group / header" when the annotation has a group, else just the header
                // text; a null field or a missing annotation gives null.
                GCLogRecordField fieldAnnotation = field.getAnnotation(GCLogRecordField.class);
                if (fieldAnnotation != null)
                    return (fieldAnnotation.group().isEmpty() ? "" : fieldAnnotation.group() + " / ") + fieldAnnotation.header();
            }
            return null;
        }

        @Override
        public String getShortDescription() {
            return GCLogRecordInfoProvider.getFieldShortDescription(field);
        }

        @Override
        public String getLongDescription() {
            return GCLogRecordInfoProvider.getFieldLongDescription(field);
        }

        @Override
        public GCLogUnits getFieldUnits() {
            return GCLogRecordInfoProvider.getFieldUnits(field);
        }

        @Override
        public Field getField() {
            return field;
        }
    }
    
}
