package gcla.model;

import gcla.model.support.SimpleGCLAModel;

import gclog.model.api.TimeRange;

/**
 * A range selected within a whole range of time.
 */
public class TimeRangeSelectionModel extends SimpleGCLAModel {

    private final TimeRange all;
    private TimeRange selection;

    public TimeRangeSelectionModel(TimeRange all) {
        this.all = all;
        this.selection = all;
    }

    /**
     * The whole range the selection is made in.
     */
    public TimeRange getTimeRange() {
        return all;
    }

    public synchronized TimeRange getSelection() {
        return selection;
    }

    /**
     * Fires when the range differs from the selected one.
     */
    public void setSelection(TimeRange range) {
        synchronized (this) {
            if (range.getStart().equals(selection.getStart()) && range.getEnd().equals(selection.getEnd()))
                return;
            selection = range;
        }
        fireChange();
    }

    public void selectAll() {
        setSelection(all);
    }

    /**
     * The part of the log's time that the charts show.
     */
    public static final class VisibleTimeRangeModel extends TimeRangeSelectionModel {

        public VisibleTimeRangeModel(GCLog gcLog) {
            super(gcLog.getTimeRange());
        }
    }
}
