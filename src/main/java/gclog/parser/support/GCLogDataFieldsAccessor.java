package gclog.parser.support;

import gclog.model.spi.GCLogRecord;

import java.lang.reflect.Field;

/**
 * Lets the table parsers set record values and settle which fields have one. GCLogRecord supplies
 * the implementation when it initializes.
 */
public abstract class GCLogDataFieldsAccessor {

    private static volatile GCLogDataFieldsAccessor INSTANCE;

    static GCLogDataFieldsAccessor getInstance() {
        // Forces GCLogRecord to initialize. If that registers no accessor, the check below throws.
        if (INSTANCE == null) {
            try {
                Class.forName(GCLogRecord.class.getName());
            } catch (ClassNotFoundException cnfe) {
                // should not happen when reading from valid jar
            }
            if (INSTANCE == null)
                throw new IllegalStateException("Accessor not set");
        }
        return INSTANCE;
    }

    public static void setInstance(GCLogDataFieldsAccessor instance) {
        if (instance == null)
            throw new IllegalArgumentException();
        // The accessor can be set only once.
        if (INSTANCE != null)
            throw new IllegalStateException("Accessor already set");
        INSTANCE = instance;
    }

    /**
     * Sets the field from its text and records that it has a value.
     */
    protected abstract void setFieldValue(GCLogRecord record, Field field, CharSequence value);

    /**
     * Settles which calculated fields have a value, once the parser has computed them.
     */
    protected abstract void resolveDefinedFields(GCLogRecord record);
}
