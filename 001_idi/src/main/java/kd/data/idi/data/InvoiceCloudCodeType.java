/*
 * Maps invoice cloud check error codes to localizable messages. Each constant holds one code or
 * several comma-joined codes. typeToCloudCodeType searches by substring in declaration order and
 * falls back to DEFAULT_MESSAGE. The static getErrorMessage instead needs the whole stored string
 * to equal its argument and returns null when none does.
 */
package kd.data.idi.data;

import kd.bos.util.StringUtils;

public enum InvoiceCloudCodeType {

    /**
     * Many failure codes share one comma-separated string. Because typeToCloudCodeType scans in
     * declaration order and stops at the first substring hit, this constant is checked before all
     * others.
     */
    CHECK_FAIL("0001,0002,1101,1119,1200,1214,1132,1301,9999,0005,0006,1002,1006,1007,1008,1009,1020,3109,3110," +
            "0301,0304,0314,0317,1110,1307,1221,1222,1213,1212,1133,3106,3107,1224,1225,0411",
            new IDIEnumLoadKDStringBridge("发票查验失败", "InvoiceCloudCodeType_0", "data-idi-core")),

    INVOICE_NOT_EXIST("0009",
            new IDIEnumLoadKDStringBridge("查验发票不存在", "InvoiceCloudCodeType_1", "data-idi-core")),

    EXCEED_FIVE_CHECK_TIMES("1001",
            new IDIEnumLoadKDStringBridge("该张发票查验次数超过5次，请于次日再次查验", "InvoiceCloudCodeType_2", "data-idi-core")),

    CANNOT_FIND_INVOICE("1003",
            new IDIEnumLoadKDStringBridge("查无此票", "InvoiceCloudCodeType_3", "data-idi-core")),

    EXCEED_MAX_CHECK_TIMES("1004,3108",
            new IDIEnumLoadKDStringBridge("已超过发票最大查验量", "InvoiceCloudCodeType_4", "data-idi-core")),

    INFORMATION_NOT_STANDARDIZED("1005",
            new IDIEnumLoadKDStringBridge("发票信息不规范（例如号码、代码、校验码位数不规范）", "InvoiceCloudCodeType_5", "data-idi-core")),

    CANNOT_CHECK_SAME_DAY("1014",
            new IDIEnumLoadKDStringBridge("发票日期当天不能查验，请次日再查", "InvoiceCloudCodeType_6", "data-idi-core")),

    CANNOT_CHECK_EXCEED_ONE_YEAR("1015",
            new IDIEnumLoadKDStringBridge("税局规定超过一年的发票不能查验", "InvoiceCloudCodeType_7", "data-idi-core")),

    INVOICE_DATE_FORMAT_ERROR("0313",
            new IDIEnumLoadKDStringBridge("发票日期格式不正确", "InvoiceCloudCodeType_8", "data-idi-core")),

    INVOICE_CODE_EMPTY("0315",
            new IDIEnumLoadKDStringBridge("发票代码为空", "InvoiceCloudCodeType_9", "data-idi-core")),

    INVOICE_NUMBER_EMPTY("0316",
            new IDIEnumLoadKDStringBridge("发票号码为空", "InvoiceCloudCodeType_10", "data-idi-core")),

    UPLOAD_IMAGE_FILE_EMPTY("3100",
            new IDIEnumLoadKDStringBridge("上传的图像为空文件", "InvoiceCloudCodeType_11", "data-idi-core")),

    UPLOAD_FILE_NOT_IMAGE("3101",
            new IDIEnumLoadKDStringBridge("上传的不是图像文件", "InvoiceCloudCodeType_12", "data-idi-core")),

    UPLOAD_FILE_TOO_SMALL("3102",
            new IDIEnumLoadKDStringBridge("上传文件过小，请上传大图", "InvoiceCloudCodeType_13", "data-idi-core")),

    NEED_UPLOAD_CLEAR_IMAGE("3103,3105",
            new IDIEnumLoadKDStringBridge("请上传有效且清晰彩色的发票图像", "InvoiceCloudCodeType_14", "data-idi-core")),

    CANNOT_FIND_INVOICE_AREA("3104",
            new IDIEnumLoadKDStringBridge("未找到目标发票区域", "InvoiceCloudCodeType_15", "data-idi-core")),

    /**
     * The empty code never contains a non-empty argument, so typeToCloudCodeType returns this
     * constant only through its fallback. The static getErrorMessage does match "" exactly and
     * returns this constant's message.
     */
    DEFAULT_MESSAGE("",
            new IDIEnumLoadKDStringBridge("发票检查失败", "InvoiceCloudCodeType_16", "data-idi-core"));

    private String errorCode;

    private IDIEnumLoadKDStringBridge errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage.loadKDString();
    }

    InvoiceCloudCodeType(String errorCode, IDIEnumLoadKDStringBridge errorMessage){
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * A null or empty code goes straight to DEFAULT_MESSAGE. Otherwise the first constant whose
     * code string contains the argument wins. For example, "3108" is found inside "1004,3108" and
     * returns EXCEED_MAX_CHECK_TIMES, and "0009" returns INVOICE_NOT_EXIST.
     */
    public static InvoiceCloudCodeType typeToCloudCodeType(String errorCode){
        if (StringUtils.isNotEmpty(errorCode)){
            for (InvoiceCloudCodeType codeType : values()) {
                if (codeType.errorCode.contains(errorCode)){
                    return codeType;
                }
            }
        }
        return DEFAULT_MESSAGE;
    }

    /**
     * Compares the argument with the whole stored code string. "1001" returns the over-five-checks
     * message, but "1004" returns null because the stored string is "1004,3108"; use
     * typeToCloudCodeType for codes that are part of a joined list.
     */
    public static String getErrorMessage(String errorCode){
        if (errorCode == null) {
            return null;
        }
        for (InvoiceCloudCodeType e : values()) {
            if (errorCode.equals(e.getErrorCode())){
                return e.getErrorMessage();
            }
        }
        return null;
    }
}
