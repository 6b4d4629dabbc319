// Stand-in for the host platform: a basedata field whose basedata type is chosen per row.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
