/*
 * A toolbar button tied to the first instance of a type in the application context. A lookup
 * listener keeps it enabled exactly while the context holds an instance, and each click builds a
 * new popup menu for that instance through the subclass's addItems.
 */
package gcla.ui;

import gcla.model.GCLAContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Toolbar button for a model in the context: enabled while the context holds one, it shows a menu
 * of choices for it.
 */
abstract class ContextPopupButton<T> extends JButton {
    /**
     * Held in a field for the button's life, since a NetBeans lookup result that is no longer
     * referenced can be collected and then stops reporting changes.
     */
    private final Lookup.Result<T> result;

    //--------------------------------------------------------------------------

    ContextPopupButton(String icon, String tooltip, Class<T> type) {
        // The icon comes from the classpath under /gcla/resources; a missing file gives a null
        // URL, and the ImageIcon constructor throws on it.
        super(new ImageIcon(ContextPopupButton.class.getResource("/gcla/resources/" + icon)));
        setToolTipText(tooltip);
        putClientProperty("autoscale", Boolean.TRUE);
        result = GCLAContext.lookupResult(type);
        result.addLookupListener(new LookupListener() {
            @Override public void resultChanged(LookupEvent ev) {
                setEnabled(!result.allInstances().isEmpty());
            }
        });
        // Set once here as well, because the listener only reports later changes.
        setEnabled(!result.allInstances().isEmpty());
        addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new JPopupMenu();
                // The action only fires while the button is enabled, so the result holds at least
                // one instance here; the first is used.
                addItems(menu, result.allInstances().iterator().next());
                // Shows the menu at the button's bottom-left corner, just below it.
                menu.show(ContextPopupButton.this, 0, getHeight());
            }
        });
    }

    //--------------------------------------------------------------------------

    protected abstract void addItems(JPopupMenu menu, T model);
}
