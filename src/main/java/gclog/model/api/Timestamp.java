package gclog.model.api;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * An immutable point in time with nanosecond resolution: either a JVM uptime or, for absolute
 * times, nanoseconds since the epoch.
 */
public final class Timestamp implements Comparable<Timestamp> {

    /**
     * The date stamp the JVM writes before the uptime, e.g. "2020-08-28T10:00:12.345-0700".
     */
    private static final String ABSOLUTE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final long nanos;

    private Timestamp(long nanos) {
        this.nanos = nanos;
    }

    /**
     * Values beyond the long range of nanoseconds are clamped to it.
     */
    public static Timestamp of(double value, TimeUnit unit) {
        return new Timestamp((long) (value * unit.toNanos(1)));
    }

    public static Timestamp of(long value, TimeUnit unit) {
        return new Timestamp(unit.toNanos(value));
    }

    /**
     * Parses a decimal number of the given units, e.g. "12.345" seconds. Bad text throws
     * NumberFormatException.
     */
    public static Timestamp parse(CharSequence text, TimeUnit unit) {
        BigDecimal value = new BigDecimal(text.toString().trim());
        return new Timestamp(value.multiply(BigDecimal.valueOf(unit.toNanos(1))).longValue());
    }

    /**
     * Parses a date stamp in the form "yyyy-MM-dd'T'HH:mm:ss.SSSZ" into the time since the epoch.
     */
    public static Timestamp parseAbsoluteTime(CharSequence text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(ABSOLUTE_TIME_FORMAT, Locale.US);
        return of(format.parse(text.toString()).getTime(), TimeUnit.MILLISECONDS);
    }

    public Timestamp shift(double amount, TimeUnit unit) {
        return new Timestamp(nanos + (long) (amount * unit.toNanos(1)));
    }

    public double getAs(TimeUnit unit) {
        return (double) nanos / unit.toNanos(1);
    }

    /**
     * Whole units, truncated.
     */
    public long getInUnits(TimeUnit unit) {
        return unit.convert(nanos, TimeUnit.NANOSECONDS);
    }

    public static double delta(Timestamp end, Timestamp start, TimeUnit unit) {
        return (double) (end.nanos - start.nanos) / unit.toNanos(1);
    }

    @Override
    public int compareTo(Timestamp o) {
        return Long.compare(nanos, o.nanos);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Timestamp && ((Timestamp) obj).nanos == nanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(nanos);
    }

    /**
     * Seconds with millisecond digits, e.g. "12.345".
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%.3f", getAs(TimeUnit.SECONDS));
    }
}
