/*
 * Static helpers for the Swing and JFreeChart side: a platform check, fresh number formats, a
 * message dialog whose second button opens a URL in the browser, a check box menu item bound to a
 * configuration flag, box-and-whisker statistics over the part of a time series inside a time
 * range, short suffixes for time units, and a clipboard copy. The class keeps no state and cannot
 * be instantiated, so each method stands alone.
 */
package gcla.util;

import gcla.api.GCLAConfig;
import gcla.model.spi.DataSeriesStatistics;

import gclog.model.api.TimeRange;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.jfree.data.statistics.BoxAndWhiskerCalculator;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

public final class Utilities {

    private Utilities() {
    }

    public static boolean isLinux() {
        // A missing os.name property reads as the empty string, so the check returns false rather
        // than failing.
        return System.getProperty("os.name", "").startsWith("Linux");
    }

    /**
     * A new format on every call, so callers may change it.
     */
    public static NumberFormat getNumberFormat() {
        return NumberFormat.getNumberInstance();
    }

    /**
     * Shows a message with two buttons, OK and one that opens the URL in the browser.
     */
    public static void showMessageWithURL(String title, String text, String linkText, String url, int optionType, Icon icon) {
        Object[] options = {"OK", linkText};
        // The returned index matches the options array: 0 for OK, 1 for the link button, and a
        // negative value when the dialog is closed, which opens nothing.
        int choice = JOptionPane.showOptionDialog(null, text, title, optionType, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
        if (choice == 1) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception ex) {
                // A browser that cannot be reached or a malformed URL is only logged as a warning,
                // and the caller is not told.
                Logger.getLogger(Utilities.class.getName()).log(Level.WARNING, "Cannot open " + url, ex);
            }
        }
    }

    /**
     * A check box item that shows and sets a flag of the configuration.
     */
    public static JMenuItem createGCLAPropertyActivationMenuItem(String label, final String property) {
        // The check state is read from the configuration only once, when the item is made; the
        // listener then writes each toggle back under the same property name.
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, GCLAConfig.isActive(property));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GCLAConfig.setActive(property, item.isSelected());
            }
        });
        return item;
    }

    /**
     * Statistics of the series values whose time, in nanoseconds, lies in the range, both ends
     * included; null when none does.
     */
    public static DataSeriesStatistics calculateStatistics(TimeSeries series, TimeRange range) {
        long start = range.getStart().getInUnits(TimeUnit.NANOSECONDS);
        long end = range.getEnd().getInUnits(TimeUnit.NANOSECONDS);
        List<Double> values = new ArrayList<>();
        for (Object o : series.getItems()) {
            TimeSeriesDataItem item = (TimeSeriesDataItem) o;
            // The item's time is its period's first millisecond, compared as is with the bounds;
            // items with a null value are left out of the statistics.
            long t = item.getPeriod().getFirstMillisecond();
            if (t >= start && t <= end && item.getValue() != null)
                values.add(item.getValue().doubleValue());
        }
        if (values.isEmpty())
            return null;
        // Sorting puts the minimum first and the maximum last for the constructor call below; e.g.
        // values 3, 1, 2 in range give min 1, max 3 and a count of 3.
        Collections.sort(values);
        BoxAndWhiskerItem box = BoxAndWhiskerCalculator.calculateBoxAndWhiskerStatistics(values);
        return new DataSeriesStatistics(values.get(0), values.get(values.size() - 1),
                box.getQ1().doubleValue(), box.getMean().doubleValue(), box.getMedian().doubleValue(), box.getQ3().doubleValue(),
                values.size(), box.getOutliers().size(),
                box.getMinRegularValue().doubleValue(), box.getMaxRegularValue().doubleValue());
    }

    /**
     * E.g. "ms" for milliseconds.
     */
    public static String getTimeUnitSuffix(TimeUnit unit) {
        switch (unit) {
            case NANOSECONDS:
                return "ns";
            case MICROSECONDS:
                return "\u00b5s";
            case MILLISECONDS:
                return "ms";
            case SECONDS:
                return "s";
            case MINUTES:
                return "min";
            case HOURS:
                return "h";
            default:
                // DAYS is the only TimeUnit constant the cases above leave, so it alone reaches
                // here.
                return "d";
        }
    }

    public static void copyTextToClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        // The selection is also passed as the clipboard owner, so no separate owner object is
        // kept.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
