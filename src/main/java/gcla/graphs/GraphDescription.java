package gcla.graphs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The <tt>GraphDescription</tt> annotation might be used only as an element of
 * {@linkplain gcla.graphs.GraphsDescription#value()} array. It describes one graph.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphDescription {

    /** Title of the graph.
     */
    String title();

    /** Label of the value axis.
     */
    String ylabel();

    /** The data series drawn in the graph.
     */
    GraphSeries[] series();

    /** The position of the graph within its category.
     */
    int position() default 0;

    /** A class that labels the value axis, for graphs whose values stand for names.
     */
    Class<? extends GCLogRecordLabelConverter> labelconverter() default DefaultLabelConverter.class;

    /** Stands for "no label converter": the axis shows plain numbers.
     */
    public static final class DefaultLabelConverter implements GCLogRecordLabelConverter {
        @Override
        public String convert(double value) {
            return null;
        }
    }
}
