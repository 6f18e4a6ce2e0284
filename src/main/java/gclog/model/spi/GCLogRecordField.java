package gclog.model.spi;

import gclog.model.api.GCLogUnits;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a public field of a {@link GCLogRecord}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GCLogRecordField {

    /**
     * Column id in the record's header line. Empty for a field that no column sets, one that the
     * record's parser calculates.
     */
    String header() default "";

    /**
     * Group the column belongs to, shown before the id, e.g. "Heap".
     */
    String group() default "";

    GCLogUnits units() default GCLogUnits.UNSPECIFIED;

    String description();

    String longDescription() default "";

    /**
     * Names of the fields a calculated field is computed from. It has a value only when all of
     * them have one.
     */
    String[] dependsOn() default {};
}
