package gcla.model;

import gclog.model.api.GCLogRecordInfoProvider;
import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.util.GCLARecordList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes records as table columns: column 0 is the record time, the others are the record
 * class's fields, the fields of superclasses first. The class is that of the first record.
 */
public final class GCLAInfoDescriptionProvider {

    private final List<Field> fields = new ArrayList<>();

    public GCLAInfoDescriptionProvider(GCLARecordList<? extends GCLogRecord> data) {
        if (!data.isEmpty())
            addFields(data.get(0).getClass());
    }

    private void addFields(Class<?> klass) {
        if (klass.getSuperclass() != null)
            addFields(klass.getSuperclass());
        for (Field field : klass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && field.isAnnotationPresent(GCLogRecordField.class))
                fields.add(field);
        }
    }

    /**
     * Number of field columns, without the time column.
     */
    public int getFieldsCount() {
        return fields.size();
    }

    /**
     * The record's field values, without its time. A field without a value in the record gives
     * null.
     */
    public Object[] getValues(GCLogRecord record) {
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Field field = fields.get(i);
            boolean numeric = Number.class.isAssignableFrom(boxed(field.getType()));
            try {
                values[i] = numeric && record.getDoubleValue(field) == null ? null : field.get(record);
            } catch (IllegalAccessException ex) {
                values[i] = null;
            }
        }
        return values;
    }

    /**
     * The column id of a field, or its name for a calculated field.
     */
    public String getName(int column) {
        if (column == 0)
            return "Time";
        Field field = fields.get(column - 1);
        String header = field.getAnnotation(GCLogRecordField.class).header();
        return header.isEmpty() ? field.getName() : header;
    }

    public String getTooltip(int column) {
        if (column == 0)
            return "JVM uptime of the record, in seconds";
        Field field = fields.get(column - 1);
        StringBuilder sb = new StringBuilder("<html><b>").append(getName(column)).append("</b><br>");
        sb.append(GCLogRecordInfoProvider.getFieldShortDescription(field));
        GCLogUnits units = GCLogRecordInfoProvider.getFieldUnits(field);
        if (units != GCLogUnits.UNSPECIFIED)
            sb.append(" (").append(units).append(')');
        String longDescription = GCLogRecordInfoProvider.getFieldLongDescription(field);
        if (longDescription != null)
            sb.append("<br><i>").append(longDescription).append("</i>");
        return sb.toString();
    }

    /**
     * The class of the column's values; primitive types are given boxed.
     */
    public Class<?> getFieldType(GCLogRecord record, int column) {
        return column == 0 ? Timestamp.class : boxed(fields.get(column - 1).getType());
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == int.class)
            return Integer.class;
        if (type == long.class)
            return Long.class;
        if (type == double.class)
            return Double.class;
        if (type == boolean.class)
            return Boolean.class;
        return type;
    }
}
