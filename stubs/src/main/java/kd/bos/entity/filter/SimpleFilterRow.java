// Stand-in for the host platform: one row of a filter grid: field, compare type, values,
// brackets and the logic ("0" and, "1" or) joining it to the next row.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "0";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket == null ? "" : leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket == null ? "" : rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic == null ? "0" : logic;
    }

    @Override
    public SimpleFilterRow clone() {
        SimpleFilterRow copy = new SimpleFilterRow();
        copy.fieldName = fieldName;
        copy.compareType = compareType;
        for (FilterValue v : value) {
            copy.value.add(new FilterValue(v == null ? null : v.getValue()));
        }
        copy.leftBracket = leftBracket;
        copy.rightBracket = rightBracket;
        copy.logic = logic;
        return copy;
    }
}
