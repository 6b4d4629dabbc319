/*
 * Defines how one external HTTP API is wired in, with P as the request parameters and T as the
 * parsed result. An implementation supplies the URL settings, validates the request, gets a token
 * and caches it per customer key, performs the call and parses the raw response. The default
 * methods install an integration script definition from the classpath when it is not yet
 * registered. They also send a POST request through the platform's external-service dispatcher,
 * adding a proxy suffix to the URL when a proxy is configured.
 */
package kd.data.idi.api.external;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.api.external.impl.AbutmentParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.util.IDIHttpUtils;

/**
 * @Description 外部API对接接口，不同的对接（快递100等）实现
 */
public interface IExternalApiAbutment<P extends AbutmentParam, T> {

    UrlParam getUrlParam(String apiNumber, AbutmentParam additionalConfig);

    boolean validate(final UrlParam urlParam, P apiParam);

    String tokenService();

    String getToken(final UrlParam urlParam);

    String getTokenFromCache(final String cacheKey);

    /**
     * 设置token的缓存key
     * @param customerKey 通过结构化设计，区分多用户使用token的独立缓存
     * @return 获得的token的Key
     */
    String buildCacheKey(final String customerKey);

    String apiService();

    String apiAction(final UrlParam urlParam, P apiParam);

    T parseResult(String result, P apiParam);

    /**
     * Returns false and imports nothing when an isc_apic_script record with this number already
     * exists. Otherwise it reads resources/<apiNumber>.dts from this class's classloader, hands
     * the text to the import service and returns true.
     */
    default boolean importAPI(String apiNumber) {
        DynamicObject apiObj =
            BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", new QFilter[] {new QFilter("number", "=", apiNumber)});
        if(apiObj != null) {
           return false;
        }
        String fileName = "resources/" + apiNumber + ".dts";
        try(InputStream in = getClass().getClassLoader().getResource(fileName).openStream()) {
            String jsonStr = NetUtil.readText(in);
            // The second argument, true, is passed as-is to importResourceWithPattern.
            DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
                "importResourceWithPattern", new Object[] {jsonStr, true});
        } catch (IOException e) {
            // Read failures become a KDBizException whose error code and message key are both
            // empty, and the IOException is kept as the cause.
            throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
        }
        return true;
    }

    default String iscInvoke(final String apiNumber, String dataMap, final String url, final int timeOut) {
        // Uses JSON in UTF-8 as the content type when the caller gives none.
        return iscInvoke(apiNumber, dataMap, url, timeOut, "application/json;charset=UTF-8");
    }

    /**
     * Wraps the request in a single "paramMap" entry holding url, method, charset, data, cookies,
     * headers and timeout. It returns the dispatcher's answer cast to String.
     */
    default String iscInvoke(final String apiNumber, String dataMap, final String url, final int timeOut, String contentType){
        Map<String, Object> params = new HashMap<>(10);
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> cookiesMap = new HashMap<>();
        Map<String, Object> headersMap = new HashMap<>();
        headersMap.put("Content-Type", contentType);
        String[] proxyStr = IDIHttpUtils.queryProxyHost();
        String urlParam;
        if (proxyStr == null) {
            urlParam = url;
        } else {
            urlParam = url + "=>" + proxyStr[0] + ':' + proxyStr[1];
        }
        paramMap.put("url", urlParam);
        paramMap.put("method", "POST");
        paramMap.put("charset", "utf-8");
        // dataMap is an already-serialized body string, sent unchanged as "data".
        paramMap.put("data", dataMap);
        paramMap.put("cookies", cookiesMap);
        paramMap.put("headers", headersMap);
        paramMap.put("timeout", timeOut);
        params.put("paramMap", paramMap);
        return (String) DispatchServiceHelper.invokeExternalService("idi", apiNumber, params);
    }
}
