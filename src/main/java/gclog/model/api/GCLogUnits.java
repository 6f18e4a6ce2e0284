package gclog.model.api;

/**
 * Units of GC log values. Values convert between units of the same kind; UNSPECIFIED converts
 * nothing.
 */
public enum GCLogUnits {

    UNSPECIFIED("", null, 1),
    BYTES("B", "size", 1),
    MEGABYTES("MB", "size", 1024 * 1024),
    MICROSECONDS("\u00b5s", "time", 1),
    MILLISECONDS("ms", "time", 1000);

    private final String label;
    private final String kind;
    private final double factor;

    private GCLogUnits(String label, String kind, double factor) {
        this.label = label;
        this.kind = kind;
        this.factor = factor;
    }

    /**
     * For example, 1048576 BYTES is 1.0 MEGABYTES. Converting to or from UNSPECIFIED returns the
     * value unchanged; units of different kinds throw IllegalArgumentException.
     */
    public double convertTo(double value, GCLogUnits target) {
        if (this == UNSPECIFIED || target == UNSPECIFIED || this == target)
            return value;
        if (!kind.equals(target.kind))
            throw new IllegalArgumentException("Cannot convert " + this + " to " + target);
        return value * factor / target.factor;
    }

    /**
     * The label shown after values, e.g. "MB".
     */
    @Override
    public String toString() {
        return label;
    }
}
