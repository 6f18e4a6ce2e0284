package gcla.model.spi;

import gcla.model.GCLAElement;

/**
 * Knows the neighbours of the elements it is found with, for moving the selection.
 */
public interface SelectionController {

    /**
     * @return the element before this one, or null when it is the first
     */
    public GCLAElement getPrevious(GCLAElement element);

    /**
     * @return the element after this one, or null when it is the last
     */
    public GCLAElement getNext(GCLAElement element);
}
