/*
 * Wraps the GC log record at one series and item of a graph definition as a selectable chart
 * element, and adds the graph's selection controller to the inherited ic. getAsText gives a
 * one-line label for the point. getInfoPanelContent renders the record's source log line as HTML,
 * with the charted field and the fields it depends on in bold. The field behind a series comes
 * from a GraphsDefinitionProviderAccessor, which must be registered once through setInstance
 * before getInfoPanelContent first runs.
 */
package gcla.util.jfreechart;

import gcla.graphs.DataSeries;
import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.GCLogRecordElement;
import gcla.model.spi.InfoPanelContentProvider;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.api.Timestamp;
import gclog.parser.spi.GCLogDataConverter;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.StringTokenizer;

public final class JFreeChartRecordElement extends GCLogRecordElement {

    public final int totalItems;
    public final int itemIndex;
    public final int seriesIndex;
    public final GraphDefinition graphDefinition;

    JFreeChartRecordElement(GraphDefinition graphDefinition, int seriesIndex, int itemIndex, int totalItems) {
        // The wrapped record is looked up from the graph definition, so the indexes must address
        // an existing item of that series.
        super(graphDefinition.getRecord(seriesIndex, itemIndex));
        this.graphDefinition = graphDefinition;
        this.seriesIndex = seriesIndex;
        this.itemIndex = itemIndex;
        this.totalItems = totalItems;
        ic.add(JFreeChartElementSelectionController.get(graphDefinition));
    }

    @Override
    public InfoPanelContentProvider.InfoPanelContent getInfoPanelContent() {
        final Field fld = GraphsDefinitionProviderAccessor.getInstance().getField(graphDefinition, seriesIndex);
        return new JFreeChartRecordElement.InfoPanelContentImpl(fld);
    }
    
    /**
     * Builds text of the form "label: [zoned ISO time; value]", taking the value text from the
     * series' converter applied to this record.
     */
    public String getAsText() {
        DataSeries series = graphDefinition.getGraphData().get(seriesIndex);
        Timestamp eventTimestamp = this.record.getEventTimestamp();
        DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
        GCLogDataConverter converter = series.getConverter();
        
        StringBuilder text = new StringBuilder();
        text.append(series.getLabel()).append(": [");
        text.append(dtm.convertToString(eventTimestamp, DisplayTimeModel.TimeFormat.ISO_ZONED_DATE_TIME)).append("; ");
        text.append(converter.getValueAsText(record, 4)).append("]");
        return text.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof JFreeChartRecordElement) {
            final JFreeChartRecordElement that = (JFreeChartRecordElement) obj;
            return this.seriesIndex == that.seriesIndex && this.itemIndex == that.itemIndex
                    && this.graphDefinition.getID() == that.graphDefinition.getID();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes item index, series index and graph definition with the usual 7/79 multiply-and-add
        // scheme.
        int hash = 7;
        hash = 79 * hash + this.itemIndex;
        hash = 79 * hash + this.seriesIndex;
        hash = 79 * hash + Objects.hashCode(this.graphDefinition);
        return hash;
    }
    
    private class InfoPanelContentImpl implements InfoPanelContentProvider.InfoPanelContent {
        
        private final Field fld;

        public InfoPanelContentImpl(Field fld) {
            this.fld = fld;
        }

        @Override
        public String getAsHtml() {
            // The source line is fetched by the record's log line number, and an empty string is
            // returned when the log has no such line.
            GCLog gcLog = GCLAContext.lookup(GCLog.class);
            CharSequence cs = gcLog.getLine(record.getLogLineNumber());
            if (cs == null) {
                return "";
            }
            String line = cs.toString().trim();

            // The values list starts after the first ": " followed by '['. If the first ": " is
            // not followed by '[', the next one is tried and field numbering starts at 2 instead
            // of 1. For example, "A: B: [x y]" uses the second separator. A line with no such
            // separator comes back unchanged.
            int word_idx = 1;
            int p1 = line.indexOf(": ");
            if (p1<0) {
                return line;
            }
            if (line.charAt(p1+2)!='[') {
                p1 = line.indexOf(": ", p1+2);
                word_idx = 2;
            }
            if (p1<0 || line.charAt(p1+2)!='[') {
                return line;
            }
            // bold the selected field's value; values it is derived from are bold and marked with '*'
            StringBuilder sb = new StringBuilder(line.substring(0,p1+3));
            int p2 = p1+3;
            // Each colon gets a space inserted before it, so "a:b" splits into the tokens "a" and
            // ":b". Each token is then found again in the original line, and the text between
            // tokens is copied from the line as it was, which keeps the original spacing.
            StringTokenizer st = new StringTokenizer(line.substring(p2).replaceAll(":", " :") , " ");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                p1 = line.indexOf(token, p2);
                sb.append(line.substring(p2, p1));
                // Each token takes the next word index, and that index selects its field
                // description within the line.
                GCLogLineInfoProvider.GCLogFieldDescription fd = GCLogLineInfoProvider.getFieldDescription(line, word_idx++);
                // Tokens with no description or no header marker are copied as they are.
                if (fd == null || fd.getFieldHeaderMarker() == null) {
                    sb.append(token);
                } else {
                    if (fld.equals(fd.getField())) {
                        sb.append("<b>").append(token).append("</b>");
                    } else if (record.isFieldDependsOn(fld, fd.getField())) {
                        sb.append("<b>").append(token).append("</b>");
                        sb.append('*');
                    } else {
                        sb.append(token);
                    }
                }
                // Moving p2 past the token keeps the next indexOf search from matching text that
                // is already emitted.
                p2 = p1+token.length();
            }
            return sb.toString();
        }

        @Override
        public String getTooltipAtChar(String plain, int idx) {
            String tooltip = GCLogLineInfoProvider.getFieldDescriptionStringAtChar(plain, idx);
            if (tooltip!=null && tooltip.contains("*")) {
                tooltip = tooltip.replace("*", "") + "<br><font color='gray'><i>The selected value on the chart is derived from this field</i></font>";
            }
            return tooltip;
        }
    }
    
    
    /**
     * Holds the one registered implementation that maps a graph definition and series index to the
     * GC log field that series plots.
     */
    public abstract static class GraphsDefinitionProviderAccessor {
        
        private static volatile JFreeChartRecordElement.GraphsDefinitionProviderAccessor INSTANCE;
        
        /**
         * When nothing is registered yet, GraphsDefinitionProvider is loaded and initialized,
         * which lets its static initialization call setInstance. If it still has not, an
         * IllegalStateException is thrown.
         */
        private static JFreeChartRecordElement.GraphsDefinitionProviderAccessor getInstance() {
            if (INSTANCE == null) {
                try {
                    Class.forName(GraphsDefinitionProvider.class.getName());
                }
                catch (ClassNotFoundException e) {
                 //ignore
                }
                if (INSTANCE == null) {
                    throw new IllegalStateException("Accessor not set");
                }
            }
            return INSTANCE;
        }
        
        /**
         * Rejects null and any second registration, so the instance is set at most once.
         */
        public static void setInstance(GraphsDefinitionProviderAccessor instance) {
            if (instance == null) throw new IllegalArgumentException();
            if (INSTANCE != null) throw new IllegalStateException("Accessor already set");
            INSTANCE = instance;
        }
        
        protected abstract Field getField(GraphDefinition gd, int seriesIdx);
    }
}
