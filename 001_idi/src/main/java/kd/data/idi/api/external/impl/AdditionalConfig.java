/*
 * Carries the extra settings an API implementation may need alongside its request. These are the
 * bill being processed, the name of its cost-company field, whether custom invoice parameters are
 * used, and their values. It extends the empty base parameter type, so it can be passed wherever
 * that type is expected, such as getUrlParam. Every field can be replaced through its setter after
 * construction.
 */
package kd.data.idi.api.external.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.CustomInvoiceParam;
import kd.data.idi.data.CustomInvoiceParamValue;

/**
 * @Description 对接接口的附加参数设置，成本公司、发票类型等
 */
public class AdditionalConfig extends AbutmentParam {

    /**
     * The bill record whose data the settings refer to. It is stored by reference, so changes made
     * through it are seen by every holder of this object.
     */
    private DynamicObject dynamicBillObj;
    /**
     * The name of a field, as a string, not the company value itself.
     */
    private String costCompanyField;
    /**
     * Set independently of customInvoiceParamValue, so the value may be present while this flag is
     * false, and the reverse.
     */
    private boolean useCustomInvoiceParam;
    private CustomInvoiceParamValue customInvoiceParamValue;

    public AdditionalConfig(final DynamicObject dynamicBillObj, final String costCompanyField,
        final boolean useCustomInvoiceParam, final CustomInvoiceParamValue customInvoiceParamValue) {
        this.dynamicBillObj = dynamicBillObj;
        this.costCompanyField = costCompanyField;
        this.useCustomInvoiceParam = useCustomInvoiceParam;
        this.customInvoiceParamValue = customInvoiceParamValue;
    }

    public AdditionalConfig(final DynamicObject dynamicBillObj, final String costCompanyField,
        final boolean useCustomInvoiceParam,
        final CustomInvoiceParam customInvoiceParam, final CustomInvoiceParamValue customInvoiceParamValue) {
        this.dynamicBillObj = dynamicBillObj;
        this.costCompanyField = costCompanyField;
        this.useCustomInvoiceParam = useCustomInvoiceParam;
        this.customInvoiceParamValue = customInvoiceParamValue;
    }

    public DynamicObject getDynamicBillObj() {
        return dynamicBillObj;
    }

    public void setDynamicBillObj(final DynamicObject dynamicBillObj) {
        this.dynamicBillObj = dynamicBillObj;
    }

    public String getCostCompanyField() {
        return costCompanyField;
    }

    public void setCostCompanyField(final String costCompanyField) {
        this.costCompanyField = costCompanyField;
    }

    public boolean isUseCustomInvoiceParam() {
        return useCustomInvoiceParam;
    }

    public void setUseCustomInvoiceParam(boolean useCustomInvoiceParam) {
        this.useCustomInvoiceParam = useCustomInvoiceParam;
    }

    public CustomInvoiceParamValue getCustomInvoiceParamValue() {
        return customInvoiceParamValue;
    }

    public void setCustomInvoiceParamValue(final CustomInvoiceParamValue customInvoiceParamValue) {
        this.customInvoiceParamValue = customInvoiceParamValue;
    }

}
