/*
 * Draws the series of one GraphDefinition as JFreeChart XY lines and item shapes, and merges
 * points that fall in the same pixel column so that dense data stays cheap to draw. At the start
 * of each plot draw, initialise refreshes the shape provider and returns a StateImpl. During the
 * line pass, drawPrimaryLineAsPath feeds each screen point into that state, which builds and then
 * flushes the series path. During the shape pass, drawSecondaryPass paints item shapes and
 * registers their tooltip entities. drawAnnotations adds the selection line, phase bands,
 * marklines and the selection dot; the shape pass and the markline pass share the renderer's
 * prev_x for pixel deduplication.
 */
package gcla.util.jfreechart;

import gcla.api.GCLAConfig;
import gcla.graphs.DataSeries;
import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphTooltipProvider;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.spi.PhasesInfoProvider;
import gcla.ui.Markline;
import gcla.util.Utilities;

import gclog.model.api.Timestamp;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;
import gclog.util.GCLARecordList;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.ObjectUtils;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.xy.XYDataset;

/**
 * Each instance is bound to one graph definition and one mode, and equals and hashCode compare
 * these two.
 */
public final class GCLAChartRenderer extends XYLineAndShapeRenderer {

    /**
     * SLIDER draws thin lines without shapes and skips all annotations; only MAIN draws markline
     * labels; PREVIEW otherwise behaves like MAIN.
     */
    public enum GCLAChartRendererMode {

        MAIN, PREVIEW, SLIDER
    };
    /**
     * A 6-pixel circle centred on the origin, used for the selection dot and as the legend shape.
     */
    private static final Shape selectionShape = new Ellipse2D.Double(-3, -3, 6, 6);
    /**
     * A 4-pixel circle, returned whenever no GC-type-specific shape applies.
     */
    private static final Shape defaultItemShape = new Ellipse2D.Double(-2, -2, 4, 4);
    /**
     * A thin stroke with 9-unit dashes and 9-unit gaps, used only for the red selection line.
     */
    private static final Stroke dashedStroke = new BasicStroke(
            0.3f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_BEVEL,
            0.0f,
            new float[]{9.0f},
            0.0f);
    private final GraphDefinition graphDefinition;
    private final GCLAChartRendererMode mode;
    /**
     * The visible categories are read from it on every background annotation pass, so visibility
     * changes apply at the next repaint.
     */
    private final MarksModel.MarksCategoryModel logMarklinesVisibilityModel;
    private final MarksModel marksModel;
    private final ChartElementShapeProviderImpl elementShapeProvider;
    /**
     * Phase bands pick a colour by phase index modulo 7, so the eighth phase reuses the first
     * colour.
     */
    private static final Color phaseColors[] = {
        Color.decode("#FFC0CB"), Color.decode("#ADFF2F"), Color.decode("#E6E6FA"), Color.decode("#00FFFF"),
        Color.decode("#FFA07A"), Color.decode("#FFD700"), Color.decode("#FFA500")};

    /**
     * The shape provider scans the graph data here, so the record types present at construction
     * decide whether GC-specific shapes can ever apply.
     */
    GCLAChartRenderer(GraphDefinition graphDefinition, GCLAChartRendererMode mode) {
        this.graphDefinition = graphDefinition;
        this.mode = mode;
        marksModel = GCLAContext.lookup(MarksModel.class);
        elementShapeProvider = new ChartElementShapeProviderImpl(graphDefinition);

        logMarklinesVisibilityModel = marksModel.getCategoriesModel();
        // This makes the superclass route line drawing through drawPrimaryLineAsPath, which this
        // class overrides to merge points.
        setDrawSeriesLineAsPath(true);
    }

