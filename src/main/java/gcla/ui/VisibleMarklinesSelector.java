/*
 * Builds the popup of the marklines button from the marks model: one check item per category,
 * sorted by name, each switching that category's visibility, then Show All and Hide All. With no
 * categories, a single disabled No Marks item stands in their place.
 */
package gcla.ui;

import gcla.marks.MarksModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Toolbar button that shows or hides the marklines of each mark category on the charts.
 */
public final class VisibleMarklinesSelector extends ContextPopupButton<MarksModel> {

    //--------------------------------------------------------------------------

    public VisibleMarklinesSelector() {
        super("marklines.png", "Show or Hide Marklines", MarksModel.class);
    }

    //--------------------------------------------------------------------------

    @Override protected void addItems(JPopupMenu menu, MarksModel marksModel) {
        final MarksModel.MarksCategoryModel model = marksModel.getCategoriesModel();
        // The TreeSet sorts by String order, so capitals come before lower case, and drops
        // duplicates.
        Set<String> categories = new TreeSet<>(model.getAllCategories());
        for (final String category : categories) {
            // Each item starts from the visibility at the time the menu is built.
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(category, model.isVisible(category));
            item.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    // isSelected already reflects the toggle the click made.
                    model.setVisible(category, item.isSelected());
                }
            });
            menu.add(item);
        }
        if (categories.isEmpty()) {
            JMenuItem none = new JMenuItem("No Marks");
            none.setEnabled(false);
            menu.add(none);
        } else {
            menu.addSeparator();
            // menu.add returns the item it adds, so the listener attaches to it directly.
            menu.add(new JMenuItem("Show All")).addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    model.setAllVisible(true);
                }
            });
            menu.add(new JMenuItem("Hide All")).addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    model.setAllVisible(false);
                }
            });
        }
    }
}
