package gclog.parser.support;

import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.util.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for records written as a table. A header line, prefixed with the record's header
 * marker, lists the column ids; each data line, prefixed with its data marker, carries one word
 * per column, with a lone ':' for a column without a value:
 * <pre>
 * 0.100: [HMPH mapped unmapped maps ]
 * 1.500: [HMP 1048576 : 12 ]
 * </pre>
 */
public class TableLineParser<T extends GCLogRecord> extends DataLineParser<T> {

    public TableLineParser(Class<T> klass) {
        super(klass);
    }

    /**
     * Maps each column id of the record class to its field.
     */
    @Override
    protected Map<String, Field> init_fields() {
        Map<String, Field> map = new HashMap<>();
        for (Field field : klass.getFields()) {
            GCLogRecordField annotation = field.getAnnotation(GCLogRecordField.class);
            if (annotation != null && !annotation.header().isEmpty())
                map.put(annotation.header(), field);
        }
        return map;
    }

    /**
     * A column id that the record class does not know gets a null field, so its values are
     * skipped. A header without ']' does not parse.
     */
    @Override
    protected boolean parseHeader(String header) throws ParserException {
        int closingIdx = header.lastIndexOf(']');
        if (closingIdx < 0)
            return false;
        Utilities.WordsList columns = Utilities.splitWords(header.subSequence(0, closingIdx));
        List<Field> fields = new ArrayList<>(columns.size());
        for (int i = 0; i < columns.size(); i++)
            fields.add(hdr_to_fld.get(columns.get(i).toString()));
        defineFields(fields);
        return true;
    }

    @Override
    public Collection<String> getPrefixes() {
        return Arrays.asList(header_marker, data_marker);
    }

    @Override
    public boolean parseLine(ParserState parserState, String prefix, String line) throws ParserException {
        if (header_marker.equals(prefix))
            return parseHeader(parserState, line);
        if (data_marker.equals(prefix))
            return parseDataLine(parserState, line);
        return false;
    }
}
