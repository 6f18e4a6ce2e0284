package gcla.ui;

import gcla.marks.MarksModel;
import gcla.model.GCLAContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Toolbar button that shows or hides the marklines of each mark category on the charts.
 */
public final class VisibleMarklinesSelector extends JButton {
    private final Lookup.Result<MarksModel> result = GCLAContext.lookupResult(MarksModel.class);

    //--------------------------------------------------------------------------

    public VisibleMarklinesSelector() {
        super(new ImageIcon(VisibleMarklinesSelector.class.getResource("/gcla/resources/marklines.png")));
        setToolTipText("Show or Hide Marklines");
        putClientProperty("autoscale", Boolean.TRUE);
        result.addLookupListener(new LookupListener() {
            @Override public void resultChanged(LookupEvent ev) {
                setEnabled(!result.allInstances().isEmpty());
            }
        });
        setEnabled(!result.allInstances().isEmpty());
        addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                showPopup();
            }
        });
    }

    //--------------------------------------------------------------------------

    private void showPopup() {
        final MarksModel.MarksCategoryModel model = result.allInstances().iterator().next().getCategoriesModel();
        JPopupMenu menu = new JPopupMenu();
        Set<String> categories = new TreeSet<>(model.getAllCategories());
        for (final String category : categories) {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(category, model.isVisible(category));
            item.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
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
        menu.show(this, 0, getHeight());
    }
}
