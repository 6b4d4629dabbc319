/*
 * Holds a bill flow configuration: the list of detail steps and, for the deadline case, a bill
 * type number and the date field to read. It only stores values: nothing is defaulted, copied or
 * checked, and every field is null until set.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 单据流程配置
 */
public class BillFlowConfig {

    /**
     * 单据流程配置详情
     */
    private List<BillFlowConfigDetail> detailList;

    /**
     * 期限类型的单据类型编码
     */
    private String billTypeNumberOfDeadline;

    /**
     * 期限类型的日期字段
     */
    private String dateFieldOfDeadline;

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this config.
     */
    public List<BillFlowConfigDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<BillFlowConfigDetail> detailList) {
        this.detailList = detailList;
    }

    public String getBillTypeNumberOfDeadline() {
        return billTypeNumberOfDeadline;
    }

    public void setBillTypeNumberOfDeadline(String billTypeNumberOfDeadline) {
        this.billTypeNumberOfDeadline = billTypeNumberOfDeadline;
    }

    public String getDateFieldOfDeadline() {
        return dateFieldOfDeadline;
    }

    public void setDateFieldOfDeadline(String dateFieldOfDeadline) {
        this.dateFieldOfDeadline = dateFieldOfDeadline;
    }

}
