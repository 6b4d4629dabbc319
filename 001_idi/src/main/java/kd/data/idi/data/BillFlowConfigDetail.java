/*
 * Describes one step of a bill flow: the bill type and its field name, the date field and its
 * field name, two lists of display fields and display field names, and whether a day difference
 * should be computed. The class only stores and returns these values. Nothing here checks the
 * fields or keeps the two display lists the same length.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 单据流程配置项
 */
public class BillFlowConfigDetail {

    /**
     * 单据类型
     */
    private String billTypeNumber;

    /**
     * 单据类型的字段名
     */
    private String billTypeNumberEntityName;

    /**
     * 日期字段
     */
    private String dateFieldName;

    /**
     * 日期字段的字段名
     */
    private String dateFieldEntityName;

    /**
     * 展示字段
     */
    private List<String> displayFieldList;

    /**
     * 展示字段的字段名
     */
    private List<String> displayFieldNameList;

    /**
     * 是否计算时间差
     */
    private boolean isCalculateDistanceDays = true;

    /**
     * Holds the bill type value; the field name to read it from is held separately in
     * billTypeNumberEntityName.
     */
    public String getBillTypeNumber() {
        return billTypeNumber;
    }

    public void setBillTypeNumber(String billTypeNumber) {
        this.billTypeNumber = billTypeNumber;
    }

    public String getDateFieldName() {
        return dateFieldName;
    }

    public void setDateFieldName(String dateFieldName) {
        this.dateFieldName = dateFieldName;
    }

    /**
     * Returns the stored list itself, null until set; the names for these entries are held
     * separately in displayFieldNameList.
     */
    public List<String> getDisplayFieldList() {
        return displayFieldList;
    }

    public void setDisplayFieldList(List<String> displayFieldList) {
        this.displayFieldList = displayFieldList;
    }

    /**
     * Defaults to true, so a detail whose setter is never called still asks for the day
     * difference.
     */
    public boolean isCalculateDistanceDays() {
        return isCalculateDistanceDays;
    }

    /**
     * The setter drops the "is" prefix; together with the getter this forms the boolean bean
     * property calculateDistanceDays.
     */
    public void setCalculateDistanceDays(boolean calculateDistanceDays) {
        isCalculateDistanceDays = calculateDistanceDays;
    }

    public String getBillTypeNumberEntityName() {
        return billTypeNumberEntityName;
    }

    public void setBillTypeNumberEntityName(String billTypeNumberEntityName) {
        this.billTypeNumberEntityName = billTypeNumberEntityName;
    }

    public String getDateFieldEntityName() {
        return dateFieldEntityName;
    }

    public void setDateFieldEntityName(String dateFieldEntityName) {
        this.dateFieldEntityName = dateFieldEntityName;
    }

    public List<String> getDisplayFieldNameList() {
        return displayFieldNameList;
    }

    public void setDisplayFieldNameList(List<String> displayFieldNameList) {
        this.displayFieldNameList = displayFieldNameList;
    }
}
