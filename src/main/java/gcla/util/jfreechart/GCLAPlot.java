package gcla.util.jfreechart;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * The plot of a graph chart. Slider charts show no axes. Charts with a legend label their value
 * axis, and keep a legend item for every series, hidden ones too, so that a click on the item
 * can show the series again.
 */
public final class GCLAPlot extends XYPlot {

    private static final long serialVersionUID = 1L;

    private final boolean hasLegend;

    public GCLAPlot(boolean forSlider, boolean hasLegend) {
        super(null, new NumberAxis(), new NumberAxis(), null);
        this.hasLegend = hasLegend;
        getDomainAxis().setVisible(!forSlider);
        getRangeAxis().setVisible(!forSlider);
    }

    void init(XYDataset dataset, GCLAChartRenderer renderer) {
        setDataset(dataset);
        setRenderer(renderer);
        if (hasLegend) {
            getRangeAxis().setLabel(renderer.getYLabel());
            setFixedLegendItems(renderer.getLegendItems());
        }
    }
}
