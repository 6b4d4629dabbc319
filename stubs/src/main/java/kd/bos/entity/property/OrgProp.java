// Stand-in for the host platform: an organization field (basedata of bos_org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
