package gclog.model.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link GCLogRecord} class whose records are written as a table: a line with the header
 * marker as its prefix lists the column ids, and each line with the data marker as its prefix
 * carries one word per column. For example, with markers "GCH" and "GCD":
 * <pre>
 * 1.000: [GCH type peak ]
 * 1.500: [GCD New 512 ]
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GCLogDataRecord {

    String header_marker();

    String data_marker();
}
