/*
 * Sends a bill's attachments to an external recognition service and turns the returned JSON into
 * recognizer results. getUrlParam reads the enabled API configuration rows for a number: URL,
 * client id and secret, HTTP method and name-to-value parameters. It then adds a callback URL
 * built from a custom open API record and the current account. apiAction checks that configuration
 * together with the bill parameters and builds a signed request head. Its body carries each
 * attachment as SM4-encrypted Base64 content; it invokes the service and caches the request
 * number. parseResult parses the returned content, matching each document's template number
 * against the bill's template.
 */
package kd.data.idi.api.external.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.data.attachment.AttachmentFieldTypeEnum;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.attachment.AIRecognizerErrorInfo;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.util.AttachmentFieldValueHelper;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.IDIJSONUtils;

public class LCAttachmentApiAbutmentImpl implements IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> {

    /**
     * Keys that validate requires in the parameter map: projectCode and fileSecret come from the
     * configuration's parameter rows, while callbackurl is added by getUrlParam.
     */
    private static final String KEY_PROJECTCODE = "projectCode";
    private static final String KEY_FILESECRET = "fileSecret";
    /**
     * Number of the custom open API record whose URL format becomes the callback path in
     * getCallbackUrl.
     */
    private static final String OPENAPINUMBER = "callback/attachment";
    private static final String KEY_CALLBACKURL = "callbackurl";


    /**
     * Builds the connection settings for the configuration whose number matches and whose enable
     * flag is "1". It reads the header fields and one parameter entry per row. When no row
     * matches, url, client id, secret and method stay null and only the callback URL is put into
     * the map, so validate rejects the result. getCallbackUrl throws when its open API record is
     * missing, so this method fails in that case too.
     */
    @Override
    public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
        UrlParam urlParam = new UrlParam();
        Map<String,String> map = new HashMap<>();

        String url = null;
        String merchanCode = null;
        String merchanSecret = null;
        String method = null;

        // Selecting entry columns returns one row per parameter entry. Each row carries the
        // parameter's name in paramname and the value stored for it in paramtype.
        DataSet dataSet = QueryServiceHelper.queryDataSet("LCAttachmentHelper.getUrlParam", "idi_api_config",
            "number,url,clientid,clientsecret,httpmethod,paramentryentity.paramname,paramentryentity.paramtype",
            new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")}, null);
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = dataSet) {
            if (ds != null) {
                // Every row repeats the same header values, so url, client id, secret and method
                // are simply overwritten. Each row adds one name/value pair; a repeated name keeps
                // the last row's value.
                for (Row row : ds) {
                    url = row.getString("url");
                    merchanCode = row.getString("clientid");
                    merchanSecret = row.getString("clientsecret");
                    method = row.getString("httpmethod");
                    String projectCodeName = row.getString("paramentryentity.paramname");
                    String projectCode = row.getString("paramentryentity.paramtype");
                    map.put(projectCodeName, projectCode);
                }
            }
        }

