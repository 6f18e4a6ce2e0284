package gcla.model;

import gclog.model.api.Timestamp;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Something that can be selected: it stands for a line of the log at a point in time. Its lookup
 * holds what the user interface needs to show it and to move from it to its neighbours.
 */
public abstract class GCLAElement implements Lookup.Provider {

    protected final InstanceContent ic = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(ic);
    private final Timestamp timestamp;
    private final int lineNo;

    public GCLAElement(Timestamp timestamp, int lineNo) {
        this.timestamp = timestamp;
        this.lineNo = lineNo;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public int getLogLineNumber() {
        return lineNo;
    }

    /**
     * The element's line of the log in the context; empty when there is none.
     */
    public String getRecordLogLine() {
        GCLog gcLog = GCLAContext.lookup(GCLog.class);
        CharSequence line = gcLog == null ? null : gcLog.getLine(lineNo);
        return line == null ? "" : line.toString();
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }
}
