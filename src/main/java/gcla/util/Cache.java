package gcla.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache that drops its least recently used entries. Register it with its log so that
 * it is cleared when the log is closed.
 */
public final class Cache<K, V> {

    private static final int MAX_ENTRIES = 10000;

    private final String name;
    private final Map<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private Cache(String name) {
        this.name = name;
    }

    public static <K, V> Cache<K, V> create(String name) {
        return new Cache<>(name);
    }

    /**
     * @return the cached value, or null when there is none
     */
    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized void destroy() {
        map.clear();
    }

    @Override
    public String toString() {
        return name;
    }
}
