/*
 * Carries one request's inputs to InvoicePiaoZoneApiAbutmentImpl. These are the source bill whose
 * id tags each parsed invoice, the bill type, the custom-parameter flag and the reimbursement id
 * sent as expenseId. validate requires source, billType and reimbursementId to be present.
 */
package kd.data.idi.api.external.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.CustomInvoiceParam;

public class InvoicePiaoZoneParam extends AbutmentParam {

    private DynamicObject source;
    private String billType;
    private CustomInvoiceParam customInvoiceParam;
    /**
     * Only changes validate's error for a blank reimbursement id. The choice of credentials is
     * driven by AdditionalConfig's own flag in getUrlParam.
     */
    private boolean useCustomInvoiceParam;
    private String reimbursementId;

    public InvoicePiaoZoneParam(DynamicObject source, String billType, boolean useCustomInvoiceParam,
        String reimbursementId) {
        this.source = source;
        this.billType = billType;
        this.useCustomInvoiceParam = useCustomInvoiceParam;
        this.reimbursementId = reimbursementId;
    }

    public DynamicObject getSource() {
        return source;
    }

    public void setSource(DynamicObject source) {
        this.source = source;
    }

    public boolean isUseCustomInvoiceParam() {
        return useCustomInvoiceParam;
    }

    public void setUseCustomInvoiceParam(boolean useCustomInvoiceParam) {
        this.useCustomInvoiceParam = useCustomInvoiceParam;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getReimbursementId() {
        return reimbursementId;
    }

    public void setReimbursementId(String reimbursementId) {
        this.reimbursementId = reimbursementId;
    }
}
