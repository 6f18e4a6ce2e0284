package gcla.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * What the main window shows in its content area. Its lookup holds the panel itself and what its
 * actions work on.
 */
public abstract class ContentPanel extends JPanel implements Lookup.Provider {
    protected final InstanceContent ic = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(ic);

    //--------------------------------------------------------------------------

    protected ContentPanel() {
        super(new BorderLayout());
        ic.add(this);
    }

    //--------------------------------------------------------------------------

    @Override public Lookup getLookup() {
        return lookup;
    }
}
