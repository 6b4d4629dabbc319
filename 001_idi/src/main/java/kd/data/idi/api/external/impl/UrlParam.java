package kd.data.idi.api.external.impl;

import java.util.Map;

/**
 * Address and credentials of one external API, read from its idi_api_config row: url, client id
 * (app key / merchant code), secret, http method and the named extra params.
 */
public class UrlParam {

    /**
     * Stored as read from the config row; nothing here checks or normalises it.
     */
    private String url;

    /**
     * Client id, app key or merchant code, as the API calls it.
     */
    private String customerKey;

    private String secret;

    private String requestMethod;

    /**
     * Extra params by name. toString prints only the key set, and a null map prints as null
     * instead of throwing.
     */
    private Map<String, String> paramMap;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Used in logs, so the secret and the param values (which may hold secrets) are left out.
     */
    @Override
    public String toString() {
        return "UrlParam{url=" + url + ", customerKey=" + customerKey + ", requestMethod=" + requestMethod
            + ", paramNames=" + (paramMap == null ? null : paramMap.keySet()) + "}";
    }
}