    /**
     * Called at the start of each plot draw. It re-reads the shape configuration flag, so toggling
     * it takes effect on the next repaint. It returns a StateImpl, and drawPrimaryLineAsPath
     * depends on getting that type when it casts the state.
     */
    @Override
    public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea,
            XYPlot plot, XYDataset data, PlotRenderingInfo info) {
        elementShapeProvider.initialise();
        return new StateImpl(info);
    }

    /**
     * Setting a series colour also sets its stroke and its line and shape visibility for the mode.
     * The paint itself is stored without notifying listeners.
     */
    @Override
    public void setSeriesPaint(int idx, Paint paint) {
        super.setSeriesPaint(idx, paint, false);
        setSeriesLinesVisible(idx, true);
        if (mode == GCLAChartRendererMode.SLIDER) {
            setSeriesStroke(idx, new BasicStroke(1.0f));
            setSeriesShapesVisible(idx, false);
        } else {
            setSeriesStroke(idx, new BasicStroke(1.2f));
            setSeriesShapesVisible(idx, true);
        }
    }

    /**
     * The dot is filled only when its translated bounds touch the clip rectangle.
     */
    private void drawSelectionPoint(Graphics2D g2, double x, double y) {
        Rectangle cb = g2.getClipBounds();
        Shape shape = ShapeUtils.createTranslatedShape(selectionShape, x, y);
        if (cb.intersects(shape.getBounds())) {
            g2.setPaint(Color.black);
            g2.fill(shape);
        }
    }

    /**
     * The domain axis holds nanosecond values, so a timestamp is converted to nanoseconds before
     * it is mapped to screen x.
     */
    private double timestampToXCoord(Timestamp timestamp, Rectangle2D dataArea, ValueAxis domainAxis) {
        double ns = timestamp.getAs(TimeUnit.NANOSECONDS);
        RectangleEdge edge = getPlot().getDomainAxisEdge();
        return domainAxis.valueToJava2D(ns, dataArea, edge);
    }

    /**
     * For each phase at least one pixel wide, fills a translucent band the full height of the clip
     * and registers a ChartEntity. That entity's tooltip is an HTML table of all phases with their
     * durations, with the current phase highlighted.
     */
    private void drawPhases(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis, PhasesInfoProvider infoProvider,
            PlotRenderingInfo info) {
        Rectangle cb = g2.getClipBounds();
        int cidx = 0;
        GCLogRecord.PhaseInfoList phases = infoProvider.getPhases();
        EntityCollection entityCollection = info.getOwner().getEntityCollection();

        String units = " " + Utilities.getTimeUnitSuffix(phases.getTimeUnits());
        StringBuilder sb = new StringBuilder();
        sb.append("<html><b>").append(phases.getDescription()).append("</b><hr>");
        sb.append("<table cellpadding='0' border='0'>");
        // The length of the shared header is remembered so that each phase's tooltip restarts from
        // the header by truncating the builder.
        final int init_len = sb.length();
        final NumberFormat nf = Utilities.getNumberFormat();
        // Durations show exactly three fraction digits, so 1.5 formats as 1.500, with a
        // locale-dependent separator.
        nf.setMinimumFractionDigits(3);
        nf.setMaximumFractionDigits(3);

        for (GCLogRecord.PhaseInfo curr_phase : phases) {
            final double phase_start_x = timestampToXCoord(curr_phase.start, dataArea, domainAxis);
            final double phase_end_x = timestampToXCoord(curr_phase.end, dataArea, domainAxis);
            // Phases narrower than one pixel get no band or entity. cidx still advances at the
            // bottom of the loop, so each phase keeps the colour of its position.
            if ((phase_end_x - phase_start_x) >= 1.0) {
                sb.setLength(init_len);
                for (GCLogRecord.PhaseInfo p : phases) {
                    double duration = Timestamp.delta(p.end, p.start, phases.getTimeUnits());
                    // The phase being drawn is found by equals, and its row gets the coloured font
                    // and bullet markers.
                    boolean curr = p.equals(curr_phase);
                    final String hls = curr ? "<font color='#774422'>" : "";
                    final String hle = curr ? "</font>" : "";
                    final String marker = curr ? "&#8226;" : "";
                    sb.append("<tr>");
                    sb.append("<td>").append(marker).append("</td>");
                    sb.append("<td align='left'>");
                    sb.append(hls).append(p.name).append(hle);
                    sb.append("</td>");
                    sb.append("<td align='right' style='padding: 0px 0px 0px 10px'>");
                    sb.append(hls).append(nf.format(duration)).append(units).append(hle);
                    sb.append("</td>");
                    sb.append("<td>").append(marker).append("</td>");
                    sb.append("</tr>");
                }
                sb.append("</table></html>");
                String tooltip = sb.toString();

                // Drawing happens on a copy, so the translation and the 30% alpha composite do not
                // leak into g2.
                Graphics2D tmp = (Graphics2D) g2.create();
                tmp.translate(phase_start_x, cb.y);
                tmp.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                tmp.setPaint(phaseColors[cidx % phaseColors.length]);
                Rectangle2D.Double fill = new Rectangle2D.Double(0, 0, phase_end_x - phase_start_x, cb.height);
                tmp.fill(fill);
                tmp.dispose();

                // The fill rectangle was drawn at the origin of the translated copy, so it is
                // shifted by the same offset to make the hotspot match the band on screen.
                Shape entityShape = ShapeUtils.createTranslatedShape(fill, phase_start_x, cb.y);
                ChartEntity entity = new ChartEntity(entityShape, tooltip);
                entityCollection.add(entity);
            }
            cidx++;
        }
    }

    /**
     * Draws a red dashed vertical line over the clip height at the selected element's timestamp.
     * When phase drawing is enabled in the configuration and the element supplies phases, the
     * bands are drawn after the line, on top of it.
     */
    private void drawSelectionLine(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis,
            GCLAElement elem, PlotRenderingInfo info) {
        Rectangle cb = g2.getClipBounds();
        Graphics2D tmp = (Graphics2D) g2.create();
        double x = timestampToXCoord(elem.getTimestamp(), dataArea, domainAxis);

        tmp.translate(x, cb.y);
        tmp.setPaint(Color.red);
        tmp.setStroke(dashedStroke);
        tmp.drawLine(0, 0, 0, cb.height);
        tmp.dispose();

        if (GCLAConfig.isActive(GCLAConfig.PROPERTY_DRAW_EVENT_PHASES) && elem instanceof PhasesInfoProvider) {
            drawPhases(g2, dataArea, domainAxis, (PhasesInfoProvider) elem, info);
        }
    }

    /**
     * Takes the record from the graph definition by series and item index, so the dataset's
     * indexing must match the graph data's.
     */
    private Shape getShape(int series, int item) {
        GCLogRecord record = graphDefinition.getGraphData().get(series).getData().get(item);
        return elementShapeProvider.getItemShape(record);
    }

    /**
     * Draws the item's shape and registers its entity, skipping items that
     * fall on the same pixel as the previously drawn one.
     */
    @Override
    protected void drawSecondaryPass(Graphics2D g2, XYPlot plot, XYDataset dataset,
            int pass, int series, int item, ValueAxis domainAxis, Rectangle2D dataArea,
            ValueAxis rangeAxis, CrosshairState crosshairState, EntityCollection entities) {

        final double x_value = dataset.getXValue(series, item);
        final double y_value = dataset.getYValue(series, item);
        // An item with a NaN coordinate gets no shape or entity, and prev_x and prev_y are left
        // unchanged.
        if (Double.isNaN(y_value) || Double.isNaN(x_value)) {
            return;
        }

        RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
        RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
        double x = domainAxis.valueToJava2D(x_value, dataArea, xAxisLocation);
        double y = rangeAxis.valueToJava2D(y_value, dataArea, yAxisLocation);

        // Drop points that are close to each other.
        // Most points are closer to each other than 1 pixel
        if (((int) prev_x) != ((int) x) || (((int) prev_y) != ((int) y))) {
            // Only the integer parts are compared: points at (10.2, 5.9) and (10.8, 5.1) both map
            // to pixel (10, 5), so the second is skipped. The previous point is updated even when
            // the shape turns out hidden or outside the data area.
            prev_x = x;
            prev_y = y;

            if (getItemShapeVisible(series, item)) {
                Shape shape = getShape(series, item);
                shape = ShapeUtils.createTranslatedShape(shape, x, y);

                // The hotspot registered below is the same translated shape that is painted.
                if (shape.intersects(dataArea)) {
                    g2.setPaint(getItemPaint(series, item));
                    g2.setStroke(DEFAULT_OUTLINE_STROKE);
                    g2.fill(shape);

                    // Entities are built here directly, because addEntity is overridden to throw.
                    if (entities != null && this.getItemCreateEntity(series, item)) {
                        entities.add(new XYItemEntityEx(shape, dataset, series, item));
                    }
                }
            }
        }
    }

    /**
     * Integer pixel position of the last drawn item. drawMarklines also writes prev_x. prev_x is
     * reset when a series pass or the marklines start, so a series does not start on the pixel of
     * the previous series' last item.
     */
    private double prev_x, prev_y;

    /**
     * Converts the item to screen coordinates and passes it to the state, including NaN values,
     * which the state treats as a gap. At the pass's last item, it flushes any pending column,
     * draws the built path, and clears the state for the next series.
     */
    @Override
    protected void drawPrimaryLineAsPath(XYItemRendererState state, Graphics2D g2, XYPlot plot,
            XYDataset dataset, int pass, int series, int item, ValueAxis domainAxis, ValueAxis rangeAxis,
            Rectangle2D dataArea) {


        double x_val = dataset.getXValue(series, item);
        double y_val = dataset.getYValue(series, item);
        double x = domainAxis.valueToJava2D(x_val, dataArea, plot.getDomainAxisEdge());
        double y = rangeAxis.valueToJava2D(y_val, dataArea, plot.getRangeAxisEdge());

        StateImpl s = (StateImpl) state;
        s.process(x, y);
        // The last item index is set by the superclass state when the series pass starts.
        if (item == s.getLastItemIndex()) {
            s.processLast();
            drawFirstPassShape(g2, pass, series, item, s.seriesPath);
            s.reset();
        }
    }

    /**
     * Called once per layer. Superclass annotations are drawn first. Nothing more is drawn without
     * rendering info, because the entity collection comes from it.
     */
    @Override
    public void drawAnnotations(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis,
            ValueAxis rangeAxis, Layer layer, PlotRenderingInfo info) {
        super.drawAnnotations(g2, dataArea, domainAxis, rangeAxis, layer, info);
        if (mode == GCLAChartRendererMode.SLIDER || !graphDefinition.hasData() || info == null) {
            return;
        }

        GCLAElement selectedElement = GCLAElementSelectionModel.getInstance().getSelectedElement();
        EntityCollection entities = info.getOwner().getEntityCollection();
        // A selected Mark gets no selection line or dot; marks appear only through the markline
        // pass below.
        if (selectedElement != null && !(selectedElement instanceof Mark)) {
            switch (layer) {
                case BACKGROUND:
                    drawSelectionLine(g2, dataArea, domainAxis, selectedElement, info);
                    break;
                case FOREGROUND:
                    if (selectedElement instanceof JFreeChartRecordElement) {
                        JFreeChartRecordElement elem = (JFreeChartRecordElement) selectedElement;
                        // Only the renderer of the graph that owns the selected record draws the
                        // dot; every graph still draws the background selection line.
                        if (elem.graphDefinition == graphDefinition) {
                            // The dot takes y from the plot dataset at the element's stored
                            // indices, and x from the element's timestamp.
                            double val = getPlot().getDataset().getYValue(elem.seriesIndex, elem.itemIndex);
                            double selection_x = timestampToXCoord(selectedElement.getTimestamp(), dataArea, domainAxis);
                            double selection_y = rangeAxis.valueToJava2D(val, dataArea, getPlot().getRangeAxisEdge());
                            drawSelectionPoint(g2, selection_x, selection_y);
                        }
                    }
                    break;
            }
        }

        // Marklines are drawn on the background layer only. prev_x is reset first, so the first
        // mark is not dropped because of a pixel left over from series drawing. It is not reset
        // between categories, so a mark on the same pixel as one from an earlier category is
        // skipped.
        if (layer == Layer.BACKGROUND) {
            prev_x = Integer.MIN_VALUE;
            for (String category : logMarklinesVisibilityModel.getVisibleCategories()) {
                drawMarklines(g2, dataArea, domainAxis,
                        marksModel.getMarks(category),
                        entities);
            }
        }
    }

    /**
     * For each mark not on the previous mark's pixel, draws a one-pixel vertical line and
     * registers a Markline entity. In MAIN mode with a visible label, the line carries a
     * pennant-shaped tab holding the label text.
     */
    private void drawMarklines(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis,
            Iterable<? extends Mark> marks, EntityCollection entities) {
        // Translations are applied to a copy. The clip and axis edge are read once for all marks.
        Graphics2D g = (Graphics2D) g2.create();
        Rectangle cb = g2.getClipBounds();
        RectangleEdge edge = getPlot().getDomainAxisEdge();
        try {
            for (Mark mark : marks) {
                double ns = mark.getTimestamp().getAs(TimeUnit.NANOSECONDS);

                double x = domainAxis.valueToJava2D(ns, dataArea, edge);
                if (((int) prev_x) != ((int) x)) {
                    // Marks left of the data area are skipped without updating prev_x, so the next
                    // mark is still compared with the last one drawn.
                    if (x < dataArea.getMinX()) {
                        continue;
                    }

                    prev_x = x;
                    Shape s;
                    g.translate(x, cb.y);
                    if (mode == GCLAChartRendererMode.MAIN && Markline.isLabelVisible(mark)) {
                        String text = mark.getLabel();
                        g.setFont(Markline.AttributesProvider.getLabelFont(mark));
                        FontMetrics fm = g.getFontMetrics();
                        Rectangle r = fm.getStringBounds(text, g).getBounds();
                        // The tab polygon runs down the one-pixel line and out along a tab
                        // r.height+2 tall, with a V notch on the right. For example, with label
                        // bounds of 40x12, the tab reaches x=52, is 14 tall, and has its notch
                        // vertex at (47, 7).
                        s = new Polygon(
                                new int[]{0, 0, 1, 1, r.width + 12, r.width + 7, r.width + 12, 0},
                                new int[]{0, cb.height, cb.height, r.height + 2, r.height + 2,
                                    (r.height / 2) + 1, 0, 0},
                                8);
                        g.setPaint(Markline.AttributesProvider.getLineColor(mark));
                        g.fill(s);
                        g.setPaint(Markline.AttributesProvider.getLabelColor(mark));
                        g.drawString(text, 4, r.height - 2);
                        // The hotspot has the same outline, but its line part is widened to span x
                        // from -3 to 6 so that it is easier to hover.
                        s = new Polygon(
                                new int[]{-3, -3, 6, 6, r.width + 12, r.width + 7, r.width + 12, -3},
                                new int[]{0, cb.height, cb.height, r.height + 2, r.height + 2,
                                    (r.height / 2) + 1, 0, 0},
                                8);
                    } else {
                        // Without a label, the hotspot is a 6-pixel-wide strip around the
                        // one-pixel line.
                        s = new Rectangle2D.Double(-3, 0, 6, cb.height);
                        g.setPaint(Markline.AttributesProvider.getLineColor(mark));
                        g.fill(new Rectangle2D.Double(0, 0, 1, cb.height));
                    }
                    // The translation is undone so that the next mark is positioned from the
                    // unshifted origin.
                    g.translate(-x, -cb.y);
                    // The local hotspot is moved to screen position (x, cb.y), matching where it
                    // was drawn.
                    AffineTransform tr = AffineTransform.getTranslateInstance(x, cb.y);
                    entities.add(new Markline(tr.createTransformedShape(s), mark));
                }
            }
        } finally {
            // The copy is disposed even if reading a mark throws.
            g.dispose();
        }
    }

    /**
     * Every series uses the selection circle in the legend, not its per-item shape.
     */
    @Override
    public Shape getLegendShape(int series) {
        return selectionShape;
    }

    /**
     * Any superclass path that reaches this method fails at once; entities are created only in
     * drawSecondaryPass.
     */
    @Override
    protected final void addEntity(EntityCollection entities, Shape hotspot, XYDataset dataset,
            int series, int item, double entityX, double entityY) {
        throw new InternalError("Should not be called");
    }

    String getXLabel() {
        return graphDefinition.getXLabel();
    }

    String getYLabel() {
        return graphDefinition.getYLabel();
    }

    /**
     * Two renderers are equal when the superclass fields match and they share the same graph
     * definition and mode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GCLAChartRenderer)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        GCLAChartRenderer that = (GCLAChartRenderer) obj;
        return ObjectUtils.equal(graphDefinition, that.graphDefinition)
                && ObjectUtils.equal(mode, that.mode);
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, using a multiplier of 19.
        int hash = super.hashCode();
        hash = 19 * hash + Objects.hashCode(graphDefinition);
        hash = 19 * hash + Objects.hashCode(mode);
        return hash;
    }

    /**
     * Chooses item shapes by GC record kind: a circle for nto records and a square for old ones,
     * with nto checked first; every other record gets the default circle. applicable is fixed at
     * construction, while active is recomputed at each initialise.
     */
    private static class ChartElementShapeProviderImpl implements ChartElementShapeProvider<GCLogRecord> {

        /**
         * The same 6-pixel circle geometry as the selection dot, with a square of the same size
         * for old records.
         */
        private final Shape ntoShape = new Ellipse2D.Double(-3, -3, 6, 6);
        private final Shape oldShape = new Rectangle2D.Double(-3, -3, 6, 6);
        private final boolean applicable;
        private boolean active = false;

        public ChartElementShapeProviderImpl(GraphDefinition gd) {
            boolean hasGCRecords = false;
            for (DataSeries ds : gd.getGraphData()) {
                GCLARecordList<GCLogRecord> records = ds.getData();
                // Only the first record of each series is checked. One matching series is enough
                // to make the provider applicable.
                if (!records.isEmpty() && records.get(0) instanceof GCRecord) {
                    hasGCRecords = true;
                }
            }
            applicable = hasGCRecords;
        }

        @Override
        public Shape getItemShape(GCLogRecord record) {
            // While inactive, every record falls through to the default shape.
            if (active && record instanceof GCRecord) {
                GCRecord gcInfo = (GCRecord) record;
                if (gcInfo.isNto()) {
                    return ntoShape;
                }
                if (gcInfo.isOld()) {
                    return oldShape;
                }
            }
            return defaultItemShape;
        }

        private void initialise() {
            active = applicable && GCLAConfig.isActive(GCLAConfig.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES);
        }
    }

    /**
     * The tooltip is not stored in the entity. It is computed from the graph's tooltip provider
     * each time it is requested.
     */
    private class XYItemEntityEx extends XYItemEntity {

        public XYItemEntityEx(Shape area, XYDataset dataset, int series, int item) {
            super(area, dataset, series, item, null, null);
        }

        @Override
        public String getToolTipText() {
            GraphTooltipProvider tooltipProvider = graphDefinition.getTooltipProvider();
            if (tooltipProvider == null) {
                return null;
            }
            // The cast requires the plot's range axis to be a NumberAxis.
            NumberAxis rangeAxis = (NumberAxis) getPlot().getRangeAxis();
            double size = rangeAxis.getTickUnit().getSize();
            // Fraction digits come from the tick size: a tick of 0.05 gives floor(-1.30) = -2, so
            // 2 digits; a tick of 250 gives floor(2.40) = 2, so -2, which is passed on unchanged.
            int valueFractionDigits = -(int) Math.floor(Math.log10(size));
            return tooltipProvider.getTooltip(getSeriesIndex(), getItem(), valueFractionDigits);
        }
    }

    /**
     * Builds the series path, merging consecutive points in the same integer x column into one
     * vertical segment from the column's minimum y to its maximum y. Its prev_x and prev_y are
     * separate from the renderer's fields of the same names.
     */
    private class StateImpl extends XYLineAndShapeRenderer.State {

        private double prev_x;
        private double prev_y;
        private double prev_min_y;
        /**
         * These starting bounds are overwritten when a point opens a new column. After a reset or
         * a gap, prev_x is Integer.MIN_VALUE, so the next good point always opens a new column.
         */
        private double prev_max_y = Float.MIN_VALUE;
        private boolean multiple_points_on_same_x;

        public StateImpl(PlotRenderingInfo info) {
            super(info);
            prev_min_y = Float.MAX_VALUE;
        }

        /**
         * Runs before every pass, and resets the renderer's prev_x as well, so neither pass skips
         * a series' first item because of the previous series.
         */
        @Override
        public void startSeriesPass(XYDataset dataset, int series, int firstItem, int lastItem, int pass, int passCount) {
            super.startSeriesPass(dataset, series, firstItem, lastItem, pass, passCount);
            GCLAChartRenderer.this.prev_x = Integer.MIN_VALUE;
            reset();
        }

        /**
         * For example, the points (10.1, 50), (10.6, 40), (10.9, 60) and (11.2, 55) give:
         * moveTo(10.1, 50); lineTo(10.6, 40); merge 60 into column 10; then moveTo(10.6, 40),
         * lineTo(10.6, 60), moveTo(10.6, 60), lineTo(11.2, 55).
         */
        private void process(double x, double y) {
            if (Double.isNaN(x) || Double.isNaN(y)) {
                setLastPointGood(false);
            } else {
                if (isLastPointGood()) {
                    // Drop points that are close to each other. Most points are closer to each other than 1 pixel
                    if (((int) prev_x) != ((int) x)) {
                        if (multiple_points_on_same_x) {
                            // The column's extent is drawn as a separate subpath at the column's
                            // first x, and the pen returns to the column's last y before the line
                            // continues.
                            seriesPath.moveTo(prev_x, prev_min_y);
                            seriesPath.lineTo(prev_x, prev_max_y);
                            seriesPath.moveTo(prev_x, prev_y);
                        }
                        seriesPath.lineTo(x, y);
                        prev_x = x;
                        prev_min_y = y;
                        prev_max_y = y;
                        multiple_points_on_same_x = false;
                    } else {
                        // prev_y is written only here, so it always holds the last y of a merged
                        // column when the column is flushed.
                        prev_y = y;
                        prev_max_y = Math.max(prev_max_y, y);
                        prev_min_y = Math.min(prev_min_y, y);
                        multiple_points_on_same_x = true;
                    }
                } else {
                    // The column left before the gap is flushed, and this point starts afresh,
                    // as the first point of a series does.
                    processLast();
                    multiple_points_on_same_x = false;
                    prev_x = Integer.MIN_VALUE;
                    seriesPath.moveTo(x, y);
                }
                setLastPointGood(true);
            }
        }

        /**
         * Draws a pending column's vertical extent without continuing the line. It is used at the
         * end of a pass and before a gap.
         */
        private void processLast() {
            if (multiple_points_on_same_x) {
                seriesPath.moveTo(prev_x, prev_min_y);
                seriesPath.lineTo(prev_x, prev_max_y);
            }
        }

        /**
         * Clears both the merge state and the path. It runs after each drawn path and at each
         * series pass start.
         */
        private void reset() {
            multiple_points_on_same_x = false;
            prev_x = Integer.MIN_VALUE;
            seriesPath.reset();
        }
    }
}
