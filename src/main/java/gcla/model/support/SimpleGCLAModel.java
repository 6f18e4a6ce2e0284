package gcla.model.support;

import gcla.model.GCLAModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A model that notifies its change listeners, on the thread that changed it. The event's source
 * is the model.
 */
public class SimpleGCLAModel implements GCLAModel {

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners) {
            listener.stateChanged(event);
        }
    }
}
