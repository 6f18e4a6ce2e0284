package gclog.model.infotype;

import java.util.regex.Pattern;

/**
 * The "ncpus" header value: the number of CPUs, optionally followed by details, e.g.
 * "8 (4 cores, 2 threads per core)".
 */
public final class CPUInfo {

    private static final Pattern FORMAT = Pattern.compile("(\\d+)(\\s.*)?");

    private final String text;

    public CPUInfo(String text) {
        if (!FORMAT.matcher(text).matches())
            throw new IllegalArgumentException("Value '" + text + "' does not start with the number of CPUs");
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
