/*
 * Holds the result of one LC processing request: the request number, bill number and audit code,
 * plus file details split into an invoice list and a list for other document types.
 */
package kd.data.idi.data.attachment;

import java.io.Serializable;
import java.util.List;

public class LcProcessResult  implements Serializable {

    /**
     * Must stay the same for serialized instances to be read back after the class changes.
     */
    private static final long serialVersionUID = -3957886581541902502L;

    /**
     * 请求号
     */
    private String requestNo;

    /**
     * 单据号
     */
    private String billNo;

    /**
     * 审核码
     */
    private String auditCode;

    /**
     * 票据信息
     */
    private List<LcDataDetail> invoiceList;

    /**
     * 其他类型单据信息
     */
    private List<LcDataDetail> othersList;

    public String getRequestNo() {
        return requestNo;
    }

    public void setRequestNo(String requestNo) {
        this.requestNo = requestNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getAuditCode() {
        return auditCode;
    }

    public void setAuditCode(String auditCode) {
        this.auditCode = auditCode;
    }

    public List<LcDataDetail> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<LcDataDetail> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<LcDataDetail> getOthersList() {
        return othersList;
    }

    public void setOthersList(List<LcDataDetail> othersList) {
        this.othersList = othersList;
    }
    public LcProcessResult() {

    }
    /**
     * Both lists hold LcDataDetail items and are kept by reference; the three String parameters
     * share one type, so passing them in the wrong order still compiles without error.
     */
    public LcProcessResult(String requestNo, String billNo, String auditCode, List<LcDataDetail> invoiceList,
        List<LcDataDetail> othersList) {
        this.requestNo = requestNo;
        this.billNo = billNo;
        this.auditCode = auditCode;
        this.invoiceList = invoiceList;
        this.othersList = othersList;
    }
}
