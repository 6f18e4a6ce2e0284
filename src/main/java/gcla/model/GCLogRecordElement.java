/*
 * Wraps one parsed GC log record as a selectable element. It takes its time and line number from
 * the record and offers the record's phases and an info panel built from its log line.
 */
package gcla.model;

import gcla.model.spi.InfoPanelContentProvider;
import gcla.model.spi.PhasesInfoProvider;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.spi.GCLogRecord;

/**
 * An element for one parsed record. The info panel shows the record's log line, with a tooltip
 * describing the field under the mouse.
 */
public class GCLogRecordElement extends GCLAElement implements InfoPanelContentProvider, PhasesInfoProvider {

    protected final GCLogRecord record;

    public GCLogRecordElement(GCLogRecord record) {
        super(record.getEventTimestamp(), record.getLogLineNumber());
        this.record = record;
        // Putting the element in its own lookup lets code that searches the lookup for a content
        // or phases provider find this object.
        ic.add(this);
    }

    public GCLogRecord getGCLogRecord() {
        return record;
    }

    @Override
    public InfoPanelContentProvider.InfoPanelContent getInfoPanelContent() {
        return new InfoPanelContentProvider.InfoPanelContent() {
            @Override
            public String getAsHtml() {
                // The line is fetched from the log in the context on each call, and it is empty
                // when no log or line is found.
                return getRecordLogLine().trim();
            }

            @Override
            public String getTooltipAtChar(String plain, int idx) {
                return GCLogLineInfoProvider.getFieldDescriptionStringAtChar(plain, idx);
            }
        };
    }

    @Override
    public GCLogRecord.PhaseInfoList getPhases() {
        return record.getPhases();
    }
}
