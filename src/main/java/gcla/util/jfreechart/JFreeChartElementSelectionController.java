/*
 * Steps a selection one item back or forward within the same series of a graph; each step builds a
 * new record element with the neighbouring index and the same series and item count.
 */
package gcla.util.jfreechart;

import gcla.graphs.GraphDefinition;
import gcla.model.GCLAElement;
import gcla.model.spi.SelectionController;

/**
 * Moves from a chart item to the neighbouring items of its series.
 */
public final class JFreeChartElementSelectionController implements SelectionController {

    private final GraphDefinition graphDefinition;

    private JFreeChartElementSelectionController(GraphDefinition graphDefinition) {
        this.graphDefinition = graphDefinition;
    }

    /**
     * Builds a new controller on every call; nothing is cached per graph definition.
     */
    public static JFreeChartElementSelectionController get(GraphDefinition graphDefinition) {
        return new JFreeChartElementSelectionController(graphDefinition);
    }

    @Override
    public GCLAElement getPrevious(GCLAElement element) {
        JFreeChartRecordElement e = (JFreeChartRecordElement) element;
        // At index 0 there is no previous item, so null is returned.
        return e.itemIndex > 0 ? new JFreeChartRecordElement(graphDefinition, e.seriesIndex, e.itemIndex - 1, e.totalItems) : null;
    }

    @Override
    public GCLAElement getNext(GCLAElement element) {
        JFreeChartRecordElement e = (JFreeChartRecordElement) element;
        // E.g. with 5 items, index 3 moves to 4 and index 4 returns null.
        return e.itemIndex + 1 < e.totalItems ? new JFreeChartRecordElement(graphDefinition, e.seriesIndex, e.itemIndex + 1, e.totalItems) : null;
    }
}
