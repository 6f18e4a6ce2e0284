package gcla.util.jfreechart;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;

import gclog.model.api.Timestamp;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.text.FieldPosition;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.ui.RectangleEdge;

/**
 * The time axis of a chart. Its values are uptimes in nanoseconds; the label and the tick labels
 * show them as the display time model in the context says.
 */
public final class NumberAxisEx extends NumberAxis {

    private static final long serialVersionUID = 1L;

    private transient Shape labelBounds;

    public NumberAxisEx() {
        final DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
        setLabel(getTimeLabel(dtm));
        setAutoRangeIncludesZero(false);
        setNumberFormatOverride(new NumberFormatEx() {
            private static final long serialVersionUID = 1L;

            @Override
            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                Timestamp ts = Timestamp.of(number, TimeUnit.NANOSECONDS);
                TimeUnit unit = dtm.getUnits().toTimeUnit();
                if (unit == null)
                    return toAppendTo.append(dtm.convertToString(ts, DisplayTimeModel.TimeFormat.SIMPLE));
                double tickSize = getTickUnit().getSize() / unit.toNanos(1);
                return toAppendTo.append(formatNumberForUnitSize(ts.getAs(unit), tickSize));
            }
        });
    }

    /**
     * E.g. "Uptime (Seconds)", or "Time (UTC)" for absolute times.
     */
    public static String getTimeLabel(DisplayTimeModel dtm) {
        return dtm.getUnits() == DisplayTimeModel.Units.ABSOLUTE
                ? "Time (" + dtm.getZoneId() + ")"
                : "Uptime (" + dtm.getUnits().getDescription() + ")";
    }

    /**
     * Where the label was last drawn, in chart coordinates; null before it is drawn.
     */
    public Shape getLabelBounds() {
        return labelBounds;
    }

    @Override
    protected AxisState drawLabel(String label, Graphics2D g2, Rectangle2D plotArea, Rectangle2D dataArea,
            RectangleEdge edge, AxisState state) {
        double cursor = state.getCursor();
        AxisState result = super.drawLabel(label, g2, plotArea, dataArea, edge, state);
        // The label of a bottom axis is centred under the data area, below the tick labels.
        if (label != null && edge == RectangleEdge.BOTTOM) {
            FontMetrics fm = g2.getFontMetrics(getLabelFont());
            int width = fm.stringWidth(label);
            labelBounds = new Rectangle2D.Double(dataArea.getCenterX() - width / 2.0,
                    cursor + getLabelInsets().getTop(), width, fm.getHeight());
        }
        return result;
    }
}
