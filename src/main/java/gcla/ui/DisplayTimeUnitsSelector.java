/*
 * Menu for choosing the units and the time zone of the display time model in the context. build
 * replaces all items with two radio groups, one for units and one for zones, each item checked
 * when it matches the model. It runs at construction, whenever the context's model changes, and
 * each time the menu opens, so the checks reflect changes made elsewhere.
 */
package gcla.ui;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Menu of the time units and time zones of the display time model in the context.
 */
public final class DisplayTimeUnitsSelector extends JMenu {
    /**
     * Kept in a field so the lookup result, and with it the listener below, stays alive.
     */
    private final Lookup.Result<DisplayTimeModel> result = GCLAContext.lookupResult(DisplayTimeModel.class);

    //--------------------------------------------------------------------------

    public DisplayTimeUnitsSelector() {
        super("Time Units");
        // The items are built again each time the menu opens, so they show the current model.
        addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
                build();
            }

            @Override public void menuDeselected(MenuEvent e) {
            }

            @Override public void menuCanceled(MenuEvent e) {
            }
        });
        result.addLookupListener(new LookupListener() {
            @Override public void resultChanged(LookupEvent ev) {
                build();
            }
        });
        // First build, so the menu is enabled or disabled correctly before it is ever opened.
        build();
    }

    //--------------------------------------------------------------------------

    private void build() {
        // Drops the old items with their listeners, which refer to the model of the previous
        // build.
        removeAll();
        // Only the first model in the context is used; with none, the menu stays empty and
        // disabled.
        final DisplayTimeModel dtm = result.allInstances().isEmpty() ? null : result.allInstances().iterator().next();
        setEnabled(dtm != null);
        if (dtm == null) {
            return;
        }
        // Separate groups, so one unit and one zone can be checked at the same time.
        ButtonGroup units = new ButtonGroup();
        for (final DisplayTimeModel.Units u : DisplayTimeModel.Units.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(u.getDescription(), dtm.getUnits() == u);
            item.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    // Writes straight to the model; the next build shows the result.
                    dtm.setUnits(u);
                }
            });
            units.add(item);
            add(item);
        }
        addSeparator();
        ButtonGroup zones = new ButtonGroup();
        for (final DisplayTimeModel.TZone z : DisplayTimeModel.TZone.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(z.getDescription(), dtm.getTZone() == z);
            item.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    // A zone choice also sets the units to ABSOLUTE, so the units check moves
                    // there the next time the menu opens.
                    dtm.setUnits(DisplayTimeModel.Units.ABSOLUTE);
                    dtm.setTZone(z);
                }
            });
            zones.add(item);
            add(item);
        }
    }
}
