package gcla.marks;

import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.spi.SelectionController;

import java.util.Iterator;
import java.util.SortedSet;

/**
 * Moves from a mark to the neighbouring marks of its category, in log line order.
 */
public final class MarksSelectionController implements SelectionController {

    private static final MarksSelectionController instance = new MarksSelectionController();

    private MarksSelectionController() {
    }

    public static MarksSelectionController getInstance() {
        return instance;
    }

    @Override
    public GCLAElement getPrevious(GCLAElement element) {
        SortedSet<Mark> before = getMarks(element).headSet((Mark) element);
        return before.isEmpty() ? null : before.last();
    }

    @Override
    public GCLAElement getNext(GCLAElement element) {
        // The tail set starts with the mark itself.
        Iterator<Mark> it = getMarks(element).tailSet((Mark) element).iterator();
        if (it.hasNext())
            it.next();
        return it.hasNext() ? it.next() : null;
    }

    private static SortedSet<Mark> getMarks(GCLAElement element) {
        MarksModel model = GCLAContext.lookup(MarksModel.class);
        return model == null ? MarksModel.EMPTY : model.getMarks(((Mark) element).getCategory());
    }
}
