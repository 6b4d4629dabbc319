// Stand-in for the host platform: the in-memory map behind the stand-in caches; an entry put with
// a timeout in seconds (> 0) is gone once that time has passed.
package kd.bos.cache;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TimedMap<V> {

    private record Entry<V>(V value, long expiresAt) {
    }

    private final Map<String, Entry<V>> map = new ConcurrentHashMap<>();

    void put(String key, V value, int timeoutSeconds) {
        long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        map.put(key, new Entry<>(value, expiresAt));
    }

    V get(String key) {
        Entry<V> e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expiresAt() <= System.currentTimeMillis()) {
            map.remove(key, e);
            return null;
        }
        return e.value();
    }

    /** Drops expired entries, then the oldest-expiring ones while more than max remain. */
    void trim(int max) {
        long now = System.currentTimeMillis();
        map.entrySet().removeIf(e -> e.getValue().expiresAt() <= now);
        while (max > 0 && map.size() > max) {
            map.entrySet().stream()
                    .min(Comparator.comparingLong(e -> e.getValue().expiresAt()))
                    .ifPresent(e -> map.remove(e.getKey()));
        }
    }
}
