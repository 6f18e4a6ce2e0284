package gcla.tables;

import gclog.model.spi.GCLogRecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a table of records, as an element of {@link TablesDescription#value()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableDescription {

    String title();

    /**
     * The class of the records in the table.
     */
    Class<? extends GCLogRecord> source();

    /**
     * Name of a public no-argument boolean method of the source class that picks the records;
     * empty for all records.
     */
    String filter() default "";
}
