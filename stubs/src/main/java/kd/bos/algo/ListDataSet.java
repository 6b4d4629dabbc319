// Stand-in for the host platform (stand-in only): a DataSet over rows held in a list.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class ListDataSet implements DataSet {

    private final Map<String, Integer> index = new LinkedHashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private int position;

    public ListDataSet(List<String> fields, List<Object[]> values) {
        for (int i = 0; i < fields.size(); i++) {
            index.putIfAbsent(fields.get(i), i);
        }
        for (Object[] v : values) {
            rows.add(new Row(index, v));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(position++);
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - position;
        }
        Set<Object> seen = new HashSet<>();
        for (Row row : rows.subList(position, rows.size())) {
            seen.add(row.get(field));
        }
        return seen.size();
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
