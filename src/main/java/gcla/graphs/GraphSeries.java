package gcla.graphs;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogRecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The <tt>series</tt> annotation might be used only as an element of 
 * {@linkplain gcla.graphs.GraphDescription#series()} array.
 * It describes a single data series to be included into regional graph.
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphSeries {
    /** Human readable name of the data series (shown in graph legend).
    */
    String label();
    
    /** A color in #RRGGBB format to be used as a default color for visualization.
    */
    String color();
    
    /** A GCLogRecord implementation class. 
    */
    Class<? extends GCLogRecord> source();
    
    /** Which record field to use as a source for data point values.
    * Must be presented in the class given by source method.
    */
    String field();
    
    /** A string used to match records from the class given by 
     * {@linkplain #source()} method.
     * 
     * There should be a method like <tt>public boolean matches(String field, String value)</tt> in the {@code GCLogRecord} subclass specified in {@linkplain #source()}.
     * For {@linkplain gclog.model.record.GCRecord} one can use "gc" filter 
     * condition to select only non-concurrent GC records. It is interpreted by 
     * {@code GCRecord#matches(String, String)} method implementation.
     */
    String filter() default "";
    
    /** A field name used to match records from the class given by 
     * {@linkplain #source()} method. Which field to match
     * the {@linkplain #filter_value()} value with.
     * 
     * To match records by a particular field, use combination of
     * {@linkplain #filter_field()} and {@linkplain #filter_value()}. 
     * The record field is matched with the value of 
     * {@linkplain #filter_value()} by comparison 'equals' operator.
     * 
     * To use fancier tests use implement your own subclass of 
     * the given {@linkplain #source()} with public boolean matches(String field, String value)
     * method and use {@linkplain #filter()}.
     */
    String filter_field() default "";
    
    /** A value to match to a record field specified by {@linkplain #filter_field()} 
     * (using 'equals' operator).
     * @see #filter_field
     */
    String filter_value() default "";

    /** An aggregate function to be applied to sequential series data
     * values being rendered on graph at the particular time moment. 
     * 
     * If aggregate function is specified, 
     * the data series values in data sets are replaced 
     * by values returned by aggregate function defined using this field. 
     * Currently supported aggregators are<ul>
     * <li>none - series values are set to their native values defined in record fields.
     * <li>sum - accumulate values defined in record fields (applicable for single graph only.)
     * </ul>
     */
    String func() default "";

    /**
     * Units should be supplied if all data series values should be
     * represented in common units (MB, for instance) while supplied
     * from classes (such as {@linkplain gclog.model.record.GCSnapshotRecord}) 
     * in different units.
     */
    GCLogUnits inUnits() default GCLogUnits.UNSPECIFIED;
}
