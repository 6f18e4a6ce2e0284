package gclog.model.infotype;

import java.util.regex.Pattern;

/**
 * The "tsc" header value: the time stamp counter frequency in MHz, optionally followed by
 * details, e.g. "2893.202 MHz invariant".
 */
public final class TSCInfo {

    private static final Pattern FORMAT = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*MHz\\b.*");

    private final String text;

    public TSCInfo(String text) {
        if (!FORMAT.matcher(text).matches())
            throw new IllegalArgumentException("Value '" + text + "' does not start with a frequency in MHz");
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
