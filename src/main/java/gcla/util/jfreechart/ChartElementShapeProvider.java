package gcla.util.jfreechart;

import java.awt.Shape;

/**
 * Chooses the shape a chart draws for an item.
 */
public interface ChartElementShapeProvider<T> {

    public Shape getItemShape(T element);
}
