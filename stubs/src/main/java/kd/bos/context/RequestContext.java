// Stand-in for the host platform: the request context of the current thread (user, org, account,
// tenant, trace id). Created on first use from system properties; copyAndSet installs a copy.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private String userName;
    private long orgId;
    private String accountId;
    private String tenantId;
    private String traceId;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.currUserId = Long.getLong("kd.context.userId", 1L);
            rc.userName = System.getProperty("kd.context.userName", "user" + rc.currUserId);
            rc.orgId = Long.getLong("kd.context.orgId", 1L);
            rc.accountId = System.getProperty("kd.context.accountId", "account1");
            rc.tenantId = System.getProperty("kd.context.tenantId", "tenant1");
            rc.traceId = UUID.randomUUID().toString().replace("-", "");
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Installs a copy of the given context on the current thread (as a pool thread does). */
    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext rc = new RequestContext();
        rc.currUserId = source.currUserId;
        rc.userName = source.userName;
        rc.orgId = source.orgId;
        rc.accountId = source.accountId;
        rc.tenantId = source.tenantId;
        rc.traceId = source.traceId;
        CURRENT.set(rc);
        return rc;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTraceId() {
        return traceId;
    }
}
