/*
 * Turns timestamps measured in milliseconds from the log start into display strings. Depending on
 * the chosen Units, that is a duration in seconds, minutes or hours, a week-to-millisecond
 * breakdown, or an absolute date-time in the chosen time zone. The model holds the units, the zone
 * choice and a ZoneId derived from that choice. Each setter updates this state and then fires a
 * change so views reformat.
 */
package gcla.model;

import gcla.model.support.SimpleGCLAModel;
import gcla.util.Utilities;

import gclog.model.api.Timestamp;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;

public class DisplayTimeModel extends SimpleGCLAModel {

    /**
     * Pattern for the SIMPLE absolute format: month abbreviation, day, then time with
     * milliseconds.
     */
    private static final String SIMPLE_FORMAT = "MMM dd HH:mm:ss.SSS";

    public enum TimeFormat {
        SIMPLE, ISO_ZONED_DATE_TIME;
    }

    public enum Units {
        /**
         * ABSOLUTE has no suffix because fromMillis returns null for it; convertToString formats
         * absolute times itself.
         */
        ABSOLUTE(null),
        SECONDS("sec."), MINUTES("min."), HOURS("h."),
        AUTO("");
        private final String suffix;

        private Units(final String suffix) {
            this.suffix = suffix;
        }

        public String getDescription() {
            return gclog.util.Utilities.toCamelCase(name().toLowerCase());
        }

        /**
         * Returns null for ABSOLUTE and AUTO; fromMillis calls it only for the other three units.
         */
        public TimeUnit toTimeUnit() {
            switch (this) {
                case SECONDS:
                    return TimeUnit.SECONDS;
                case MINUTES:
                    return TimeUnit.MINUTES;
                case HOURS:
                    return TimeUnit.HOURS;
            }
            return null;
        }

        /**
         * Shared by all constants and set once to grouping with exactly three fraction digits.
         */
        private final static NumberFormat format = Utilities.getNumberFormat();

        static {
            format.setGroupingUsed(true);
            format.setMaximumFractionDigits(3);
            format.setMinimumFractionDigits(3);
        }

        @SuppressWarnings("null")
        public String fromMillis(final long millis, final boolean with_suffix) {
            if (ABSOLUTE == this) {
                return null;
            } else if (AUTO == this) {
                // split the duration into weeks, days, hours, minutes, seconds and millis
                final StringBuilder sb = new StringBuilder();
                // Example: 90061001 ms gives ms=1, s=1, m=1, h=1, d=1, w=0, which prints as "1d
                // 01h 01m 01.001s".
                long remains = millis;
                final int ms = (int) (remains % 1000);
                remains /= 1000;
                final int s = (int) (remains % 60);
                remains /= 60;
                final int m = (int) (remains % 60);
                remains /= 60;
                final int h = (int) (remains % 24);
                remains /= 24;
                final int d = (int) (remains % 7);
                remains /= 7;
                final int w = (int) remains;

                if (w > 0)
                    sb.append(w).append("w ");
                // Days are printed whenever weeks are, even at zero, so exactly one week prints
                // "1w 0d 00h 00m 00.000s".
                if (w > 0 || d > 0)
                    sb.append(d).append("d ");

                sb.append(String.format("%02d", h)).append("h ");
                sb.append(String.format("%02d", m)).append("m ");
                sb.append(String.format("%02d", s)).append('.');
                sb.append(String.format("%03d", ms)).append('s');
                return sb.toString();
            } else {
                // The factor is the unit's length in milliseconds. For MINUTES it is 60000, so
                // 90000 ms formats as 1.5 with three fraction digits, and with_suffix adds "
                // min.".
                final double factor = toTimeUnit().toMillis(1l);
                final String res = format.format(millis / factor);
                return with_suffix ? res + " " + suffix : res;
            }
        }
    }

    public enum TZone {
        SYSTEM("Local System Time Zone"), FILE("Time Zone as in the GCLog"), UTC("UTC Time Zone");
        private final String descr;

        TZone(final String descr) {
            this.descr = descr;
        }

