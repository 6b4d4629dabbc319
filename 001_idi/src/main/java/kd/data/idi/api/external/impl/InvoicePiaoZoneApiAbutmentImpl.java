/*
 * Queries an invoice cloud service for the invoices attached to a reimbursement bill, following
 * the IExternalApiAbutment steps. getUrlParam builds the base URL and client credentials, and
 * validate checks them along with the request parameter. apiAction then gets a token and posts the
 * expense id, and parseResult turns the JSON reply into DynamicObject rows. Credentials come
 * either from a custom parameter value or from the cost company's invoice cloud configuration,
 * which getInvoiceCloudConfig picks from one of two tables. Tokens are shared between calls
 * through CacheManager, keyed by client id, so getToken must write the same key that apiAction
 * reads.
 */
package kd.data.idi.api.external.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.data.CustomInvoiceParamValue;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.exception.BizTipException;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

/**
 * Holds no mutable fields of its own; tokens live in CacheManager, so a fresh instance from
 * createInstance sees tokens cached by earlier instances.
 */
public class InvoicePiaoZoneApiAbutmentImpl implements IExternalApiAbutment<InvoicePiaoZoneParam, List<DynamicObject>> {

    // 缓存Token的key
    private static final String TOKEN_KEY = "invoice_cloud_token";

    private static final String SIGN = "sign";

    private static final String TIMESTAMP = "timestamp";

    // 报销单号

    private static final String EXPENSE_ID = "expenseId";

    // Token缓存失效时间
    private static final int EXPIRE_TIME = 129540;

    /**
     * The URL is read from ParamFactory under the given number, and additionalConfig must be an
     * AdditionalConfig or the cast fails. A missing bill, cost company field or cost company value
     * raises KDBizException before any credential lookup.
     */
    @Override
    public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
        UrlParam urlParam = new UrlParam();
        String url = ParamFactory.getString(number);
        urlParam.setUrl(url);

        // 获取配置
        if (additionalConfig == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-param is null");
        }
        AdditionalConfig config = (AdditionalConfig) additionalConfig;

        DynamicObject sourceBillObj = config.getDynamicBillObj();
        if (sourceBillObj == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-param.dynamicBillObj is null");
        }