        urlParam.setUrl(url);
        urlParam.setCustomerKey(merchanCode);
        urlParam.setSecret(merchanSecret);
        urlParam.setRequestMethod(method);
        urlParam.setParamMap(map);
        map.put(KEY_CALLBACKURL,getCallbackUrl());
        return urlParam;
    }

    /**
     * Composes the domain context URL, "/kapi", the record's urlformat and the current account id.
     * For example, urlformat "/x/cb" with account 42 gives "<domain>/kapi/x/cb?accountId=42". It
     * throws KDBizException when no openapi_customapi record has the callback number.
     */
    public static String getCallbackUrl(){
        QFilter[] filters = new QFilter[] { new QFilter("number", "=", OPENAPINUMBER) };
        DynamicObject openApiObj = QueryServiceHelper.queryOne("openapi_customapi", "id,urlformat", filters);
        if(openApiObj == null){
            throw new KDBizException("not have callback url");
        }
        String serviceurl = openApiObj.getString("urlformat");
        String urlCosmic = UrlService.getDomainContextUrl();
        String preUrl = "/kapi" + serviceurl;
        RequestContext rc = RequestContext.get();
        String url = urlCosmic + preUrl + "?accountId=" + rc.getAccountId();
        return url;
    }


    /**
     * Checks the configuration first, then the bill parameter, and throws KDBizException naming
     * the first missing item. When every check passes it returns false. apiAction ignores the
     * return value, so only the exceptions stop a call.
     */
    @Override
    public boolean validate(UrlParam urlParam, LCAttachmentParam lcAttachmentParam) {
        SchemaExecutorLogger.info("LcAttachmentApiAbutmentImpl-UrlParam："+urlParam);
        if(urlParam ==null){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam is null");
        }
        if(StringUtils.isEmpty(urlParam.getUrl())){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.url is null");
        }
        if(StringUtils.isEmpty(urlParam.getCustomerKey())){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.client_id is null");
        }
        if(StringUtils.isEmpty(urlParam.getSecret())){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.client_secret is null");
        }
        Map<String, String> paramMap = urlParam.getParamMap();
        // The map must be non-empty and hold non-empty projectCode, fileSecret and callbackurl
        // values; apiAction reads all three without further checks.
        if(paramMap ==null || paramMap.isEmpty()){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.paramMap is null");
        }
        if(StringUtils.isEmpty(paramMap.get(KEY_PROJECTCODE))){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.paramMap.projectCode is null");
        }
        if(StringUtils.isEmpty(paramMap.get(KEY_FILESECRET))){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.paramMap.fileSecret is null");
        }
        if(StringUtils.isEmpty(paramMap.get(KEY_CALLBACKURL))){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.callbackurl is null");
        }

        if(lcAttachmentParam == null){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam is null");
        }
        if(StringUtils.isEmpty(lcAttachmentParam.getBillName())){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.billName is null");
        }
        if(StringUtils.isEmpty(lcAttachmentParam.getBillNo())){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.billNo is null");
        }
        if(lcAttachmentParam.getTemplate() == null){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.template is null");
        }
        // The filter condition map must be non-empty and no value may be null, but an empty list
        // for a key passes.
        Map<String, List<String>> zmcFilterConditionMap = lcAttachmentParam.getZmcFilterCondition();
        if(zmcFilterConditionMap ==null || zmcFilterConditionMap.isEmpty()){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.zmcFilterCondition is null");
        }else{
            zmcFilterConditionMap.forEach((key, value) -> {
                if(value ==null){
                    throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.zmcFilterCondition."+key+" is null");
                }
            } );
        }
        // At least one attachment is required; apiAction converts each one into an encrypted entry
        // of the request body.
        if(CollectionUtils.isEmpty(lcAttachmentParam.getAttachmentList())){
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.attachmentList is null");
        }

        return false;
    }

    @Override
    public String tokenService() {
        return null;
    }

    @Override
    public String getToken(UrlParam urlParam) {
        return null;
    }

    /**
     * Always returns null: the request is authenticated by the sign in the request head rather
     * than by a token.
     */
    @Override
    public String getTokenFromCache(String cacheKey) {
        return null;
    }

    /**
     * Ignores fixKey and always returns "lc"; apiAction uses it as the cache key under which
     * request numbers are stored.
     */
    @Override
    public String buildCacheKey(String fixKey) {
        return "lc";
    }

    /**
     * Path appended to the configured base URL in apiAction to form the request address.
     */
    @Override
    public String apiService() {
        return "/api-jindie/ifs/audit/notify";
    }

    /**
     * Validates, builds a JSON object with "requestHead" and "requestBody", invokes the service
     * under the number "data-idi-lc" and returns the request number. On success that number is
     * cached so later processing can be tied to this call. Any validation failure, a response
     * containing "success", or an errorCode other than "200" ends in KDBizException.
     */
    @Override
    public String apiAction(UrlParam urlParam, LCAttachmentParam lcAttachmentParam) {
        validate(urlParam, lcAttachmentParam);
        Map<String, Object> paramMap = new HashMap<>(4);
        //未传入请求号时，使用当前请求的traceId作为请求号
        String requestNo = lcAttachmentParam.getRequestNo();
        SchemaExecutorLogger.info("[DATA-IDI] ApiAction requestNo:"+requestNo);
        // The literal text "null" in any letter case is treated like a missing number, so the
        // trace id is used instead.
        if(StringUtils.isEmpty(requestNo)||"null".equalsIgnoreCase(requestNo)){
            requestNo = RequestContext.get().getTraceId();
            SchemaExecutorLogger.info(String.format("[DATA-IDI] ApiAction -- reset requestNo to RequestContext.get().getTraceId()：%s!",requestNo));
        }

        String url = urlParam.getUrl();
        url = url + apiService();
        SchemaExecutorLogger.info("[DATA-IDI] ApiAction lc url :" + url);

        Map<String, String> urlParamMap = urlParam.getParamMap();
        // The head computes its sign in the constructor from code, project code, secret, request
        // number and timestamp, so the secret must be passed in before it is cleared.
        RequestHead rh = new RequestHead(urlParam.getCustomerKey(), urlParamMap.get(KEY_PROJECTCODE), urlParam.getSecret(), requestNo);
        //merchantSecret只参与签名，请求头中不携带
        rh.merchantSecret = null;
        paramMap.put("requestHead", rh);

        // Each attachment becomes a map encrypted with the configured fileSecret; the list keeps
        // the attachment order.
        List<Map<String, String>> attachmentList = lcAttachmentParam.getAttachmentList().stream()
            .map(att -> RequestBody.convert(att, urlParamMap.get(KEY_FILESECRET))).collect(Collectors.toList());
        RequestBody rb = new RequestBody(lcAttachmentParam.getBillNo(), lcAttachmentParam.getBillName(),
            urlParamMap.get(KEY_CALLBACKURL), lcAttachmentParam.getZmcFilterCondition(), attachmentList);
        paramMap.put("requestBody", rb);
        String paramJson = IDIJSONUtils.toJsonString(paramMap);
        SchemaExecutorLogger.info("[DATA-IDI] ApiAction lc param :" + paramJson);
        // The timeout comes from ParamFactory, and the same number is passed to both importAPI and
        // iscInvoke.
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-lc";
        importAPI(number);
        String result = iscInvoke(number, paramJson, url, timeOut);
        SchemaExecutorLogger.info("[DATA-IDI] ApiAction lc result :" + result);
        // A response whose text contains "success" anywhere is cast to a map and its "message"
        // value is thrown. Only other responses are parsed for errorCode.
        if(result.contains("success")){
            Map signValidateResult = (Map) IDIJSONUtils.cast(result, Map.class);
            throw new KDBizException(String.valueOf(signValidateResult.get("message")));
        }
        JSONObject resultJson = JSONObject.parseObject(result);
        // With errorCode "200", the request number is stored under the "lc" key with a timeout of
        // 600 (60 * 10) and returned. Any other code throws errorMsg as the exception message.
        if ("200".equals(resultJson.getString("errorCode"))) {
            String cacheKey = buildCacheKey(urlParam.getCustomerKey());

            CacheManager.put(cacheKey, requestNo, requestNo, 60 * 10);
            return requestNo;
        }else {
            throw new KDBizException(resultJson.getString("errorMsg"));
        }
    }

    /**
     * Content that cannot be parsed throws. Null parse output returns an empty result. A status
     * other than "PASS" keeps failReason as the description but still parses "data". Without
     * "data" the result is returned as is; "invoices" and "others" are assumed to be present.
     */
    @Override
    public AIRecognizerResult parseResult(String content, LCAttachmentParam lcAttachmentParam) {
        AIRecognizerResult result = new AIRecognizerResult();
        JSONObject lcResult;
        try {
            lcResult = JSON.parseObject(content);
        } catch (Exception e) {
            SchemaExecutorLogger.error(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl paresLC error!content:%s, lcAttachmentParam:%s", content, lcAttachmentParam));
            throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
        }
        if (lcResult == null) {
            SchemaExecutorLogger.info(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl lcResult is null!content:%s, lcAttachmentParam:%s", content, lcAttachmentParam));
            return result;
        }
        // The status string from "result" is stored as the error code for every outcome, including
        // "PASS".
        String passStatus = lcResult.getString("result");
        result.setRequestId(lcResult.getString("requestNo"));
        result.setErrorCode(passStatus);
        if (!"PASS".equals(passStatus)) {
            result.setDescription(lcResult.getString("failReason"));
        }

        //解析回写业务key value
        JSONObject successJson = lcResult.getJSONObject("data");
        // Without "data" only the request id, status and, for a non-PASS status, the fail reason
        // are set.
        if (successJson == null) {
            return result;
        }
        //既有发票也有其他单据，需要根据模版编号匹配模版
        Map<String, String> fieldAndTypeMap = new HashMap<>(16);
        // Field definitions whose group is the bill template's id give a number-to-fieldtype map,
        // which AttachmentFieldValueHelper uses to type each returned field. An empty map is still
        // passed on when no definitions exist.
        QFilter idFilter = new QFilter("group", "=", lcAttachmentParam.getTemplate().getId());
        Map<Object, DynamicObject> fieldAndTypeDynamic = BusinessDataServiceHelper.loadFromCache(
            "idi_attachmentfield", "number,fieldtype", idFilter.toArray(), null);
        if (fieldAndTypeDynamic != null && !fieldAndTypeDynamic.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : fieldAndTypeDynamic.entrySet()) {
                DynamicObject dynamicObj = entry.getValue();
                fieldAndTypeMap.put(dynamicObj.getString("number"), dynamicObj.getString("fieldtype"));
            }
            SchemaExecutorLogger
                .info(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl fieldAndTypeMap : %s", JSON.toJSONString(fieldAndTypeMap)));
        }
        // Invoices are handled before others, so their success and error entries come first in the
        // result.
        JSONArray invoiceArray = successJson.getJSONArray("invoices");
        parseSuccessData(invoiceArray, lcAttachmentParam, result, fieldAndTypeMap);
        JSONArray otherArray = successJson.getJSONArray("others");
        parseSuccessData(otherArray, lcAttachmentParam, result, fieldAndTypeMap);
        SchemaExecutorLogger.info(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl paresLC success!AIRecognizerResult:%s", JSON.toJSONString(result)));

        return result;
    }

    /**
     * Adds one entry per returned document. A document whose voucherCode equals the bill
     * template's number yields success info holding typed values and confidences. Any other
     * document yields an error entry.
     */
    private void parseSuccessData(JSONArray invoiceArray, LCAttachmentParam lcAttachmentParam, AIRecognizerResult result, Map<String, String> fieldAndTypeMap) {
        for (int index = 0, size = invoiceArray.size(); index < size; index++) {
            JSONObject invoiceData = invoiceArray.getJSONObject(index);
            String fileName = invoiceData.getString("fileSourceKey");
            String templateNumber = invoiceData.getString("voucherCode");
            AITemplate templateObj;
            if (lcAttachmentParam.getTemplate().getNumber().equals(templateNumber)) {
                AIRecognizerSuccessInfo successInfo;
                templateObj = lcAttachmentParam.getTemplate();
                JSONObject dataJSON = invoiceData.getJSONObject("detail");
                // Detail maps each field name to an object with "value", "confidence" and
                // optionally "fieldType". The two maps built here share field names: one holds
                // formatted values, the other confidences.
                Set<String> fieldSet = dataJSON.keySet();
                Map<String, Object> dataDetailMap = new HashMap<>(fieldSet.size());
                Map<String, Object> recognitionDataMap = new HashMap<>(fieldSet.size());
                for (String field : fieldSet) {
                    JSONObject valueJson = dataJSON.getJSONObject(field);

                    Object value = valueJson.get("value");
                    String valueStr = String.valueOf(value);
                    // A value whose string form starts with "[{" is handled as a table of row
                    // objects. For example, [{"amt":{"value":"10","confidence":0.9}}] stores a
                    // list with one row map {amt: formatted value} in dataDetailMap and {amt: 0.9}
                    // in recognitionDataMap.
                    if (valueStr.startsWith("[{")) {
                        JSONArray tableValueArray = valueJson.getJSONArray("value");
                        int tableSize = tableValueArray.size();
                        List<Map<String, Object>> rowDataList = new ArrayList<>(tableSize);
                        List<Map<String, Object>> rowConfidenceDataList = new ArrayList<>(tableSize);
                        for (int i = 0; i < tableSize; i++) {
                            JSONObject rowJson = tableValueArray.getJSONObject(i);
                            Set<String> subFieldSet = rowJson.keySet();
                            Map<String, Object> rowDataMap = new HashMap<>(subFieldSet.size());
                            Map<String, Object> rowConfidenceDataMap = new HashMap<>(subFieldSet.size());
                            for (String subField : subFieldSet) {
                                JSONObject subValueJson = rowJson.getJSONObject(subField);
                                //子字段类型
                                AttachmentFieldTypeEnum fieldTypeEnum =
                                    AttachmentFieldValueHelper.getFieldType(subField, subValueJson.get("fieldType"), fieldAndTypeMap);
                                //根据字段类型，获取对应返回值
                                Object formatValue = AttachmentFieldValueHelper.getValueByFieldType(fieldTypeEnum, subValueJson.get("value"));
                                rowDataMap.put(subField, formatValue);
                                BigDecimal subConfidence = subValueJson.getBigDecimal("confidence");
                                rowConfidenceDataMap.put(subField, subConfidence);
                            }
                            rowDataList.add(rowDataMap);
                            rowConfidenceDataList.add(rowConfidenceDataMap);
                        }
                        dataDetailMap.put(field, rowDataList);
                        recognitionDataMap.put(field, rowConfidenceDataList);
                    } else{
                        // Plain fields use the same typing and formatting as sub-fields, with one
                        // confidence per field instead of per row.
                        AttachmentFieldTypeEnum fieldTypeEnum = AttachmentFieldValueHelper.getFieldType(field, valueJson.get("fieldType"), fieldAndTypeMap);
                        Object formatValue = AttachmentFieldValueHelper.getValueByFieldType(fieldTypeEnum, value);
                        dataDetailMap.put(field, formatValue);
                        BigDecimal confidence = valueJson.getBigDecimal("confidence");
                        recognitionDataMap.put(field, confidence);
                    }
                }
                successInfo = new AIRecognizerSuccessInfo(fileName, templateObj, recognitionDataMap, dataDetailMap);

                result.addSuccessInfo(successInfo);
            } else{
                // The error entry gets a new, non-custom template holding only the returned
                // voucherCode, so it shows which template the service reported. Its code is
                // "lc404".
                templateObj = new AITemplate();
                templateObj.setCustomTemplate(false);
                templateObj.setNumber(templateNumber);
                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                errorInfo.setFileName(fileName);
                errorInfo.setTemplate(templateObj);
                errorInfo.setErrorCode("lc404");
                errorInfo.setDescription(ResManager.loadKDString("识别失败，模板不匹配", "LCAttachmentApiAbutmentImpl_0", "data-idi-core"));
                result.addErrorInfo(errorInfo);
            }
        }
    }


    /**
     * Header sent in the request; it is built once per apiAction call.
     */
    private static class RequestHead implements Serializable {
        private String merchantCode;
        private String projectCode;
        private String merchantSecret;
        private String requestNo;
        private String timestamp;
        private String sign;

        /**
         * The timestamp is taken in milliseconds at construction and the sign is computed
         * immediately. Later changes to fields, such as clearing merchantSecret, do not change the
         * sign.
         */
        public RequestHead(String merchantCode, String projectCode, String merchantSecret, String requestNo) {
            this.merchantCode = merchantCode;
            this.projectCode = projectCode;
            this.merchantSecret = merchantSecret;
            this.requestNo = requestNo;
            this.timestamp = String.valueOf(System.currentTimeMillis());
            this.sign = createSign();
        }

        /**
         * Joins the five values in a fixed order as name=value pairs separated by "&", then takes
         * their MD5 through IDIEncryptUtils. For code A, secret S, project P, request R and time
         * T, the input is "merchantCode=A&merchantSecret=S&projectCode=P&requestNo=R&timestamp=T".
         */
        protected final String createSign() {
            StringBuilder sb = new StringBuilder();
            sb.append("merchantCode=")
                    .append(merchantCode)
                    .append("&merchantSecret=")
                    .append(merchantSecret)
                    .append("&projectCode=")
                    .append(projectCode)
                    .append("&requestNo=")
                    .append(requestNo)
                    .append("&timestamp=")
                    .append(timestamp);
            String signStr = sb.toString();
            return IDIEncryptUtils.getMD5(signStr);
        }

        public String getMerchantCode() {
            return merchantCode;
        }

        public String getProjectCode() {
            return projectCode;
        }

        public String getMerchantSecret() {
            return merchantSecret;
        }

        public String getRequestNo() {
            return requestNo;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }
    }

    /**
     * Body sent in the request: bill number and name, callback address, filter conditions and
     * converted attachments.
     */
    private static class RequestBody implements Serializable {
        private String billNo;
        private String billName;
        private String callback;
        private Map<String, List<String>> zmcFilterCondition;
        private List<Map<String, String>> attachmentInfo;

        public RequestBody(String billNo, String billName, String callback, Map<String, List<String>> zmcFilterCondition,
                           List<Map<String, String>> attachmentInfo) {
            this.billNo = billNo;
            this.billName = billName;
            this.callback = callback;
            this.zmcFilterCondition = zmcFilterCondition;
            this.attachmentInfo = attachmentInfo;
        }

        public String getBillNo() {
            return billNo;
        }

        public String getBillName() {
            return billName;
        }

        public String getCallback() {
            return callback;
        }

        public Map<String, List<String>> getZmcFilterCondition() {
            return zmcFilterCondition;
        }

        public List<Map<String, String>> getAttachmentInfo() {
            return attachmentInfo;
        }

        /**
         * Produces three entries: fileOnlySign holds the file name, and fileType holds the
         * attachment's type. attachmentUrl holds the attachment's Base64 content encrypted by SM4
         * with fileSecret, not an address.
         */
        public static Map<String, String> convert(Attachment attachment, String fileSecret) {
            Map<String, String> map = new HashMap<>(3);
            map.put("fileOnlySign", attachment.getFileName());
            String fileContent = attachment.toBase64();
            map.put("attachmentUrl", IDIEncryptUtils.getSM4(fileContent, fileSecret));
            map.put("fileType", attachment.getFileType());
            return map;
        }
    }
}
