/*
 * Queries a courier tracking service for a shipment's route, using API settings stored in the
 * idi_api_config table. getUrlParam loads the URL, client id, secret, HTTP method and a
 * parameter-name map for one enabled config number. apiAction validates that config together with
 * the courier parameters, reuses a cached access token or fetches one through getToken, signs a
 * form-encoded request with buildSign and processParam, and sends it through iscInvoke.
 * parseResult turns the raw response into a DynamicObject. Tokens live in CacheManager under the
 * "token" region with a fixed key, so all config numbers share one cached token.
 */
package kd.data.idi.api.external.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.courier.service.CourierLogisticParser;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.IDIJSONUtils;

public class CourierLogisticsApiAbutmentImpl implements IExternalApiAbutment<CourierParam, DynamicObject> {

	/**
	 * Company number for which validate requires a mobile number and apiAction adds it to the
	 * query data.
	 */
	private static final String COMPANYNUM_SF = "shunfeng";
    private static final String KEY_MOBILE = "mobile";

    @Override
    public UrlParam getUrlParam(final String apiNumber, AbutmentParam additionalConfig) {
        UrlParam urlParam = new UrlParam();

        Map<String, String> map = new HashMap<>();
        String url = null;
        String app_key = null;
        String secret = null;
        String method = null;
        // Each row is one parameter-entry row joined to its config header, so header fields repeat
        // on every row and the loop keeps the last row's values. If no enabled config matches,
        // every field stays null and the map stays empty, which validate then rejects.
        final DataSet dataSet = QueryServiceHelper.queryDataSet("CourierLogisticsAbutmentImpl.getUrlParam",
            "idi_api_config",
            "number,url,clientid,clientsecret,httpmethod,paramentryentity.paramname,paramentryentity.paramtype",
            new QFilter[] {new QFilter("number", "=", apiNumber), new QFilter("enable", "=", "1")}, null);

        try {
            if(dataSet != null) {
                for (final Row row : dataSet) {
                    url = row.getString("url");
                    app_key = row.getString("clientid");
                    secret = row.getString("clientsecret");
                    method = row.getString("httpmethod");
                    String mobileName = row.getString("paramentryentity.paramname");
                    String mobile = row.getString("paramentryentity.paramtype");
                    // Any parameter entry is stored here, whatever its name; a later entry with
                    // the same name overwrites an earlier one. The map's value under "mobile" is
                    // what validate checks and getToken sends.
                    map.put(mobileName, mobile);
            	}
            }
        } finally {
            // Closing in finally releases the dataset even when reading a row throws.
            if(dataSet != null) {
                dataSet.close();
            }
        }

        urlParam.setUrl(url);
        urlParam.setCustomerKey(app_key);
        urlParam.setSecret(secret);
        urlParam.setRequestMethod(method);
        urlParam.setParamMap(map);

        return urlParam;
    }

    @Override
    public boolean validate(final UrlParam urlParam, final CourierParam courierParam) {
        if (urlParam == null) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam is null");
        }

        if (StringUtils.isEmpty(urlParam.getUrl())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.url is null");
        }

