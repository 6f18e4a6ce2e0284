package gcla.ui;

import gcla.api.GCLAConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * A split pane whose divider location is kept in the configuration under its id.
 */
public final class PersistentJSplitPane extends JSplitPane {

    //--------------------------------------------------------------------------

    public PersistentJSplitPane(String id) {
        this(id, -1);
    }

    //--------------------------------------------------------------------------

    /**
     * @param location the divider location until one is stored; -1 for the preferred sizes
     */
    public PersistentJSplitPane(final String id, int location) {
        String stored = GCLAConfig.getProperty(id);
        try {
            if (stored != null) {
                location = Integer.parseInt(stored);
            }
        } catch (NumberFormatException ex) {
            // the default location is kept
        }
        setDividerLocation(location);
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
            @Override public void propertyChange(PropertyChangeEvent evt) {
                GCLAConfig.setProperty(id, String.valueOf(getDividerLocation()));
            }
        });
    }
}
