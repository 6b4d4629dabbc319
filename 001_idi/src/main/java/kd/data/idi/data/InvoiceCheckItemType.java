/*
 * Enumerates invoice check categories. Each constant pairs a camelCase type key with a bridge
 * object that yields a localizable description. getName maps a type key back to its description by
 * a case-insensitive scan of all constants.
 */
package kd.data.idi.data;

/**
 * 发票校验类别枚举
 */
public enum InvoiceCheckItemType {

    VERIFICATION_AUTHENTICITY("verificationAuthenticity",
            new IDIEnumLoadKDStringBridge("发票真伪查验", "InvoiceCheckItemType_0", "data-idi-formplugin")),

    INVOICE_REUSABLE("invoiceReusable",
            new IDIEnumLoadKDStringBridge("发票是否存在重复使用", "InvoiceCheckItemType_1", "data-idi-formplugin")),

    INVOICE_TITLE_INSPECTION("invoiceTitleInspection",
            new IDIEnumLoadKDStringBridge("发票抬头查验", "InvoiceCheckItemType_2", "data-idi-formplugin")),

    BUYER_TAX_IDENTIFICATION_NUMBER("buyerTaxIdentificationNumber",
            new IDIEnumLoadKDStringBridge("发票购方纳税识别号", "InvoiceCheckItemType_3", "data-idi-formplugin")),

    VENDOR_INFORMATION_COMPLETE("vendorInformationComplete",
            new IDIEnumLoadKDStringBridge("增值税专用发票销方信息是否完整", "InvoiceCheckItemType_4", "data-idi-formplugin")),

    BUYER_INFORMATION_COMPLETE("buyerInformationComplete",
            new IDIEnumLoadKDStringBridge("增值税专用发票购方信息是否完整", "InvoiceCheckItemType_5", "data-idi-formplugin")),

    INVOICE_FULL_AMOUNT_INSPECTION("invoiceFullAmountInspection",
            new IDIEnumLoadKDStringBridge("发票金额足额查验", "InvoiceCheckItemType_6", "data-idi-formplugin")),

    CROSS_YEAR_REIMBURSEMENT("crossYearReimbursement",
            new IDIEnumLoadKDStringBridge("是否违规跨年报销", "InvoiceCheckItemType_7", "data-idi-formplugin")),

    CONTINUOUS_NUMBER("continuousNumber",
            new IDIEnumLoadKDStringBridge("发票连号检查", "InvoiceCheckItemType_8", "data-idi-formplugin"));

    private String type;

    private IDIEnumLoadKDStringBridge description;

    InvoiceCheckItemType(String type, IDIEnumLoadKDStringBridge description){
        this.type = type;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    /**
     * Calls loadKDString on every read instead of storing the text, so the result is resolved when
     * requested rather than fixed when the enum constant is created.
     */
    public String getDescription() {
        return this.description.loadKDString();
    }

    /**
     * Linear scan using equalsIgnoreCase, so "CONTINUOUSNUMBER" finds continuousNumber. A null or
     * unknown type matches no constant and returns null.
     */
    public static String getName(String type){
        for (InvoiceCheckItemType e : values()) {
            if (e.getType().equalsIgnoreCase(type)){
                return e.getDescription();
            }
        }
        return null;
    }

}
