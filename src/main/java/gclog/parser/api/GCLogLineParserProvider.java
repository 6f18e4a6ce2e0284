/*
 * Indexes the line parsers found through the default Lookup by the prefixes each declares, and
 * answers lookups by prefix. The index is built once, when the single instance is created at class
 * load, and is unmodifiable afterwards.
 */
package gclog.parser.api;

import gclog.parser.spi.GCLogLineParser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openide.util.Lookup;

public final class GCLogLineParserProvider {

    private static final GCLogLineParserProvider instance = new GCLogLineParserProvider();

    private final Map<String, Set<GCLogLineParser>> prefix_to_parser = init_parsers();

    private GCLogLineParserProvider() {
    }

    public static Set<GCLogLineParser> getParser(String prefix) {
        // Yields null for a prefix that no parser declares, so callers must check.
        return instance.prefix_to_parser.get(prefix);
    }

    private static Map<String, Set<GCLogLineParser>> init_parsers() {
        Collection<? extends GCLogLineParser> impls = Lookup.getDefault().lookupAll(GCLogLineParser.class);
        Map<String, Set<GCLogLineParser>> map = new HashMap<>();
        for (GCLogLineParser impl : impls) {
            Collection<String> prefixes = impl.getPrefixes();
            for (String prefix : prefixes) {
                Set<GCLogLineParser> set = map.get(prefix);
                if (set == null) {
                    set = new HashSet<>();
                    map.put(prefix, set);
                }
                // A parser declaring several prefixes joins each prefix's set, and parsers sharing
                // a prefix share one HashSet with no fixed order.
                set.add(impl);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    static void reset() {
        // A parser listed under two prefixes is reset once per prefix.
        for (Set<GCLogLineParser> parsers : instance.prefix_to_parser.values()) {
            for (GCLogLineParser parser : parsers) {
                parser.reset();
            }
        }
    }
}
