/*
 * Shared string constants for the IDI module: status values for schema execution results, form and
 * field keys for the logistics form and its error-record form, document display states, attachment
 * recognition return codes, template and configuration keys, and one helper that builds a lock
 * key. Other code compares these values with stored or returned data, so changing a value changes
 * what gets matched.
 */
package kd.data.idi.data;

/**
 * IDI核心模块常量类
 *
 */
public class IDICoreConstant {

    /**
     * 方案执行结果状态
     */
    public final static String SCHEMARESULT_STATUS_DISABLE = "disable";

    /**
     * Like the disable value, each remaining SCHEMARESULT_STATUS_* constant is a distinct
     * lowercase key for one outcome of a schema run.
     */
    public final static String SCHEMARESULT_STATUS_NOSTART = "nostart";

    public final static String SCHEMARESULT_STATUS_EMPTY = "empty";

    public final static String SCHEMARESULT_STATUS_NOLICENSE = "nolicense";

    public final static String SCHEMARESULT_STATUS_SUCCESS = "success";

    public final static String SCHEMARESULT_STATUS_EXCEPTION = "exception";

    /**
     * The PERMISSION_* values are opaque permission item identifiers and are kept verbatim; do not
     * reformat or derive them.
     */
    public final static String PERMISSION_NEW = "47156aff000000ac";

    public final static String PERMISSION_COPY = "4730fc9f000020ae";

    public final static String PERMISSION_MODIFY = "4715a0df000000ac";

    /**
     * The HOVERCONTENT_* keys are camelCase, unlike the lowercase form field keys in this class,
     * so the two sets are not interchangeable even where their meaning overlaps.
     */
    public final static String HOVERCONTENT_BILLID = "billId";

    public final static String HOVERCONTENT_ENTITYNUMBER = "entityNumber";

    public final static String HOVERCONTENT_ACTION = "action";

    public final static String HOVERCONTENT_USERID = "userId";

    public final static String SERIALNO = "serialNo";

    /**
     * IDI许可
     */
    public final static String LICENSE_IDI = "PRO_IDI";

    /**
     * 快递表单
     */
    public static final String COURIER_FORMID = "idi_logistics_info";

    /**
     * Field keys on the idi_logistics_info form. COURIER_FIELD_BILLID and ERRORINFO_FIELD_BILLID
     * both hold "billid" but refer to different forms.
     */
    public static final String COURIER_FIELD_BILLTYPE = "sourceentitynumber";

    public static final String COURIER_FIELD_BILLID = "billid";

    public static final String COURIER_FIELD_STATE = "state";

    public static final String COURIER_FIELD_ORDER = "kuaidinum";

    public static final String COURIER_FIELD_ISCHECK = "ischeck";

    public static final String COURIER_FIELD_COMPANY_CODE = "companycode";

    public static final String COURIER_FIELD_COMPANY_NAME = "kuadicomname";

    public static final String COURIER_FIELD_STARTTIME = "sendtime";

    public static final String COURIER_ENTRY = "dataentryentity";

    public static final String COURIER_FIELD_AREACODE = "areacode";

    public static final String COURIER_FIELD_AREANAME = "areaname";

    public static final String COURIER_FIELD_CONTEXT = "context";

    public static final String COURIER_FIELD_TIME = "ftime";

    public static final String COURIER_FIELD_DATA_STATUS = "status";

    /**
     * The eight courier status codes are strings from "0" to "7". They must be compared as
     * strings, so an integer 0 or a padded "00" will not match.
     */
    public final static String COURIER_STATUS_ONTHEWAY = "0";

    public final static String COURIER_STATUS_COLLECT = "1";

    public final static String COURIER_STATUS_DIFFICULT = "2";

    public final static String COURIER_STATUS_CHECK = "3";

    public final static String COURIER_STATUS_REJECT = "4";

    public final static String COURIER_STATUS_DELIVERY = "5";

    public final static String COURIER_STATUS_RETURN = "6";

    public final static String COURIER_STATUS_TRANSFER = "7";

    public final static String CACHE_TYPE_TOKEN = "token";

    /**
     * The idi_api_config表单
     */
    public final static String APICONFIG_FORMID = "idi_api_config";

    /**
     * Form for logistics error records. The ERRORINFO_FIELD_* constants below are its field keys
     * and must match the form's keys exactly as spelled.
     */
    public final static String COURIER_ERROR_FORMID = "idi_logistics_errorinfo";

