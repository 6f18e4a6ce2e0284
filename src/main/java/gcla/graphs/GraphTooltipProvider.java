/*
 * Contract for building the tooltip of one item in one graph series.
 */
package gcla.graphs;

/** Graph tooltip provider.
*/
public interface GraphTooltipProvider {
    public String getTooltip(int series, int item, int valueFractionDigits);
}
