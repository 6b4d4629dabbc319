/*
 * Holds one cell of an indicator table: the indicator value as a String, the dimension entries it
 * belongs to, and a valueType label describing the value. All three are plain fields with
 * accessors.
 */
package kd.data.idi.data.show;

import java.util.List;

public class FasindexTableDataModel {
    /**
     * 指标值
     */
    private String value;
    /**
     * 主、客体-具体内容
     */
    private List<DimensionModel> dimension;

    /**
     * value的类型
     */
    private String valueType;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public FasindexTableDataModel() {
        super();
    }

    /**
     * Sets only the value and the dimensions, so valueType stays null until setValueType is
     * called.
     */
    public FasindexTableDataModel(String value, List<DimensionModel> dimension) {
        this.value = value;
        this.dimension = dimension;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<DimensionModel> getDimension() {
        return dimension;
    }

    public void setDimension(List<DimensionModel> dimension) {
        this.dimension = dimension;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