        if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.client_id is null");
        }

        if (StringUtils.isEmpty(urlParam.getSecret())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.client_secret is null");
        }
        Map<String, String> paramMap = urlParam.getParamMap();
        if(paramMap == null || paramMap.isEmpty()) {
        	throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.paramMap is null");
        }
        if(StringUtils.isEmpty(paramMap.get(KEY_MOBILE))) {
        	throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.paramMap.mobile is null");
        }
        if(courierParam == null) {
        	throw new KDBizException("CourierLogisticsAbutmentImpl-courierParam is null");
        }
        if(StringUtils.isEmpty(courierParam.getCompanyNum())) {
        	throw new KDBizException("CourierLogisticsAbutmentImpl-CourierParam.companyNum is null");
        }
        if(StringUtils.isEmpty(courierParam.getOrder())) {
        	throw new KDBizException("CourierLogisticsAbutmentImpl-CourierParam.order is null");
        }
        if(COMPANYNUM_SF.equals(courierParam.getCompanyNum())) {
        	if(StringUtils.isEmpty(courierParam.getMobile())) {
                throw new KDBizException("CourierLogisticsAbutmentImpl-CourierParam.mobile is null");
            }
        }
        return true;
    }

    @Override
    public String tokenService() {
        return "/open/oauth/token";
    }

    @Override
    public String getToken(final UrlParam urlParam) {

        // A TreeMap keeps keys in ascending order, so both the signature string and the form body
        // list parameters sorted by name.
        Map<String, Object> requestParam = new TreeMap<>();
        requestParam.put("client_id", urlParam.getCustomerKey());
        requestParam.put("client_secret", urlParam.getSecret());
        requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
        requestParam.put("grant_type", "client_credentials");
        requestParam.put(KEY_MOBILE, urlParam.getParamMap().get(KEY_MOBILE));

        // The signature is computed before "sign" is added, so it covers only the five entries
        // above.
        String sign = buildSign(urlParam.getSecret(), requestParam);
        SchemaExecutorLogger.info("getToken, sign=" + sign);
        requestParam.put("sign", sign);

        String paramStr = processParam(requestParam);

        String url = urlParam.getUrl() + tokenService();
        SchemaExecutorLogger.info("getToken, url=" + url);

        // The whole form body is sent as one string through iscInvoke, registered under its own
        // API number before each call.
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-kuaidi100token";
        importAPI(number);
        String content = iscInvoke(number, paramStr, url, timeOut, "application/x-www-form-urlencoded;charset=ISO-8859-1");

        if (StringUtils.isNotEmpty(content)) {
            Map<String, Object> contentJson = IDIJSONUtils.cast(content, Map.class);
            Object accessToken = contentJson.get("access_token");
            String token = accessToken == null ? null : String.valueOf(accessToken);
            if (StringUtils.isNotEmpty(token)) {
                // expires_in becomes the cache lifetime in seconds; for example, a value of 7200
                // keeps the token for 7200 seconds.
                String expiresSecond = String.valueOf(contentJson.get("expires_in"));
                // 注册 token 到缓存，有效期取接口返回的 expires_in（秒）
                String cacheKey = buildCacheKey(null);
                CacheManager.put("token", cacheKey, token, Integer.parseInt(expiresSecond));
                SchemaExecutorLogger.info(String.format(
                    ResManager.loadKDString("把token存入缓存, cacheKey:%s ", "IDIInvoicePiaoZoneHelper_5", "data-idi-core", new Object[0]),
                    CacheManager.makeCacheKey("token", cacheKey)));
                return token;
            }
        }
        // Reached when the response is empty or carries no non-empty access_token.
        throw new KDBizException(ResManager.loadKDString("获取token失败，检查API参数是否正确", "CourierLogisticsHelper_0", "data-idi-core", new Object[0]));
    }

    /**
     * KUAIDI100 中的签名方式
     * 
     * @param clientSecret
     * @param requestParam - 按字符ASCII码从小到大排序（字典序）
     */
    private String buildSign(final String clientSecret, final Map<String, Object> requestParam) {
        // Copying into a TreeMap gives key order even when a caller passes an unsorted map.
        Map<String, Object> paramsMap = null;
        if (requestParam instanceof TreeMap) {
            paramsMap = requestParam;
        } else {
            paramsMap = new TreeMap<>();
            paramsMap.putAll(requestParam);
        }

        // For secret S and entries {a=1, b=2} the string is "Sa1b2S", which encode then hashes.
        // Values are appended as objects, so a null value contributes the text "null".
        StringBuilder strBuffer = new StringBuilder(clientSecret);
        final Set<Map.Entry<String, Object>> entrySet = paramsMap.entrySet();

        // 按照“参数名+参数值”的模式拼接所有参数条
        for (final Map.Entry<String, Object> entry : entrySet) {
            strBuffer.append(entry.getKey()).append(entry.getValue());
        }

        // 在参数条两端分别加上secret
        strBuffer.append(clientSecret);

        String paramStr = strBuffer.toString();
        return encode(paramStr);
    }

    /**
     * URL 编码请求参数
     * 
     * @param requestParam
     */
    public String processParam(final Map<String, Object> requestParam) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : requestParam.entrySet()) {
                final String paramName = URLEncoder.encode(entry.getKey(), "UTF-8");
                final String paramValue = URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                sb.append(paramName).append('=').append(paramValue).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            SchemaExecutorLogger.error("processParam error ", e);
            throw new KDBizException(e, new ErrorCode("", ""), "processParam error ");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * MD5 后转为大写
     */
    public String encode(final String s) {
        // The null check lets a null hash pass through unchanged; Locale.ENGLISH keeps the
        // upper-casing independent of the server's default locale.
        String encryptStr = IDIEncryptUtils.getMD5(s);
        if (encryptStr != null) {
            encryptStr = encryptStr.toUpperCase(Locale.ENGLISH);
        }
        return encryptStr;
    }

    @Override
    public String getTokenFromCache(final String cacheKey) {
        String cacheToken = CacheManager.get("token", cacheKey);
        if (StringUtils.isNotEmpty(cacheToken)) {
            SchemaExecutorLogger.info("tokenStr in cache");
        }
        return cacheToken;
    }

    @Override
    public String buildCacheKey(String fixKey) {
        return "kuaidi";
    }

    @Override
    public String apiService() {
        return "/v7/open/api/routeQuery";
    }

    @Override
    public String apiAction(final UrlParam urlParam, CourierParam courierParam) {
    	

        validate(urlParam, courierParam);

        // 首先从缓存中读取token
        String cacheKey = buildCacheKey(urlParam.getCustomerKey());
        String token = getTokenFromCache(cacheKey);

        // Set only when the token was just fetched, so a rejection of a fresh token is returned as
        // is instead of looping.
        boolean hasGetTokenFromInterface = false;
        if (StringUtils.isEmpty(token)) {
            token = getToken(urlParam);
            hasGetTokenFromInterface = true;
        }

        Map<String, Object> requestParam = new TreeMap<>();
        requestParam.put("app_key", urlParam.getCustomerKey());
        requestParam.put("access_token", token);
        requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
        
        // The courier number and company go into a JSON string under "data" so that they are
        // covered by the signature; the mobile is added only for COMPANYNUM_SF.
        Map<String, Object> josn = new HashMap<>();
        String company = courierParam.getCompanyNum();
        josn.put("kuaidi_com", company);
        josn.put("kuaidi_num", courierParam.getOrder());
        if(COMPANYNUM_SF.equals(company)) {
        	josn.put(KEY_MOBILE, courierParam.getMobile());
        }
        requestParam.put("data", IDIJSONUtils.toJsonString(josn));

        final String sign = buildSign(urlParam.getSecret(), requestParam);
        SchemaExecutorLogger.info("queryKuaidi, sign=" + sign);
        requestParam.put("sign", sign);

        String paramStr = processParam(requestParam);

        String url = urlParam.getUrl() + apiService();
        SchemaExecutorLogger.info("queryKuaidi, url=" + url);

        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-kuaidi100";
        importAPI(number);
        String content = iscInvoke(number, paramStr, url, timeOut, "application/x-www-form-urlencoded;charset=ISO-8859-1");

        SchemaExecutorLogger.info("queryKuaidi, content=" + content);

        // 缓存中的token已失效（40018）时，从缓存中删除旧的token值，并再请求一次获得
        if (!hasGetTokenFromInterface && StringUtils.isNotEmpty(content)
                && "40018".equals(String.valueOf(IDIJSONUtils.cast(content, Map.class).get("status")))) {
            // The recursive call finds the cache empty, fetches a new token and sets the flag, so
            // it retries at most once.
            CacheManager.del("token", cacheKey);
            return apiAction(urlParam, courierParam);
        }
        SchemaExecutorLogger.info(
            String.format(ResManager.loadKDString("result:%s", "IDIInvoicePiaoZoneHelper_9", "data-idi-core", new Object[0]), content));

        return content;
    }

    @Override
    public DynamicObject parseResult(final String content, final CourierParam courierParam) {
    	final DynamicObject result = CourierLogisticParser.parse(content);
        if (result == null) {
            return CourierLogisticParser.parseError(content, courierParam);
        } else {
        	result.set("kuadicomname", courierParam.getComapnyName());
        }

        return result;
    }
}
