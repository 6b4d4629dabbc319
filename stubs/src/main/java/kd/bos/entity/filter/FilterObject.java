// Stand-in for the host platform: what a FilterBuilder built: the filter text, and the fields a
// row may be compared with (field-to-field conditions).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterObject {

    private final List<FilterField> compareFields = new ArrayList<>();
    private String filter;

    public void addCompareFileds(List<FilterField> fields) {
        if (fields != null) {
            compareFields.addAll(fields);
        }
    }

    List<FilterField> getCompareFields() {
        return compareFields;
    }

    public String getFilter() {
        return filter;
    }

    void setFilter(String filter) {
        this.filter = filter;
    }
}
