// Stand-in for the host platform: one row of a DataSet: values by field name or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Integer> index;
    private final Object[] values;

    Row(Map<String, Integer> index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    public Object get(int position) {
        return values[position];
    }

    public Object get(String field) {
        Integer i = index.get(field);
        if (i == null) {
            for (Map.Entry<String, Integer> e : index.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    i = e.getValue();
                    break;
                }
            }
        }
        if (i == null) {
            throw new IllegalArgumentException("no field " + field + " in row " + index.keySet());
        }
        return values[i];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Number n = number(get(field));
        return n == null ? null : n.longValue();
    }

    public Integer getInteger(String field) {
        Number n = number(get(field));
        return n == null ? null : n.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        Number n = number(v);
        return n == null ? null : new BigDecimal(n.toString());
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    private static Number number(Object v) {
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return index.keySet() + "=" + java.util.Arrays.toString(values);
    }
}
