// Stand-in for the host platform: a one-pass sequence of query rows (iterate, or hasNext/next);
// close it when done.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    boolean isEmpty();

    /** The number of rows left (of distinct values of the field when distinct). */
    int count(String field, boolean distinct);

    @Override
    void close();
}
