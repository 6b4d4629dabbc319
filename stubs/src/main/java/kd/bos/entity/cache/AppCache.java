// Stand-in for the host platform: in-memory application caches by name; entries expire after the
// seconds given to put.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

    private record Entry(Object value, long expiresAt) {
    }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new AppCache());
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        map.put(key, new Entry(value, expiresAt));
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expiresAt() <= System.currentTimeMillis()) {
            map.remove(key, e);
            return null;
        }
        return type.cast(e.value());
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }
}
