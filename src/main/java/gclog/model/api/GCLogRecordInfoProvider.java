package gclog.model.api;

import gclog.model.spi.GCLogRecordField;

import java.lang.reflect.Field;

/**
 * Reads the descriptions and units of record fields from their {@link GCLogRecordField}
 * annotations.
 */
public final class GCLogRecordInfoProvider {

    private GCLogRecordInfoProvider() {
    }

    /**
     * Null for a null or unannotated field.
     */
    public static String getFieldShortDescription(Field field) {
        GCLogRecordField annotation = getAnnotation(field);
        return annotation == null ? null : annotation.description();
    }

    /**
     * Null when the field has no long description.
     */
    public static String getFieldLongDescription(Field field) {
        GCLogRecordField annotation = getAnnotation(field);
        return annotation == null || annotation.longDescription().isEmpty() ? null : annotation.longDescription();
    }

    public static GCLogUnits getFieldUnits(Field field) {
        GCLogRecordField annotation = getAnnotation(field);
        return annotation == null ? GCLogUnits.UNSPECIFIED : annotation.units();
    }

    private static GCLogRecordField getAnnotation(Field field) {
        return field == null ? null : field.getAnnotation(GCLogRecordField.class);
    }
}
