/*
 * Turns the GraphsDescription annotations on a subclass into GraphDefinition objects.
 * getGraphsDefinition reads the annotations of the runtime class. For each GraphDescription,
 * createDefinition reflects each series' record field, wraps it in a GCLogDataConverterImpl for
 * unit conversion and text formatting, and asks the GCLog for the matching records. The resulting
 * series then share one tooltip provider, which shows time and value differences against the chart
 * element currently selected. A static initializer registers a FieldAccessor, so chart record
 * elements can reach the reflected field behind a series.
 */
package gcla.graphs;

import gcla.api.GCLAConfig;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.util.Utilities;
import gcla.util.jfreechart.JFreeChartRecordElement;

import gclog.model.api.GCLogRecordInfoProvider;
import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Base class for classes annotated by {@linkplain gcla.graphs.GraphsDescription} 
 * annotations.  This class is hidden implementation detail of graph generation 
 * algorithm.
 * 
 */
public abstract class GraphsDefinitionProvider {

    static {
        // Runs once, when this class is initialized, before any definition is built.
        JFreeChartRecordElement.GraphsDefinitionProviderAccessor.setInstance(new FieldAccessor());
    }

    /**
     * Generate series of graphs defined by 
     * @GraphsDescription annotations.
     * 
     * @param gcLog GCLog source to use as a graph data provider.
     */
    public Collection<? extends GraphDefinition> getGraphsDefinition(GCLog gcLog) {        
        // getClass returns the concrete subclass, so it is the subclass's annotations that are
        // read.
        Class<? extends GraphsDefinitionProvider> providerClass = getClass();
        List<GraphDefinition> result = new LinkedList<>();
        for (Annotation descriptions : providerClass.getAnnotations()) {
            if (descriptions instanceof GraphsDescription) {
                GraphsDescription gd = (GraphsDescription) descriptions;
                for (GraphDescription description : gd.value()) {
                    // A new GraphCategory is built from the same GraphsDescription for each graph
                    // it lists.
                    result.add(createDefinition(gcLog, new GraphCategory(gd), description));
                }
            }
        }
        return result;
    }

