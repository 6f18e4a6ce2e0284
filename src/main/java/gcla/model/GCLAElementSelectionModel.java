package gcla.model;

import gcla.model.support.SimpleGCLAModel;

import java.util.Objects;

/**
 * The one selected element of the application, shared by every chart, table and action.
 */
public final class GCLAElementSelectionModel extends SimpleGCLAModel {

    private static final GCLAElementSelectionModel instance = new GCLAElementSelectionModel();

    private GCLAElement selected;

    private GCLAElementSelectionModel() {
    }

    public static GCLAElementSelectionModel getInstance() {
        return instance;
    }

    public GCLAElement getSelectedElement() {
        return selected;
    }

    /**
     * Fires only when the selection changes; an equal element keeps the current one.
     */
    public void setSelectedElement(GCLAElement element) {
        if (!Objects.equals(selected, element)) {
            selected = element;
            fireChange();
        }
    }

    public void clearSelection() {
        setSelectedElement(null);
    }

    /**
     * Tells the listeners that the element changed, when it is the selected one.
     */
    public void update(GCLAElement element) {
        if (element != null && element.equals(selected))
            fireChange();
    }
}