    public final static String ERRORINFO_FIELD_BILLID = "billid";

    public final static String ERRORINFO_FIELD_BILLNO = "billno";

    public final static String ERRORINFO_FIELD_BILLTYPE = "billtype";

    public final static String ERRORINFO_FIELD_ORDER = "order";

    public final static String ERRORINFO_FIELD_COMPANYNUM= "compnaynum";

    public final static String ERRORINFO_FIELD_COMPANYNAME= "companyname";

    public final static String ERRORINFO_FIELD_MOBILE= "mobile";

    public final static String ERRORINFO_FIELD_CODE= "code";

    public final static String ERRORINFO_FIELD_MESSAGE= "message";

    public final static String ERRORINFO_FIELD_CREATETIME= "createtime";

    /**
     * 结果表单
     */
    public final static String RESULT_SCHEMA = "idi_schemaexeresult";

    /**
     * Item-level result form, paired with the schema-level result form above.
     */
    public final static String RESULT_ITEM = "idi_itemexeresult";

    /**
     * 单据展示状态判断
     */
    public final static String STATUS_GREEN = "green";

    /**
     * Display states other than green. Each is a plain lowercase token compared as written.
     */
    public final static String STATUS_NONE = "none";

    public final static String STATUS_ALARMING = "alarming";

    public final static String STATUS_WARNNING = "warnning";

    public final static String STATUS_NORMAL = "normal";

    public final static String STATUS_LOADING = "loading";

    /**
     * 文件上传识别后的返回码
     */
    public final static String ATTACHMENT_STATUS_SUCCESS = "0";
    // 500 通用系统错误
    public final static String ATTACHMENT_STATUS_SYSERROR = "500";
    // 400 业务错误
    public final static String ATTACHMENT_STATUS_BIZERROR = "400";
    // lc404 未匹配模板
    public final static String ATTACHMENT_STATUS_BIZERROR_NOMATCH = "lc404";
    // lc405 未找到文件
    public final static String ATTACHMENT_STATUS_BIZERROR_NOSOURCH = "lc405";
    // lc406 不支持该模板
    public final static String ATTACHMENT_STATUS_BIZERROR_UNSUPPORTED = "lc406";
    // lc407 文件大小超出上限
    public final static String ATTACHMENT_STATUS_BIZERROR_LIMITFILESIZE = "lc407";
    /**
     * 元数据相关表
     */
    public final static String CVPTEMPLATE = "cvp_template_base";

    public final static String CVPCLASSFIER = "cvp_cls_info";

    /**
     * 官方模板编码
     */
    public final static String TEMPLATE_WORD = "OPM-GeneralSpotting";

    public final static String TEMPLATE_BANK = "OPM-BankReceipt";

    /**
     * 字段映射分录
     */
    public final static String ENTITY_FIELDGROUP = "idi_fieldgroup";

    public final static String ENTITY_ATTACMENTFIELD = "idi_attachmentfield";

    /**
     * 映射表 固定字段 文件名
     */
    public final static String ATTACHMENT_FIXFIELD = "filename";

    /**
     * Parameter names for client credentials. These constants hold only the key names, not the
     * credential values.
     */
    public final static String CLIENT_ID = "client_id";

    public final static String CLIENT_SECRET = "client_secret";

    /**
     * Four-digit success code, distinct from the single-digit attachment success code.
     */
    public final static String SUCCESS_CODE = "0000";

    public final static String PARAM_FPY = "FPY_URL";

    public final static String API_KDGJ = "KDGJ";

    public final static String CACHE_LC = "lc";

    public final static String LC_SIGN = "lincai_sign";

    public final static String lcAppMarketParamKey = "lcAppMarketUrl";

    public final static String originAttachRecord = "idi_originattachrecord";

    public final static String processAttachRecord = "idi_processattachrecord";

    public final static String isPreset = "ispreset";

    /**
     * Ends with an underscore because callers append a suffix to form the full key.
     */
    public final static String PREFIX_TARGETISSELF = "targetisself_";

    /**
     * Joins both parts with "-". For example, templateId 12 and fileMd5 "ab3f" give "12-ab3f".
     * String concatenation turns a null part into the text "null", giving "null-ab3f" or
     * "12-null".
     */
    public static String buildTemplateAndFileLockKey(Long templateId, String fileMd5){
        return templateId + "-" + fileMd5;
    }
}
