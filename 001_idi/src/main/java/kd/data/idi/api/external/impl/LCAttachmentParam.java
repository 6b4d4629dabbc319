/*
 * Holds the input for one recognition request: the bill's name and number, filter conditions, the
 * attachments to send and the template used to match results. An optional request number can be
 * set after construction. apiAction reads all of it through the getters after validate has checked
 * the required parts.
 */
package kd.data.idi.api.external.impl;

import java.util.List;
import java.util.Map;

import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;

public class LCAttachmentParam extends AbutmentParam {
    private String billName;
    private String billNo;
    /**
     * Must be non-empty and hold no null lists for a call to pass validation; it is sent unchanged
     * in the request body.
     */
    private Map<String, List<String>> zmcFilterCondition;
    private List<Attachment> attachmentList;
    /**
     * Its number is compared with each returned voucherCode, and its id selects the field
     * definitions used when parsing.
     */
    private AITemplate template;

    /**
     * Not set by the constructor. When null, empty or the text "null", apiAction uses the current
     * trace id as the request number.
     */
    private String requestNo;

    /**
     * Performs no checks; missing values are reported only when apiAction calls validate.
     */
    public LCAttachmentParam(String billName, String billNo, Map<String, List<String>> zmcFilterCondition,
                             List<Attachment> attachmentList, AITemplate template) {
        this.billName = billName;
        this.billNo = billNo;
        this.zmcFilterCondition = zmcFilterCondition;
        this.attachmentList = attachmentList;
        this.template = template;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Map<String, List<String>> getZmcFilterCondition() {
        return zmcFilterCondition;
    }

    public void setZmcFilterCondition(Map<String, List<String>> zmcFilterCondition) {
        this.zmcFilterCondition = zmcFilterCondition;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<Attachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }

    public String getRequestNo() {
        return requestNo;
    }

    public void setRequestNo(String reqNo) {
        this.requestNo = reqNo;
    }
}
