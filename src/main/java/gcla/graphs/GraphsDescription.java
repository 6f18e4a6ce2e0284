package gcla.graphs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The <tt>GraphsDescription</tt> annotation might be used only 
 * with class declarations. 
 * 
 * It specifies a name of graphs category a regional graph
 * belongs to and (optionally) a position of the category in full list of graph 
 * categories.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphsDescription {

    /**
     * Each element produces one graph definition in this category, in array order.
     */
    GraphDescription[] value();
    
    /** The category path of a graph, separated by '/' character. 
     * 
     * For example "Heap/Heap details" value means that 
     * the described graphs belogns to "Heap details" in "Heap" category.
     */
    String category();
    
    /** The position a Graph category (according to annotated class) must used 
     * to place the graph in full list of categories.
    */
    int position() default 0;
}
