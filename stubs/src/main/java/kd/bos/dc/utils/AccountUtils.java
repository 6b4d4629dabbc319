// Stand-in for the host platform: tenant lookup; a tenant is known when the system property
// tenant.<id>.name names it.
package kd.bos.dc.utils;

import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    /** The tenant, or null when it is not known. */
    public static TenantInfo getTenantByid(String tenantId) {
        String name = tenantId == null ? null : System.getProperty("tenant." + tenantId + ".name");
        return name == null ? null : new TenantInfo(tenantId, name);
    }
}
