/*
 * Holds one shared flag that chooses between all graphs and favourites only, kept in step with two
 * radio menu items. A click on an item sets the flag through setFavoritesOnly, which fires
 * listeners. Loading saved text sets the flag and the selected item without firing.
 */
package gcla.model;

import gcla.model.support.GCLAPersistentModel;
import gcla.model.support.SimpleGCLAModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

/**
 * Whether the graph tree lists all graphs or only the favorites. The two menu items show and set
 * the choice.
 */
public final class GraphsSelectorModel extends SimpleGCLAModel implements GCLAPersistentModel {

    public static final JRadioButtonMenuItem allGraphs = new JRadioButtonMenuItem("All Graphs", true);
    public static final JRadioButtonMenuItem favoriteGraphs = new JRadioButtonMenuItem("Favorite Graphs");

    private static final GraphsSelectorModel model = new GraphsSelectorModel();

    private boolean favoritesOnly;

    static {
        // The group makes the two items exclusive, so reading favoriteGraphs alone tells which one
        // the user picked.
        ButtonGroup group = new ButtonGroup();
        group.add(allGraphs);
        group.add(favoriteGraphs);
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.setFavoritesOnly(favoriteGraphs.isSelected());
            }
        };
        allGraphs.addActionListener(listener);
        favoriteGraphs.addActionListener(listener);
    }

    private GraphsSelectorModel() {
    }

    public static GraphsSelectorModel getModel() {
        return model;
    }

    public boolean isFavoritesOnly() {
        return favoritesOnly;
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        if (this.favoritesOnly != favoritesOnly) {
            this.favoritesOnly = favoritesOnly;
            (favoritesOnly ? favoriteGraphs : allGraphs).setSelected(true);
            fireChange();
        }
    }

    @Override
    public String getPersistentID() {
        return "GraphsSelector";
    }

    @Override
    public String toExternalString() {
        return favoritesOnly ? "favorites" : "all";
    }

    @Override
    public void initFromExternalString(String value) {
        // Any text other than "favorites", null included, means all graphs.
        favoritesOnly = "favorites".equals(value);
        (favoritesOnly ? favoriteGraphs : allGraphs).setSelected(true);
    }
}
