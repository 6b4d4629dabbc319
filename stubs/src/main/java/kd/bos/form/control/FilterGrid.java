// Stand-in for the host platform: a filter grid: its columns, its entity and the filter condition
// it holds (SetValue is how the user's input arrives). No F7 click in it is played on the stand-in.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7ClickListener;

public class FilterGrid extends Control {

    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private List<Map<String, Object>> fieldColumns = new ArrayList<>();
    private String entityNumber;
    private FilterCondition filterCondition;

    /**
     * The listener is ignored in this stub; the platform keeps it and calls it on an F7 click in
     * the grid.
     */
    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** Stand-in only: the columns offered. */
    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFieldColumns(List<Map<String, Object>> fieldColumns) {
        this.fieldColumns = fieldColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void SetValue(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The condition held, an empty one when none was set. */
    public FilterGridState getFilterGridState() {
        if (filterCondition == null) {
            filterCondition = new FilterCondition();
        }
        return new FilterGridState(filterCondition);
    }

    public static class FilterGridState {

        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
