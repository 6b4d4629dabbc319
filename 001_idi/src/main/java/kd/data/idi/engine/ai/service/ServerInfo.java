/*
 * Shared helpers for the AI service clients. They resolve the service base URL from a system
 * property and stamp the current request's trace, account and tenant IDs into the request
 * parameters.
 */
package kd.data.idi.engine.ai.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;

class ServerInfo {

    static String getAIHost() {
        String host = System.getProperty("ai.repeated_expense_service.url");
        final String mesg = ResManager.loadKDString("智能财务AI服务器地址:", "ServerInfo_1", "data-idi-core");
        SchemaExecutorLogger.info(mesg + host);
        // The host value is logged before this check, so an empty value still shows up in the log
        // before the exception is thrown.
        if (StringUtils.isEmpty(host)) {
            throw new KDBizException(ResManager.loadKDString("智能财务AI服务器地址没有配置","ServerInfo_0","data-idi-core"));
        }

        return host;
    }

    /**
     * Adds the keys to the caller's map in place, replacing any existing traceId, accountId or
     * tenantId entries.
     */
    static void addAILogParam(Map<String, Object> paramMap){
        RequestContext requestContext = RequestContext.get();

        paramMap.put("traceId", requestContext.getTraceId());
        paramMap.put("accountId", requestContext.getAccountId());
        paramMap.put("tenantId", requestContext.getTenantId());
    }

}
