package gcla;

import gcla.graphs.GraphDefinition;
import gcla.model.api.PlotDataProvider;
import gcla.util.jfreechart.JFreeChartSupport;

import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartUtils;

/**
 * Writes one PNG chart per graph with data, named as HTMLDumper lists it. Existing files of those
 * names are overwritten.
 */
final class PNGDumper {

    private PNGDumper() {
    }

    static void dump(PlotDataProvider plotDataProvider, String dirName, int width, int height) throws IOException {
        File dir = new File(dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dirName);
        }
        for (int i = 0; i < plotDataProvider.getGraphsCount(); i++) {
            GraphDefinition gd = plotDataProvider.getGraphDefinition(i);
            if (gd.hasData()) {
                File file = new File(dir, gd.getDefaultSaveAsFileName() + ".png");
                ChartUtils.saveChartAsPNG(file, JFreeChartSupport.createXYGraph(gd, false, true).getChart(), width, height);
            }
        }
    }
}
