// Stand-in for the host platform: the rows of a DataSet kept under a cache id, read by pages.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CachedDataSet {

    private final String cacheId;
    private final List<Row> rows;

    CachedDataSet(String cacheId, List<Row> rows) {
        this.cacheId = cacheId;
        this.rows = new ArrayList<>(rows);
    }

    public String getCacheId() {
        return cacheId;
    }

    /** The rows from start on, at most limit of them. */
    public Iterator<Row> iterator(int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(limit, 0), rows.size());
        return new ArrayList<>(rows.subList(from, to)).iterator();
    }
}
