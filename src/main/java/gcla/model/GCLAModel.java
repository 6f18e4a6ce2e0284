package gcla.model;

import javax.swing.event.ChangeListener;

/**
 * A model that tells listeners when it changes.
 */
public interface GCLAModel {

    public void addChangeListener(ChangeListener listener);

    public void removeChangeListener(ChangeListener listener);
}
