package gclog.parser.support;

import gclog.model.infotype.CPUInfo;
import gclog.model.infotype.CacheLocation;
import gclog.model.infotype.TSCInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Sets fields from their text form: header values, record columns and command line options.
 */
public final class FieldSetterSupport {

    private static final Set<Class<?>> supportedTypes = new HashSet<Class<?>>(Arrays.asList(
            String.class, int.class, Integer.class, long.class, Long.class, double.class, Double.class,
            boolean.class, Boolean.class, CPUInfo.class, TSCInfo.class, CacheLocation.class));

    private static final FieldSetter setter = new FieldSetter() {
        @Override
        public void setField(Object target, Field field, CharSequence value) {
            try {
                field.set(target, convert(field.getType(), value.toString().trim()));
            } catch (IllegalAccessException ex) {
                throw new IllegalArgumentException("Cannot set " + field.getName() + ": " + ex.getMessage());
            }
        }
    };

    private FieldSetterSupport() {
    }

    /**
     * @return the setter for fields of the type, or null when the type is not handled
     */
    public static FieldSetter getSetterFor(Class<?> type) {
        return (type.isEnum() || supportedTypes.contains(type)) ? setter : null;
    }

    /**
     * Numbers are decimal; booleans are "true" or "false" and enum constants are matched by name,
     * both ignoring case.
     */
    private static Object convert(Class<?> type, String text) {
        if (type == String.class)
            return text;
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(text);
        if (type == long.class || type == Long.class)
            return Long.valueOf(text);
        if (type == double.class || type == Double.class)
            return Double.valueOf(text);
        if (type == boolean.class || type == Boolean.class) {
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))
                return Boolean.valueOf(text);
            throw new IllegalArgumentException("Value '" + text + "' is not a boolean");
        }
        if (type == CPUInfo.class)
            return new CPUInfo(text);
        if (type == TSCInfo.class)
            return new TSCInfo(text);
        if (type == CacheLocation.class)
            return new CacheLocation(text);
        for (Object constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(text))
                return constant;
        }
        throw new IllegalArgumentException("Unsupported value '" + text + "'");
    }

    public interface FieldSetter {

        /**
         * @throws IllegalArgumentException with a message when the value does not fit the field
         */
        public void setField(Object target, Field field, CharSequence value) throws IllegalArgumentException;
    }
}
