// Stand-in for the host platform: rows of values for a batch of new entry rows, by field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    /** Adds a field; the values, if any, fill its column from the first row down. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() < fields.size() - 1) {
                row.add(null);
            }
            row.add(values[i]);
        }
    }

    /** Adds a row: its values in field order. */
    public void addRow(Object... values) {
        List<Object> row = new ArrayList<>();
        for (Object value : values) {
            row.add(value);
        }
        rows.add(row);
    }

    public int getCount() {
        return rows.size();
    }

    /** Stand-in only: the field names. */
    public List<String> getFields() {
        return fields;
    }

    /** Stand-in only: the values of a row, in field order (maybe fewer than the fields). */
    public List<Object> getRow(int row) {
        return rows.get(row);
    }
}
