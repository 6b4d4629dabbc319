// Stand-in for the host platform: the DataSet cache: a DataSet is kept under a cache id
// (createCachedDataSet, stand-in only) and read back by that id.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalArgumentException("no cached data set " + cacheId);
        }
        return cached;
    }

    /** Stand-in only: keeps the remaining rows of the data set (which is closed) under a new cache id. */
    public static CachedDataSet createCachedDataSet(DataSet dataSet) {
        List<Row> rows = new ArrayList<>();
        while (dataSet.hasNext()) {
            rows.add(dataSet.next());
        }
        dataSet.close();
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), rows);
        CACHE.put(cached.getCacheId(), cached);
        return cached;
    }
}
