/*
 * Parses and checks an address-range header value, keeping its two ends as numbers.
 */
package gclog.model.infotype;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A "... cache location" header value: the cache's address range, e.g.
 * "0x7f0e40000000-0x7f0e50000000".
 */
public final class CacheLocation {

    private static final Pattern FORMAT = Pattern.compile("0x(\\p{XDigit}+)\\s*-\\s*0x(\\p{XDigit}+)");

    private final long start;
    private final long end;

    public CacheLocation(String text) {
        Matcher m = FORMAT.matcher(text);
        if (!m.matches())
            throw new IllegalArgumentException("Value '" + text + "' is not an address range");
        // Unsigned parsing lets addresses with the top bit set fit in a long; e.g. "0x00FF -
        // 0x0100" is stored as 255 and 256 and printed back as "0xff-0x100".
        this.start = Long.parseUnsignedLong(m.group(1), 16);
        this.end = Long.parseUnsignedLong(m.group(2), 16);
    }

    @Override
    public String toString() {
        return String.format("0x%x-0x%x", start, end);
    }
}