        /**
         * FILE takes its zone from the log found in GCLAContext; if there is no log or it has no
         * zone, the text ends after the description with no zone details. UTC always gets fixed
         * text, without a lookup.
         */
        public String getDescription() {
            final StringBuilder sb = new StringBuilder("Absolute Time: ");
            sb.append(descr);
            ZoneId zoneId = null;
            switch (this) {
                case SYSTEM:
                    zoneId = ZoneId.systemDefault();
                    break;
                case FILE:
                    final GCLog gclog = GCLAContext.lookup(GCLog.class);
                    if (gclog != null) {
                        final TimeZone timeZone = gclog.getTimeZone();
                        if (timeZone != null)
                            zoneId = ZoneId.of(timeZone.getID(), ZoneId.SHORT_IDS);
                    }
                    break;
            }
            if (this == UTC) {
                sb.append(" (Coordinated Universal Time, UTC)");
            } else if (zoneId != null) {
                final OffsetDateTime odt = OffsetDateTime.ofInstant(Instant.now(), zoneId);
                String offset = odt.getOffset().toString();
                // A zero offset prints as "Z" and becomes empty, leaving plain "UTC"; for example,
                // "+02:00" yields "UTC+02:00".
                if ("Z".equals(offset))
                    offset = "";
                sb.append(" (").append(zoneId.getDisplayName(TextStyle.FULL, Locale.US)).append(", UTC").append(offset).append(")");
            }
            return sb.toString();
        }
    }

    protected final TimeZone logTimeZone;
    protected final long start_ts_ms;
    protected Units units;
    protected TZone tzone;
    private ZoneId zoneId;

    /**
     * The absolute start time is stored once; relative timestamps are added to it when absolute
     * output is requested.
     */
    public DisplayTimeModel(final GCLog gcLog) {
        start_ts_ms = gcLog.getAbsoluteStartTimestamp().getInUnits(TimeUnit.MILLISECONDS);
        final TimeZone gcLogTimeZone = gcLog.getTimeZone();
        tzone = TZone.FILE;
        // Without a zone in the log, the model uses SYSTEM and the JVM default zone, so
        // logTimeZone is never null.
        if (gcLogTimeZone == null) {
            Logger.getLogger(DisplayTimeModel.class.getName()).log(Level.WARNING, "Cannot get TimeZone from {0} - falling back to the system time", gcLog.getName());
            tzone = TZone.SYSTEM;
            logTimeZone = TimeZone.getDefault();
        } else {
            tzone = TZone.FILE;
            logTimeZone = gcLogTimeZone;
        }
        units = Units.SECONDS;
        // Must run before first use so getZoneId does not return null.
        updateZoneId();
    }

    public String convertToString(final Timestamp ts, final TimeFormat format) {
        return convertToString(getUnits(), ts, format);
    }

    public String convertToString(final Units units, final Timestamp ts, final TimeFormat format) {
        final long millis = ts.getInUnits(TimeUnit.MILLISECONDS);
        // Only ABSOLUTE needs the log start and the zone; every other unit formats the relative
        // milliseconds directly.
        if (units == Units.ABSOLUTE) {
            final Instant instant = DateTimeUtils.toInstant(getAbsTime(millis));
            return format == TimeFormat.SIMPLE ? instant.atZone(getZoneId()).format(DateTimeFormatter.ofPattern(SIMPLE_FORMAT)) : instant.atZone(getZoneId()).format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
        } else
            return units.fromMillis(millis, true);
    }

    /**
     * Adds the relative offset to the log's start in epoch milliseconds.
     */
    private Date getAbsTime(final long millis) {
        return new Date(start_ts_ms + millis);
    }

    public final Units getUnits() {
        return units;
    }

    public final ZoneId getZoneId() {
        return zoneId;
    }

    public final TZone getTZone() {
        return tzone;
    }

    /**
     * The ZoneId is recomputed before listeners are notified, so they see the new zone.
     */
    public void setTZone(final TZone tzone) {
        this.tzone = tzone;
        updateZoneId();
        fireChange();
    }

    public void setUnits(final DisplayTimeModel.Units units) {
        this.units = units;
        fireChange();
    }

    /**
     * SHORT_IDS lets three-letter IDs from java.util.TimeZone resolve to region zones. FILE always
     * uses the zone captured in the constructor.
     */
    private void updateZoneId() {
        switch (tzone) {
            case SYSTEM:
                zoneId = ZoneId.systemDefault();
                break;
            case FILE:
                zoneId = ZoneId.of(logTimeZone.getID(), ZoneId.SHORT_IDS);
                break;
            case UTC:
                zoneId = ZoneId.of("UTC");
                break;
            default:
                // Reached only if TZone gains a constant this switch does not handle.
                throw new InternalError();
        }
    }
}
