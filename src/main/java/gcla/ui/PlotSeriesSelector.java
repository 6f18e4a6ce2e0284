package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.PlotSeriesVisibilityModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Toolbar button that shows or hides the series of the shown graph.
 */
public final class PlotSeriesSelector extends JButton {
    private final Lookup.Result<PlotSeriesVisibilityModel> result = GCLAContext.lookupResult(PlotSeriesVisibilityModel.class);

    //--------------------------------------------------------------------------

    public PlotSeriesSelector() {
        super(new ImageIcon(PlotSeriesSelector.class.getResource("/gcla/resources/series.png")));
        setToolTipText("Show or Hide Series");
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
        JPopupMenu menu = new JPopupMenu();
        for (final PlotSeriesVisibilityModel.SeriesInfo info : result.allInstances().iterator().next().getSeriesInfoData()) {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(info.getLabel(), info.isVisible());
            item.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    info.setVisible(item.isSelected());
                }
            });
            menu.add(item);
        }
        menu.show(this, 0, getHeight());
    }
}
