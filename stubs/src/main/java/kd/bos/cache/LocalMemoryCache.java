// Stand-in for the host platform: an in-process cache whose entries live for the configured
// timeout, holding at most the configured number of entries.
package kd.bos.cache;

public class LocalMemoryCache {

    private final TimedMap<Object> map = new TimedMap<>();
    private final CacheConfigInfo config;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value, config.getTimeout());
        map.trim(config.getMaxMemSize());
    }
}