        // 费用承担公司
        String costCompanyField = config.getCostCompanyField();
        if (StringUtils.isEmpty(costCompanyField)) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-param.costCompanyField is null");
        }
        // The field name comes from the config, so the bill's value at that field must be a
        // referenced object, whose id later selects the credentials.
        DynamicObject costCompanyObject = (DynamicObject) sourceBillObj.get(costCompanyField);
        if (costCompanyObject == null) {
            throw new KDBizException(ResManager.loadKDString("找不到费用承担公司信息", "IDIInvoicePiaoZoneHelper_16",
                "data-idi-core", new Object[0]));
        }
        SchemaExecutorLogger.info(ResManager.loadKDString("费用承担公司pkValue:%s", "IDIInvoicePiaoZoneHelper_11",
            "data-idi-core", new Object[0]), costCompanyObject.getPkValue());

        // 如果启用了自定义参数，则优先使用自定义参数
        if (config.isUseCustomInvoiceParam()) {
            // In custom mode both client id and secret must be non-empty. A missing one raises
            // BizTipException naming clientid or secret, pointing the user at the check's
            // parameter settings rather than failing with a plain KDBizException.
            CustomInvoiceParamValue cipv = config.getCustomInvoiceParamValue();
            if (cipv == null) {
                throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-param.CustomInvoiceParamValue is null");
            }
            if (StringUtils.isEmpty(cipv.getClientIdValue())) {
                throw new BizTipException(String.format(
                    ResManager.loadKDString("%s参数值为空，请检查票据检查的参数配置。", "InvoicePiaoZoneApiAbutmentImpl_0",
                        "data-idi-core", new Object[0]),
                    "clientid"));
            }

            if (StringUtils.isEmpty(cipv.getSecretValue())) {
                throw new BizTipException(String.format(
                    ResManager.loadKDString("%s参数值为空，请检查票据检查的参数配置。", "InvoicePiaoZoneApiAbutmentImpl_0",
                        "data-idi-core", new Object[0]),
                    "secret"));
            }

            urlParam.setCustomerKey(cipv.getClientIdValue());
            urlParam.setSecret(cipv.getSecretValue());

        } else {
            // 按费用承担公司查询发票云配置
            DynamicObject resultObj = getInvoiceCloudConfig(costCompanyObject.getLong("id"));
            // Null means no enabled configuration matched the cost company in either lookup mode.
            if (resultObj == null) {
                throw new KDBizException(ResManager.loadKDString("查不到费用承担公司的组织信息",
                    "IDIInvoicePiaoZoneHelper_12", "data-idi-core", new Object[0]));
            }
            String clientId = resultObj.get("client_id").toString();
            String clientSecret = resultObj.get("client_secret").toString();
            urlParam.setCustomerKey(clientId);
            urlParam.setSecret(clientSecret);
        }
        return urlParam;
    }

    /**
     * Returns null when nothing matches. The er_stdconfig entry invoicecloud.configpattern chooses
     * the source: value "2" after trimming selects the multi-org base data table, while any other
     * value or a missing entry selects the per-org table.
     */
    private DynamicObject getInvoiceCloudConfig(Long orgPk) {
        DynamicObject config = null;
        // 先查有没有使用新的对接参数, 如果有，则取新的对接参数
        DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value",
            new QFilter[] {new QFilter("key", "=", "invoicecloud.configpattern")});
        // 配置项是否使用多组织配置
        boolean isGroup = false;
        if (queryOne != null) {
            String configParam = queryOne.getString("value");
            if (StringUtils.isNotEmpty(configParam) && "2".equals(configParam.trim())) {
                isGroup = true;
            }
        }

        if (isGroup) {
            // getBaseDataFilter limits rows to those visible to the org, so several configs
            // created by different orgs can match and must be ranked below.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", orgPk);
            QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct",
                new QFilter[] {baseDataFilter, enableQFilter});
            // An empty map returns null, so getUrlParam reports the missing org configuration.
            if (configMap == null || configMap.isEmpty()) {
                return config;
            }

            Collection<DynamicObject> configs = configMap.values();
            // 排序规则：1有费用承担公司的参数按照费用承担公司走，如果没有费用承担公司，则判断创建者组织是否是费用承担公司，是才按照上层对接
            config = configs.stream().sorted((c1, c2) -> {
                // Expects createorg to be set on every matched config; the ids are boxed Longs, so
                // Objects.equals compares values rather than references.
                Long createOrg1 = c1.getDynamicObject("createorg").getLong("id");
                Long createOrg2 = c2.getDynamicObject("createorg").getLong("id");

                // 2如果是费用承担公司创建的，则按照费用承担公司创建的优先
                if (Objects.equals(createOrg1, orgPk) && !Objects.equals(createOrg2, orgPk)) {
                    return -1;
                }
                if (Objects.equals(createOrg2, orgPk) && !Objects.equals(createOrg1, orgPk)) {
                    return 1;
                }
                // 3公开传播策略的优先
                String ctlStrategy1 = c1.getString("ctrlstrategy");
                String ctlStrategy2 = c2.getString("ctrlstrategy");

                if ("7".equals(ctlStrategy1) && !"7".equals(ctlStrategy2)) {
                    return -1;
                }
                if ("7".equals(ctlStrategy2) && !"7".equals(ctlStrategy1)) {
                    return 1;
                }

                // 4如果都不是公开传播，则按照修改时间
                Date modifyDate1 = c1.getDate("modifytime");
                Date modifyDate2 = c2.getDate("modifytime");
                // 比较时间
                if (modifyDate2 == null && modifyDate1 == null) {
                    return 0;
                } else if (modifyDate2 == null) {
                    return -1;
                } else if (modifyDate1 == null) {
                    return 1;
                } else {
                    // Reversed arguments give newest first. Example: if c1 was modified at 11:00
                    // and c2 at 10:00, 10:00.compareTo(11:00) is negative, so c1 sorts ahead.
                    return modifyDate2.compareTo(modifyDate1);
                }

            }).findFirst().orElse(null);
        } else {
            // Per-org mode needs an exact org match with enable "1". Only client_id, client_secret
            // and encrypt_key are fetched, and getUrlParam reads the first two.
            QFilter filter = new QFilter("org", "=", orgPk);
            filter = filter.and(new QFilter("enable", "=", "1"));
            config = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "client_id,client_secret,encrypt_key",
                new QFilter[] {filter});
        }
        return config;
    }

    /**
     * Checks each item in order and throws on the first one missing, so it never returns false. In
     * custom-parameter mode a blank reimbursement id raises BizTipException naming bxd_key;
     * otherwise it raises KDBizException.
     */
    @Override
    public boolean validate(UrlParam urlParam, InvoicePiaoZoneParam invoicePiaoZoneParam) {
        if (urlParam == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-UrlParam is null");
        }
        if (StringUtils.isEmpty(urlParam.getUrl())) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-UrlParam.url is null");
        }
        if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-UrlParam.client_id is null");
        }

        if (StringUtils.isEmpty(urlParam.getSecret())) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-UrlParam.client_secret is null");
        }

        // 判断入参
        if (invoicePiaoZoneParam == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-abutmentParam is null");
        }

        if (invoicePiaoZoneParam.getSource() == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-abutmentParam.source is null");
        }

        if (StringUtils.isEmpty(invoicePiaoZoneParam.getBillType())) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-abutmentParam.billType is null");
        }

        if (StringUtils.isEmpty(invoicePiaoZoneParam.getReimbursementId())) {
            if (invoicePiaoZoneParam.isUseCustomInvoiceParam()) {
                String error =
                    String.format(ResManager.loadKDString("%s参数值为空，请检查票据检查的参数配置。", "InvoicePiaoZoneApiAbutmentImpl_0",
                        "data-idi-core", new Object[0]), "bxd_key");
                throw new BizTipException(error);
            }
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-abutmentParam.ReimbursementId is null");
        }
        return true;
    }

    @Override
    public String tokenService() {
        // Appended directly to the base URL in getToken, so the configured URL must not end with a
        // slash.
        return "/base/oauth/token";
    }

    /**
     * Always calls the token endpoint and never reads the cache. The body carries client_id, a
     * millisecond timestamp and sign, the MD5 of clientId + clientSecret + timestamp, so the
     * secret itself is never sent. Example: client "a", secret "b" and timestamp "123" sign the
     * string "ab123".
     */
    @Override
    public String getToken(UrlParam urlParam) {
        String clientId = urlParam.getCustomerKey();
        String clientSecret = urlParam.getSecret();
        String url = urlParam.getUrl();

        String timeStamp = String.valueOf(System.currentTimeMillis());
        String sign = IDIEncryptUtils.getMD5(clientId + clientSecret + timeStamp);
        // 参数
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("client_id", clientId);
        jsonObject.put(SIGN, sign);
        jsonObject.put(TIMESTAMP, timeStamp);

        // 拼接token服务
        String tokenService = this.tokenService();
        String tokenUrl = url + tokenService;

        String paramJson = IDIJSONUtils.toJsonString(jsonObject);
        SchemaExecutorLogger.info(
            String.format(ResManager.loadKDString("获取token前--loginUrl:%1$s,jsonObject:%2$s",
                "IDIInvoicePiaoZoneHelper_3", "data-idi-core", new Object[0]), tokenUrl, paramJson));

        // 获取token
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-invoicetoken";
        importAPI(number);
        String result = iscInvoke(number, paramJson, tokenUrl, timeOut);

        // Only errcode "0000" counts as success. The token is then cached under
        // invoice_cloud_token_<clientId> with lifetime EXPIRE_TIME, so apiAction can reuse it
        // without another login.
        jsonObject = (Map<String, Object>) IDIJSONUtils.cast(result, Map.class);
        String errCode = String.valueOf(jsonObject.get("errcode"));
        if ("0000".equals(errCode)) {
            String token = String.valueOf(jsonObject.get("access_token"));
            String cacheKey = buildCacheKey(clientId);
            CacheManager.put("token", cacheKey, token, EXPIRE_TIME);
            return token;
        } else {
            // Any other code throws, including a missing errcode, which String.valueOf turns into
            // "null".
            throw new KDBizException(ResManager.loadKDString("获取token失败", "IDIInvoicePiaoZoneHelper_0",
                "data-idi-core", new Object[0]));
        }
    }

    @Override
    public String getTokenFromCache(String cacheKey) {
        // Reads the same "token" region that getToken writes; a null or empty result makes
        // apiAction fetch a new token.
        String cacheToken = CacheManager.get("token", cacheKey);
        return cacheToken;
    }

    @Override
    public String buildCacheKey(String fixKey) {
        // Example: client id "abc" gives invoice_cloud_token_abc. Companies with separate
        // credentials therefore never share a cached token.
        return TOKEN_KEY + "_" + fixKey;
    }

    @Override
    public String apiService() {
        // Ends with access_token= so apiAction can append the token directly.
        return "/m4/bill/expense/message/query/expenseId/thirdparty?access_token=";
    }

    /**
     * Uses the cached token when there is one, and otherwise fetches a new one. If a cached token
     * was used and the reply's errcode is not "0000", that token is treated as stale: a new token
     * is fetched, the request is sent once more, and the second reply is returned without checking
     * its code. A freshly fetched token gets no retry.
     */
    @Override
    public String apiAction(UrlParam urlParam, InvoicePiaoZoneParam invoicePiaoZoneParam) {

        String url = urlParam.getUrl();

        String cacheKey = buildCacheKey(urlParam.getCustomerKey());

        // 先从缓存中获取Token
        String token = getTokenFromCache(cacheKey);

        boolean hasGetTokenFromInterface = false;
        if (StringUtils.isEmpty(token)) {
            token = getToken(urlParam);
            hasGetTokenFromInterface = true;
        }

        String reimbursementId = invoicePiaoZoneParam.getReimbursementId();

        // The token travels in the query string, and the body holds only expenseId.
        String requestUrl = url + this.apiService() + token;
        Map<String, Object> paramJson = new HashMap<>();
        paramJson.put(EXPENSE_ID, reimbursementId);
        String param = IDIJSONUtils.toJsonString(paramJson);

        // Logs the URL without the appended token, so the token stays out of the log.
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("url:%1$s,param:%2$s",
            "IDIInvoicePiaoZoneHelper_8", "data-idi-core", new Object[0]), url + this.apiService(), param));

        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-invoice";
        importAPI(number);
        String result = iscInvoke(number, param, requestUrl, timeOut);
        // Parsing the reply here means a non-JSON body fails before any retry.
        String errorCode = String
            .valueOf(((Map<String, Object>) IDIJSONUtils.cast(result, Map.class)).get("errcode"));
        if (!hasGetTokenFromInterface) {
            if (!"0000".equals(errorCode)) {
                // 重新获取Token
                token = getToken(urlParam);
                requestUrl = url + this.apiService() + token;
                result = iscInvoke(number, param, requestUrl, timeOut);
            }
        }

        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("result:%s", "IDIInvoicePiaoZoneHelper_9",
            "data-idi-core", new Object[0]), result));
        return result;
    }

    @Override
    public List<DynamicObject> parseResult(String content, InvoicePiaoZoneParam invoicePiaoZoneParam) {
        List<DynamicObject> invoiceObjList =
            InvoiceParser.parseInvoiceResult(content, String.valueOf((Object) invoicePiaoZoneParam.getSource().get("id")));
        if (invoiceObjList == null) {
            invoiceObjList = new ArrayList<>(1);
        }
        return invoiceObjList;
    }

    /**
     * Returns a new object on every call; because tokens are shared through CacheManager,
     * instances need not be reused.
     */
    public static InvoicePiaoZoneApiAbutmentImpl createInstance() {
        return new InvoicePiaoZoneApiAbutmentImpl();
    }
}
