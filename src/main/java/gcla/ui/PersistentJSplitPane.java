package gcla.ui;

import gcla.api.GCLAConfig;
import gcla.model.support.GCLAPersistentModel;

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
        setDividerLocation(location);
        GCLAConfig.bind(this, DIVIDER_LOCATION_PROPERTY, new GCLAPersistentModel() {
            @Override public String getPersistentID() {
                return id;
            }

            @Override public String toExternalString() {
                return String.valueOf(getDividerLocation());
            }

            @Override public void initFromExternalString(String value) {
                try {
                    setDividerLocation(Integer.parseInt(value));
                } catch (NumberFormatException ex) {
                    // the default location is kept
                }
            }
        });
    }
}
