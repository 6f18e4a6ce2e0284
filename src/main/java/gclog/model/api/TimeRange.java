package gclog.model.api;

import java.util.concurrent.TimeUnit;

/**
 * An immutable range of time between two timestamps.
 */
public final class TimeRange {

    private final Timestamp start;
    private final Timestamp end;

    public TimeRange(Timestamp start, Timestamp end) {
        this.start = start;
        this.end = end;
    }

    public TimeRange(long start, long end, TimeUnit unit) {
        this(Timestamp.of(start, unit), Timestamp.of(end, unit));
    }

    public Timestamp getStart() {
        return start;
    }

    public Timestamp getEnd() {
        return end;
    }

    /**
     * The bounds in nanoseconds, e.g. "[1000 - 2500]". Differs for ranges that differ, so it can
     * serve as a cache key.
     */
    @Override
    public String toString() {
        return "[" + start.getInUnits(TimeUnit.NANOSECONDS) + " - " + end.getInUnits(TimeUnit.NANOSECONDS) + "]";
    }
}
