/*
 * Toolbar button whose popup lists each series of the context's PlotSeriesVisibilityModel as a
 * checkbox. Ticking or unticking one writes to that series' info, and the graph applies the change
 * through the model's listeners.
 */
package gcla.ui;

import gcla.model.PlotSeriesVisibilityModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

/**
 * Toolbar button that shows or hides the series of the shown graph.
 */
public final class PlotSeriesSelector extends ContextPopupButton<PlotSeriesVisibilityModel> {

    //--------------------------------------------------------------------------

    public PlotSeriesSelector() {
        super("series.png", "Show or Hide Series", PlotSeriesVisibilityModel.class);
    }

    //--------------------------------------------------------------------------

    @Override protected void addItems(JPopupMenu menu, PlotSeriesVisibilityModel model) {
        // ContextPopupButton calls this for every click, so the checkboxes always start from the
        // model's current visibility.
        for (final PlotSeriesVisibilityModel.SeriesInfo info : model.getSeriesInfoData()) {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(info.getLabel(), info.isVisible());
            item.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    // The checkbox has already toggled when the action fires, so isSelected is the
                    // new state.
                    info.setVisible(item.isSelected());
                }
            });
            menu.add(item);
        }
    }
}