    private GraphDefinition createDefinition(GCLog gcLog, GraphCategory category, GraphDescription descr) {
        GraphSeries[] series = descr.series();
        List<DataSeries> graphData = new ArrayList<>(series.length);

        // A series whose field is not found is logged and skipped. graphData can then be shorter
        // than the annotation array, and later series indices shift down.
        for (GraphSeries ser : series) {
            Class<? extends GCLogRecord> klass = ser.source();
            String fieldName = ser.field();
            try {
                // getField finds only public fields, including inherited ones.
                Field fld = klass.getField(fieldName);
                GCLogUnits sourceUnits = GCLogRecordInfoProvider.getFieldUnits(fld);
                GCLogUnits targetUnits = ser.inUnits();
                GCLogDataConverter converter = new GCLogDataConverterImpl(fld, ser, sourceUnits, targetUnits);
                // An empty filter_field selects the filter-string lookup; otherwise records are
                // matched by that field and filter_value.
                GCLARecordList<GCLogRecord> data = ser.filter_field().isEmpty()
                                              ? gcLog.getData(klass, converter, ser.filter())
                                              : gcLog.getData(klass, converter, ser.filter_field(), ser.filter_value());
                DataSeries ds = new DataSeries(ser.label(), ser.color(), ser.func(), data, converter);
                graphData.add(ds);
            } catch (NoSuchFieldException ex) {
                Logger.getLogger(GraphsDefinitionProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        GCLogRecordLabelConverter labelConverter = null;
        // DefaultLabelConverter marks that no converter was given, which leaves labelConverter
        // null. A converter that fails to instantiate is logged and also leaves it null.
        if (descr.labelconverter() != GraphDescription.DefaultLabelConverter.class) {
            try {
                labelConverter = descr.labelconverter().newInstance();
            } catch (InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(GraphsDefinitionProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // The tooltip provider shares the same list, so tooltip series indices follow graphData
        // after any skipped series.
        GraphTooltipProvider tooltipProvider = new GraphTooltipProviderImpl(graphData);

        return new GraphDefinition(category, descr, graphData, labelConverter, tooltipProvider);
    }

    /**
     * Reads one reflected field from each record, converts it from the field's units to the
     * requested units, and formats it as text.
     */
    static class GCLogDataConverterImpl implements GCLogDataConverter {
        protected final Field fld;
        protected final GraphSeries ser;
        protected final GCLogUnits sourceUnits;
        protected final GCLogUnits targetUnits;

        /**
         * For non-integer fields, each getValueAsText call resets this format's fraction digits,
         * and that setting stays in effect for later uses such as the tooltip's difference values.
         */
        private final NumberFormat valueFormat;
        private final boolean isIntegerValue;

        public GCLogDataConverterImpl(Field fld, GraphSeries ser, GCLogUnits sourceUnits, GCLogUnits targetUnits) {
            this.fld = fld;
            this.ser = ser;
            this.sourceUnits = sourceUnits;
            this.targetUnits = targetUnits;
            
            // Worked out once per series, because the field type never changes.
            isIntegerValue = isIntegerType(fld);
            valueFormat = Utilities.getNumberFormat();
        }

        @Override
        public String getValueAsText(GCLogRecord record, int valueFractionDigits) {
            if (!isIntegerValue) {
                // Integer fields keep the default format. Other fields get at least 3 fraction
                // digits: a request for 1 becomes 3, so 12.5 prints as 12.500 followed by the
                // units.
                valueFractionDigits = Math.max(3, valueFractionDigits);
                valueFormat.setMaximumFractionDigits(valueFractionDigits);
                valueFormat.setMinimumFractionDigits(valueFractionDigits);
            }
            Double value = getValue(record);
            return valueFormat.format(value) + " " + getValueUnits();
        }

        @Override
        public Double getValue(GCLogRecord record) {
            Double value = record.getDoubleValue(fld);
            // A record with no value for the field gives null, which is passed on without
            // conversion.
            return value == null ? null :
                    sourceUnits.convertTo(value, targetUnits);
        }

        @Override
        public final GCLogUnits getValueUnits() {
            // When the series asks for no particular units, the field's own units are reported.
            return targetUnits == GCLogUnits.UNSPECIFIED ? sourceUnits : targetUnits;
        }

        private boolean isIntegerType(Field fld) {
            // Only the primitive int, long and short types count as integers; boxed types and byte
            // are formatted as decimals.
            return fld.getType() == Integer.TYPE || fld.getType() == Long.TYPE || fld.getType() == Short.TYPE;
        }
    }

    private static class GraphTooltipProviderImpl implements GraphTooltipProvider {

        private final List<DataSeries> graphData;
        /**
         * One format is shared by all instances; it is used only for item numbers.
         */
        private static final NumberFormat nf = Utilities.getNumberFormat();

        public GraphTooltipProviderImpl(List<DataSeries> graphData) {
            this.graphData = graphData;
        }

        @Override
        public String getTooltip(int seriesIndex, int itemIndex, int valueFractionDigits) {
            // seriesIndex indexes graphData, and itemIndex indexes that series' record list.
            DataSeries ds = graphData.get(seriesIndex);
            GCLogRecord record = ds.getData().get(itemIndex);
            GCLogDataConverterImpl c = (GCLogDataConverterImpl)ds.getConverter();
            String valueUnits = c.getValueUnits().toString();
            
            Timestamp recordTime = record.getEventTimestamp();
            Double recordValue = c.getValue(record);

            StringBuilder sb = new StringBuilder("<html>");
            sb.append(ds.getLabel());
            if (record instanceof GCRecord) {
                sb.append(" <font color=#aaaaaa>[")
                        .append(((GCRecord)record).type)
                        .append("]</font>");
            }
            sb.append("<hr>");
            sb.append("<table cellpadding='0' border='0'>");
            String value = c.getValueAsText(record, valueFractionDigits);
            
            DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
            DisplayTimeModel.Units units = dtm.getUnits();
            // A difference between two times is a duration, so ABSOLUTE display is replaced by
            // AUTO when formatting it.
            if (DisplayTimeModel.Units.ABSOLUTE == units) {
                units = DisplayTimeModel.Units.AUTO;
            }
            GCLAElement selection = GCLAElementSelectionModel.getInstance().getSelectedElement();
            JFreeChartRecordElement sel = selection instanceof JFreeChartRecordElement
                    ? (JFreeChartRecordElement)selection : null;
            
            // Differences are shown only when the selected element is a chart record from the same
            // series and is not the hovered record itself. GCLogDataConverterImpl does not
            // override equals, so the same series means the very same converter object.
            if (sel != null && c.equals(getConverter(sel)) && !record.equals(sel.getGCLogRecord())) {

                GCLogRecord selRecord = sel.getGCLogRecord();
                Timestamp selTime = selRecord.getEventTimestamp();
                Double selValue = c.getValue(selRecord);
                
                // For example, a record at 1500 ms with the selection at 1200 ms gives 300 and is
                // shown as +300. A negative difference carries its own minus sign, so only "+" is
                // added.
                long tdiff = recordTime.getInUnits(TimeUnit.MILLISECONDS) - selTime.getInUnits(TimeUnit.MILLISECONDS);
                String tsign = tdiff >= 0 ? "+" : "";
                sb.append(String.format("<tr><th>Time:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td><td>(%s%s)</td></tr>",
                        dtm.convertToString(recordTime, DisplayTimeModel.TimeFormat.SIMPLE),
                        tsign, units.fromMillis(tdiff, true)));

                double vdiff = recordValue - selValue;
                String vsign = vdiff >= 0 ? "+" : "";
                // With a zero selected value the percentage would be infinite or NaN, so only the
                // absolute difference is shown. Otherwise, a value of 150 against a selected 100
                // gives 150*100/100-100 = +50.00%.
                if (selValue != 0.0) {
                    double percent = recordValue*100.0/selValue - 100.0;

                    sb.append(String.format("<tr><th>Value:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td><td>(%s%s %s, %s%.2f%%)</td></tr>",
                            value, vsign, c.valueFormat.format(vdiff), valueUnits, vsign, percent));
                } else {
                    sb.append(String.format("<tr><th>Value:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td><td>(%s%s %s)</td></tr>",
                            value, vsign, c.valueFormat.format(vdiff), valueUnits));
                }
                if (GCLAConfig.isActive(GCLAConfig.PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP)) {
                    // Both indices belong to the same series here, so their difference counts the
                    // items between them; item numbers are shown starting at 1.
                    int idiff = itemIndex - sel.itemIndex;
                    String isign = idiff >= 0 ? "+" : "";
                    sb.append(String.format("<tr><th style='padding: 10px 0px 0px 0px'><font color=#555555>Item#:</font></th>"+
                    "<td align='right' style='padding: 10px 10px 0px 10px'><font color=#555555>%s</font></td>" +
                    "<td style='padding: 10px 0px 0px 0px'><font color=#555555>(%s%s)</font></td></tr>",
                            nf.format(itemIndex + 1),
                            isign, nf.format(idiff)
                    ));
                }
            } else {
                sb.append(String.format("<tr><th>Time:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td></tr><tr><th>Value:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td></tr>",
                        dtm.convertToString(recordTime, DisplayTimeModel.TimeFormat.SIMPLE), value));
                if (GCLAConfig.isActive(GCLAConfig.PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP)) {
                    sb.append(String.format("<tr><th style='padding: 10px 0px 0px 0px'><font color=#555555>Item#:</font></th>"+
                    "<td style='padding: 10px 10px 0px 10px'; align='right'><font color=#555555>%s</font></td></tr>", 
                            nf.format(itemIndex + 1)));
                }

            }
            sb.append("</table>");

            return sb.toString();
        }
        
        /**
         * Finds the converter of the selected element's series through its graph definition; any
         * other kind of element gives null, which never equals a converter.
         */
        private GCLogDataConverter getConverter(GCLAElement info) {
            if (info instanceof JFreeChartRecordElement) {
                JFreeChartRecordElement elem = (JFreeChartRecordElement)info;
                return elem.graphDefinition.getGraphData().get(elem.seriesIndex).getConverter();
            }
            return null;
        }
    }

    /**
     * Gives chart elements the reflected field of a series, but only for converters built by this
     * class; any other converter yields null.
     */
    private static class FieldAccessor extends JFreeChartRecordElement.GraphsDefinitionProviderAccessor {

        @Override
        protected Field getField(GraphDefinition graphDefinition, int seriesIndex) {
            DataSeries series = graphDefinition.getGraphData().get(seriesIndex);
            GCLogDataConverter converter = series.getConverter();
            if (converter instanceof GCLogDataConverterImpl) {
                return ((GCLogDataConverterImpl) converter).fld;
            } else  {
                return null;    // might be for a custom converter
            }
        }
    }
}
