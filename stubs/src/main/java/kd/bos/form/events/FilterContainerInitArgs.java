// Stand-in for the host platform: raised when a list's filter panel is built; a filter column is
// made on first request for its field.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, CommonFilterColumn> columns = new LinkedHashMap<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public CommonFilterColumn getFilterColumn(String fieldName) {
        return columns.computeIfAbsent(fieldName, k -> new CommonFilterColumn());
    }
}
