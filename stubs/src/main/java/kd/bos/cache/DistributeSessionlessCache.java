// Stand-in for the host platform: the shared (normally distributed) cache, here an in-memory map
// whose entries expire after the seconds given.
package kd.bos.cache;

public class DistributeSessionlessCache {

    private final TimedMap<String> map = new TimedMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String key, String value, int timeoutSeconds) {
        map.put(key, value, timeoutSeconds);
    }
}
