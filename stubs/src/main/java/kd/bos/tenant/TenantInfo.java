// Stand-in for the host platform: a tenant's name.
package kd.bos.tenant;

public class TenantInfo {

    private final String name;

    /** The id is not used by the stand-in. */
    public TenantInfo(String id, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
