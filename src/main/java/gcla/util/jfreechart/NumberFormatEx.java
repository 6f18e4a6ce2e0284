package gcla.util.jfreechart;

import gcla.util.Utilities;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Base of the axis formats: subclasses format doubles; longs are formatted as doubles and
 * nothing is parsed.
 */
public abstract class NumberFormatEx extends NumberFormat {

    private static final long serialVersionUID = 1L;

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double) number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        parsePosition.setErrorIndex(parsePosition.getIndex());
        return null;
    }

    /**
     * Formats with as many fraction digits as the unit size needs, e.g. 2 for 0.05, 0 for 10.
     */
    protected static String formatNumberForUnitSize(double number, double unitSize) {
        int digits = Math.max(0, -(int) Math.floor(Math.log10(unitSize)));
        NumberFormat nf = Utilities.getNumberFormat();
        nf.setMinimumFractionDigits(digits);
        nf.setMaximumFractionDigits(digits);
        return nf.format(number);
    }
}
