/*
 * Carries the inputs for one courier lookup: an order value, a company number and name, and a
 * mobile number, on top of what AbutmentParam holds. CourierServiceImpl wraps each one in a query
 * task, and when that task fails it uses the same object to build the error record.
 */
package kd.data.idi.engine.courier.service;

import kd.data.idi.api.external.impl.AbutmentParam;

/**
 * 快递查询参数
 *
 */
public class CourierParam extends AbutmentParam {

    private String order;
    private String companyNum;
    private String comapnyName;
    private String mobile;

    /**
     * All four values are stored as given, with no null or format checks.
     */
    public CourierParam(String order, String companyNum, String comapnyName, String mobile) {
        super();
        this.order = order;
        this.companyNum = companyNum;
        this.comapnyName = comapnyName;
        this.mobile = mobile;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getComapnyName() {
        return comapnyName;
    }

    public void setComapnyName(String comapnyName) {
        this.comapnyName = comapnyName;
    }

    /**
     * Lists only the four fields declared here; inherited fields are left out.
     */
    @Override
    public String toString() {
        return "CourierParam [order=" + order + ", companyNum=" + companyNum + ", comapnyName=" + comapnyName + ", mobile="
                + mobile + "]";
    }

}
